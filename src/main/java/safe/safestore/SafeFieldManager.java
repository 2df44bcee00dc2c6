/*
 * Serves field records from the "SafeField.dat" store through SafeStoreManager. Lookups log
 * failures: a single-record read rethrows them as RecordStoreException, and the list reads return
 * null.
 */
package safe.safestore;

import javax.microedition.rms.RecordStoreException;

import unnamed.Logger;

public final class SafeFieldManager extends SafeStoreManager
{
	public SafeFieldManager()
    {
    	super("SafeField.dat","safe.safestore.SafeField");
    }

    public final SafeBaseRecord getRecord(final RecordId recordKey) throws RecordStoreException
    {
    	SafeBaseRecord record = null;
    	try
    	{
    		record = super.getRecord(recordKey);
    	}
    	catch (Exception e)
    	{
    		Logger.error("SafeFieldManager Exception getRecord",e);
    		// Any failure surfaces as a RecordStoreException carrying only the original
    		// exception's text, so callers handle one checked type.
    		throw new RecordStoreException(e.toString());
    	}
    	return record;
    }
    public final SafeBaseRecord[] getRecordsByName(final String name)
    {
    	try
		{
    		// On failure this returns null rather than an empty array, so callers must check for
    		// null.
    		return this.filterRecords(new SafeRecordNameFilter(name),null);
		}
		catch(Exception ex)
		{
			Logger.error("SafeFieldManager Exception getRecord",ex);
		}
		return null;
    }

    public final SafeBaseRecord[] getRecords()
    {
    	try
		{
    		// As with the name search, a failure yields null.
    		return super.getRecords();
		}
		catch(Exception ex)
		{
			Logger.error("SafeFieldManager.getRecords Exception",ex);
		}
		return null;
    }
}
