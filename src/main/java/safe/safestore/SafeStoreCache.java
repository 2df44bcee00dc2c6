/*
 * Preloads the stores so that the screens can read from cache. loadGroups runs synchronously
 * first, then run loads records, fields and group-field links in turn on a background thread. Each
 * step opens a manager, fills its cache, reads its count and closes it, then sets that step's
 * flag. Other threads poll the flags through isRecordsLoaded and isFullyLoaded.
 */
package safe.safestore;

import javax.microedition.rms.RecordStoreException;

import unnamed.Logger;
import unnamed.Profiler;

public final class SafeStoreCache implements Runnable
{
	/**
	 * Each flag is set only after its load step returns.
	 */
	private boolean groupsLoaded = false;
	private boolean fieldsLoaded = false;
	private boolean fieldGroupsLoaded = false;
	private boolean recordsLoaded = false;

	public final boolean isFullyLoaded()
	{
	   // This is true only after both loadGroups and every step of run have completed.
	   return this.groupsLoaded && this.fieldsLoaded&& this.fieldGroupsLoaded && this.recordsLoaded;
	}

	public final boolean isRecordsLoaded()
	{
	   return this.recordsLoaded;
	}

	public final void run()
    {

		try
    	{
			Logger.debug("Prima Load Record");

			Profiler.start("Load Records");
			final SafeRecordManager s =  new SafeRecordManager();
			s.populateCache();
			final int numRec =  s.getRecordCount();
			s.close();
			Profiler.stop("Load Records");

			Logger.debug("Dopo Load Record:"+numRec);
			// The flag is set only after the store is closed, so code waiting on it resumes after
			// the record cache is filled.
			this.recordsLoaded = true;

			Logger.debug("prima del cache dei campi ");

			Profiler.start("Load Fields");
   	   		final SafeFieldManager fm = new SafeFieldManager();
   	   		fm.populateCache();
   	   		final int numF =  fm.getRecordCount();
   	   		fm.close();
   	   		Profiler.stop("Load Fields");

   	   		Logger.debug("dopo del cache dei campi:"+numF);
   	   		this.fieldsLoaded = true;

   	   		Logger.debug("prima del cache dei campi per gruppo");

   	   		Profiler.start("Load FieldGroup");
   			final SafeRecordGroupFieldManager fgm =  new SafeRecordGroupFieldManager();
   			fgm.populateCache();
   			final int numFg =  fgm.getRecordCount();
   			fgm.close();
   			Profiler.stop("Load FieldGroup");

   			Logger.debug("dopo del cache dei campi per gruppo:"+numFg);

   			this.fieldGroupsLoaded = true;
    	}
    	catch(RecordStoreException e)
    	{
    		Logger.error("SafeStoreCache.RecordStoreException", e);
    	}
    	catch(Exception e)
    	{
    		Logger.error("SafeStoreCache.Exception", e);
    	}
   	}
	public final void loadGroups() throws Exception
    {

		try
    	{
			// La cache dei gruppi
			Logger.debug("prima del cache dei gruppi");
			Profiler.start("Load Groups");
    	   	final RecordGroupManager safeRGManager =  new RecordGroupManager();
    	   	safeRGManager.populateCache();
    	   	safeRGManager.close();

			Profiler.stop("Load Groups");
    	}
    	catch(RecordStoreException e)
		{
    		Logger.error("SafeStoreCache.cacheGroup.RecordStoreException", e);
    		// The store exception is rewrapped as a plain Exception holding its text.
    		throw new Exception(e.toString());
		}
		catch(Exception e)
		{
			Logger.error("SafeStoreCache.cacheGroup.Exception", e);
			throw e;
		}
		finally
		{
			// This is set even when loading fails, so the flag marks completion of the attempt,
			// not success.
			this.groupsLoaded = true;
		}
   	}

}
