/*
 * Serves records from the "SafeRecs.dat" store and keeps a lazily loaded array of all of them.
 * containsKey scans that array, and getKeyByName binary-searches it by name. close drops the
 * array, so the next lookup reloads it from the store.
 */
package safe.safestore;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

import unnamed.Logger;

public final class SafeRecordManager extends SafeStoreManager
{
	public SafeRecordManager()
    {
    	super("SafeRecs.dat","safe.safestore.SafeRecord");
    }

	/**
	 * Returns the list of SafeRecord objects associated to the key.
	 */
	public final SafeBaseRecord[] getRecordsByKey(final RecordId key)
	{
		SafeBaseRecord records[] = null;
		try
		{
			// On failure this logs and returns null.
			records = this.filterRecords(new RecordKeyQuery(key),null);
		}
   		catch(Exception e)
   		{
   			Logger.error("SafeManagerRecord.getRecords.Exception",e);
   		}
		return records;
	}


	public final SafeBaseRecord getRecord(RecordId key) throws RecordStoreException
	{
		try
		{
 			return super.getRecord(key);
		}
		catch(InvalidRecordIDException e)
		{
			Logger.debug("ERROR:SafeManagerRecord.getRecord.InvalidRecordIDException");
			// Rethrown unchanged so callers can tell a missing id from other store failures; it is
			// itself a RecordStoreException.
			throw e;
		}
		catch(Exception ex)
    	{
    		Logger.error("SafeManagerRecord.getRecord.Exception",ex);
    		// Every other failure is wrapped, keeping only its text.
    		throw new RecordStoreException(ex.toString());
    	}
	}

	public final boolean containsKey(final RecordId key) throws Exception
	{
		// The array is loaded once and reused until close, so records added since then are not
		// seen.
		if (this.records == null)
		{
			this.records = this.getRecords();
		}
		boolean exists= false;

		// This checks whether the key appears as the secondKey of any entry in any record; both
		// loops stop at the first match.
		for(int i = 0; !exists && i< this.records.length; ++i)
		{
			final SafeRecordFieldList entries = ((SafeRecord)this.records[i]).getEntries();
			final int recordSize = entries.size();
			for(int k=0; !exists && k<recordSize;++k)
			{
				if(((SafeRecordField)entries.getItem(k)).secondKey.getValue() == key.getValue())
				{
					exists=true;
				}
			}
		}
		return exists;
	}

	/**
	 * Recursive binary search over records[low..high] by name, assuming the names are in ascending
	 * compareTo order. For example, searching "c" in "a","b","c" checks index 1, then recurses on
	 * 2..2, where the single-element case matches and returns 2.
	 */
	private int findIndex(int low, int high,final String sortKey)
    {
    	int pos=-1;
    	if(low<high)
    	{
    		int index = (low+high)/2;

    		if(sortKey.compareTo(((SafeRecord)this.records[index]).name)<0)
    			 pos= this.findIndex(low,index-1, sortKey);
    		if(sortKey.compareTo(((SafeRecord)this.records[index]).name)>0)
   			     pos= this.findIndex(index+1,high,sortKey);
    		if(sortKey.equals(((SafeRecord)this.records[index]).name))
   			     pos=index;
    	}

    	if(low==high)
    	{
    		if(((SafeRecord)this.records[low]).name.equals(sortKey))
    			pos=low;
    	}

    	if(low>high)
    	{
    		// An empty range means no match.
    		return -1;
    	}
    	return pos;
    }


	/**
     * Binary-searches the cached records by name and returns the key
     * of the matching record, or null when none matches.
     */
    public final RecordId getKeyByName(final String name)
    {
    	RecordId key = null;

		try
		{
			if (this.records == null)
			{
				this.records = this.getRecords();
			}

			// With no records this calls findIndex(0, -1), which returns -1, so the result is
			// null.
			final int k = findIndex(0, this.records.length-1, name);

			if (k >= 0)
				key = ((SafeRecord)this.records[k]).key;
		}
		catch(Exception ex)
		{
			// Errors are logged and give null, the same result as no match.
			Logger.error("SafeManagerRecord.getItemKey.Exception "+name,ex);
		}
		return key;
    }
    /**
     * Null until the first containsKey or getKeyByName call, and again after close.
     */
    private SafeBaseRecord records[] = null;

    public final void close() throws RecordStoreException
    {
    	super.close();
    	// Clearing the cache makes the next lookup reload from the store.
    	this.records=null;
    }

}
