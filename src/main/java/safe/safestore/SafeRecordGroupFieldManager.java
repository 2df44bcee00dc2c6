/*
 * Stores group-to-field links in "SafeRGF.dat" and resolves them into fields. getFieldsForGroup
 * filters the links by group key, then loads each linked field through its own SafeFieldManager.
 * close shuts both stores.
 */
package safe.safestore;

import javax.microedition.rms.RecordStoreException;

import unnamed.Logger;

public final class SafeRecordGroupFieldManager  extends SafeStoreManager
{

    /**
     * Owned by this manager: it is created in the constructor and closed by close.
     */
    private SafeFieldManager fieldManager = null;


    public SafeRecordGroupFieldManager()
    {
    	super("SafeRGF.dat","safe.safestore.SafeRecordGroupField");
    	this.fieldManager = new SafeFieldManager();
    }

    public final SafeBaseRecord[] getRecords()
    {
    	try
		{
    		return super.getRecords();
		}
		catch(Exception ex)
		{
			Logger.error("SafeRGFManager.getRecords.Exception",ex);
		}
		return null;
    }

    /*
     * Returns the fields belonging to the group with the given key.
     */
    public final SafeField[] getFieldsForGroup(RecordId key)
    {
    	java.util.Vector vector = new java.util.Vector();
   		try
   		{
   			// Each matching link carries the group key; its secondKey names the field to load.
   			final SafeBaseRecord rgf[] = this.filterRecords(new RecordGroupFieldQuery(key),null);

    		for(int i=0;i<rgf.length;i++)
    		{
    			// Every loaded record must be a SafeField, or copyInto below throws
    			// ArrayStoreException, which the catch turns into a null result.
    			vector.addElement(this.fieldManager.getRecord(((SafeRecordGroupField)rgf[i]).secondKey));
    		}

   	   		final SafeField[] fieldArray = new SafeField[vector.size()];
   	   		vector.trimToSize();
   	   		vector.copyInto( fieldArray );
   	   		return fieldArray;
   		}
   		catch(Exception e)
   		{
   			Logger.error("SafeRGFManager.getFields.Exception",e);
   		}
   		// Any failure returns null, never a partial list.
   		return null;
    }
    public final void close() throws RecordStoreException
    {
    	// The own store is closed first, then the field store opened in the constructor.
    	super.close();
    	this.fieldManager.close();
    }


}
