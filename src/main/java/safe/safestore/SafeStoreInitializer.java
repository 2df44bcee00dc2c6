/*
 * Prepares the stores at startup. When the group-field store is empty, it builds a default catalog
 * of fields and groups in memory and writes the fields, then the groups, then one link per group
 * field, storing each returned key back into the catalog so the links can use it. Otherwise it
 * loads the group cache synchronously and starts a background thread that loads the rest.
 * waitForCache polls until the records are cached, and waitForCacheThread joins the whole load.
 */
package safe.safestore;

import java.util.Vector;

import safe.safestore.midlet.SafeStoreMidlet;
import unnamed.Logger;
import unnamed.Profiler;

public final class SafeStoreInitializer
{
	/**
	 * Private because this only builds the in-memory catalog that the seeding branch of initialize
	 * writes out.
	 */
	private SafeStoreInitializer()
	{
		Logger.debug("SafeStoreInizializer costruttore");
		Profiler.start("Inizialize Vectors");

		// The catalog holds 30 fields in total. Their short second arguments, together with the
		// group values below, do not repeat anywhere in it.
		this.fields.add(new SafeField("HelpDesk", (short)25, (short)15, "safe.safestore.SafePhone"));

		this.fields.add(new SafeField("HBMobileUrl", (short)28, (short)100, "safe.safestore.SafeURL"));
		this.fields.add(new SafeField("PhonePwd",(short)24,(short) 20, "safe.safestore.SafeString", SafeField.TYPE_GRID, ""));

		this.fields.add(new SafeField("HBPin2", (short)0 , (short)10 , "safe.safestore.SafeString", SafeField.TYPE_GRID, ""));
		this.fields.add(new SafeField("HBPin1", (short)1 , (short)10 , "safe.safestore.SafeString", SafeField.TYPE_GRID, ""));
		this.fields.add(new SafeField("HBPwd",(short)2,(short)20, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("HBUser",(short)3,(short)20,"safe.safestore.SafeString"));
		this.fields.add(new SafeField("HBUser2",(short)27,(short)20,"safe.safestore.SafeString"));
		this.fields.add(new SafeField("SwiftCode", (short)4 , (short)10 , "safe.safestore.SafeString"));
		this.fields.add(new SafeField("PIN", (short)5 ,(short) 10, "safe.safestore.SafeNumeric"));
		// This logs 10 here, then 19, 27 and 30 at the later checkpoints.
		Logger.debug("SafeStoreInizializer-costruttore num. campi:"+this.fields.size());

		this.fields.add(new SafeField("IBAN", (short)26 , (short)27, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("CIN", (short)23 , (short)1, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("AccountNumber", (short)6, (short)15, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("Cab", (short)7, (short)5, "safe.safestore.SafeNumeric"));
		this.fields.add(new SafeField("Abi", (short)8, (short)5, "safe.safestore.SafeNumeric"));
		this.fields.add(new SafeField("BankName", (short)9, (short)25, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("ExpirationDate", (short)11, (short)10, "safe.safestore.SafeDate"));
		this.fields.add(new SafeField("StartDate", (short)10, (short)10, "safe.safestore.SafeDate"));
		this.fields.add(new SafeField("Number", (short)12, (short)20, "safe.safestore.SafeString"));

		Logger.debug("SafeStoreInizializer-costruttore num. campi:"+this.fields.size());

		this.fields.add(new SafeField("CircName", (short)13, (short)15, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("Note", (short)15, (short)256, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("WebURL", (short)14, (short)100, "safe.safestore.SafeURL"));
		this.fields.add(new SafeField("Password", (short)16, (short)20, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("User", (short)17, (short)50, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("SystemName", (short)18, (short)20, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("SecureCode",(short)30, (short)3, "safe.safestore.SafeNumeric"));
		this.fields.add(new SafeField("SmtpServer",(short)33, (short)50, "safe.safestore.SafeString"));
		Logger.debug("SafeStoreInizializer-costruttore num. campi:"+this.fields.size());

		this.fields.add(new SafeField("PopServer",(short)32, (short)50, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("PasswordDispositiva",(short)34, (short)20, "safe.safestore.SafeString"));
		this.fields.add(new SafeField("LastUpdate",(short)35, (short)10, "safe.safestore.SafeDate"));
		Logger.debug("SafeStoreInizializer-costruttore num. campi:"+this.fields.size());

		// Each group lists its fields by name; every name used must exist in the catalog, because
		// findField on an unknown name reads past the end and throws. The five groups link 2, 9,
		// 6, 7 and 15 fields, for 39 links in all.
		this.groups.addElement(new SafeRecordGroup("Note",(short)19, "Note.png", new SafeField[]{this.findField("LastUpdate"), this.findField("Note")}));

		this.groups.addElement(new SafeRecordGroup("CreditCard",(short)20, "CredC.png", new SafeField[]{this.findField("LastUpdate"),this.findField("Number"), this.findField("StartDate"),this.findField("ExpirationDate"),this.findField("SecureCode"), this.findField("WebURL"),this.findField("HBUser"), this.findField("HBPwd"), this.findField("HelpDesk")}));

		this.groups.addElement(new SafeRecordGroup("Mail",(short)31, "Mail.png", new SafeField[]{this.findField("LastUpdate"), this.findField("User"), this.findField("Password"), this.findField("PopServer"), this.findField("SmtpServer"), this.findField("WebURL")}));

		this.groups.addElement(new SafeRecordGroup("Password",(short)21, "Pwd.png", new SafeField[]{this.findField("User"),this.findField("Password"), this.findField("ExpirationDate"), this.findField("WebURL"), this.findField("HelpDesk"),this.findField("Note"),this.findField("LastUpdate")}));

		this.groups.addElement(new SafeRecordGroup("BankAccount", (short)22, "CC.png", new SafeField[]{this.findField("LastUpdate"),this.findField("HBUser"),this.findField("HBPwd"),this.findField("HBPin1"),this.findField("PasswordDispositiva"),this.findField("AccountNumber"),this.findField("IBAN"),this.findField("PIN"),this.findField("SwiftCode"),this.findField("WebURL"), this.findField("PhonePwd"), this.findField("HBMobileUrl"), this.findField("HelpDesk"),this.findField("ExpirationDate"),this.findField("Note")}));


		Profiler.stop("Inizialize Vectors");
	}


	/**
	 * Linear search comparing names case-insensitively; it returns the first match whatever order
	 * the sorted vector holds.
	 */
	private SafeField findField(String fieldName)
	{
		int i ;

		for ( i=0; i< this.fields.size() && !((SafeField)this.fields.elementAt(i)).name.equalsIgnoreCase(fieldName); ++i){}

		return (SafeField)this.fields.elementAt(i);

	}
	/**
	 * Because this is a SortedRecordVector, elements sit in sort-key order rather than the order
	 * added, and the write loops follow that order.
	 */
	private SortedRecordVector fields = new SortedRecordVector();
	private Vector 	groups = new Vector();

	/**
	 * Set only when initialize finds existing data; while it is null, both wait methods return at
	 * once.
	 */
	private static SafeStoreCache cache;
    public static Thread cacheThread;

	/**
	 * A recordStoreOrder of 1 writes fields and groups in ascending vector order, and any other
	 * value writes them in descending order.
	 */
	public static void initialize(int recordStoreOrder) throws Exception
	{

		Logger.debug("SafeStoreInizializer.inizialize() ingresso");

		Profiler.start("SafeStoreInizializer");
		try
		{
			Logger.debug("SafeStoreInizializer.isInitialized ingresso");
			SafeRecordGroupFieldManager safeRGFManager = new SafeRecordGroupFieldManager();
			Logger.debug("SafeStoreInizializer.isInitialized dopo SafeRGFManager");
			// The count of group-field links alone decides the branch: zero links means the
			// catalog is seeded, whatever the other stores hold.
			int numRecords = safeRGFManager.getRecordCount();
			Logger.debug("SafeStoreInizializer.isInitialized dopo getNumRecords");
			safeRGFManager.close();
			Logger.debug("SafeStoreInizializer.isInitialized dopo close");

			boolean isInitialized = numRecords>0;

			if (isInitialized==false)
			{

				Logger.debug("SafeStoreInizializer.inizialize() - prima new");
				SafeStoreInitializer baseVector = new SafeStoreInitializer();
				Logger.debug("SafeStoreInizializer.inizialize() - dopo new");

				SafeFieldManager fieldManager = new SafeFieldManager();

				Logger.debug("SafeStoreInizializer-campi base num."+baseVector.fields.size());

				Profiler.start("Load fields");
				if (recordStoreOrder==1)
				{

					// Each field's returned key is stored back into its SafeField; this must
					// finish before the group loop, which builds the links from fields[j].key.
					for(int i=0;i<baseVector.fields.size();i++)
					{
						Logger.debug("SafeStoreInizializer-dentro il ciclo campi baseVector"+i+" "+((SafeField)baseVector.fields.elementAt(i)).name);
						((SafeField)baseVector.fields.elementAt(i)).key = fieldManager.addRecord((SafeField)baseVector.fields.elementAt(i));
					}
				}
				else
				{
					for(int i=baseVector.fields.size()-1;i>=0;i--)
					{
						Logger.debug("SafeStoreInizializer-dentro il ciclo campi baseVector"+i+" "+((SafeField)baseVector.fields.elementAt(i)).name);
						((SafeField)baseVector.fields.elementAt(i)).key = fieldManager.addRecord((SafeField)baseVector.fields.elementAt(i));
					}
				}
				Profiler.stop("Load fields");
				Logger.debug("SafeStoreInizializer-dopo ciclo per i campi base");
				// The field store is closed before the group and link stores are written.
				fieldManager.close();

				RecordGroupManager safeRGManager = new RecordGroupManager();
				Logger.debug("SafeStoreInizializer-dopo SafeRGManager");

				int i;

				SafeRecordGroupFieldManager safeRGFieldManager = new SafeRecordGroupFieldManager();

				Logger.debug("SafeStoreInizializer-ciclo per i gruppi");
				Profiler.start("Load Groups");

				if (recordStoreOrder==1)
				{
					// The group key is assigned first because every link made for the group
					// carries it.
					for(i=0;i<baseVector.groups.size();i++)
					{


						((SafeRecordGroup)baseVector.groups.elementAt(i)).key = safeRGManager.addRecord((SafeRecordGroup)baseVector.groups.elementAt(i));
						Logger.debug("SafeStoreInizializer-ciclo per i campi");

						// In both branches, links within a group are written from the last listed
						// field to the first; for Note, the link to Note comes before the link to
						// LastUpdate.
						for(int j=((SafeRecordGroup)baseVector.groups.elementAt(i)).fields.length -1 ;j>=0;j--)
						{
							safeRGFieldManager.addRecord(new SafeRecordGroupField(((SafeRecordGroup)baseVector.groups.elementAt(i)).key,((SafeRecordGroup)baseVector.groups.elementAt(i)).fields[j].key));
						}
					}
				}
				else
				{
					for(i=baseVector.groups.size()-1;i>=0;i--)
					{


						((SafeRecordGroup)baseVector.groups.elementAt(i)).key = safeRGManager.addRecord((SafeRecordGroup)baseVector.groups.elementAt(i));
						Logger.debug("SafeStoreInizializer-ciclo per i campi");

						// The same per-group link order holds when groups are written in
						// descending order.
						for(int j=((SafeRecordGroup)baseVector.groups.elementAt(i)).fields.length -1 ;j>=0;j--)
						{
							safeRGFieldManager.addRecord(new SafeRecordGroupField(((SafeRecordGroup)baseVector.groups.elementAt(i)).key,((SafeRecordGroup)baseVector.groups.elementAt(i)).fields[j].key));
						}
					}
				}
				Profiler.stop("Load Groups");
				// Both stores stay open through the whole group loop and are closed only after
				// every link is written.
				safeRGManager.close();
				safeRGFieldManager.close();
			}
			else
			{
				// Prima bisogna caricare cache dei gruppi
				cache = new SafeStoreCache();
				// Groups load on the caller's thread before the thread starts; if this throws, no
				// thread is started and the exception reaches the catch below.
				cache.loadGroups();
				cacheThread = new Thread(cache);
				// The remaining loads run concurrently with the caller, which must use the wait
				// methods before relying on the cache.
				cacheThread.start();
			}
		}
		catch (Exception e)
		{
			Logger.error("Eccezione su SafeStoreInitializer.initialize",e);
			// The exception is rethrown after logging, so the closing profiler and log calls are
			// skipped.
			throw e;
		}
		Profiler.stop("SafeStoreInizializer");
		Logger.debug("SafeStoreInizializer.inizialize() uscita");

	}


	/**
	 * Polls every 200 ms until the record step has finished; an interrupt is ignored and polling
	 * continues.
	 */
	public static void waitForCache(final SafeStoreMidlet sfm,final javax.microedition.lcdui.Displayable screen)
    {
    	while (cache != null && cache.isRecordsLoaded()==false)
    	{
    		try
    		{
    			Logger.debug("Aspetto cache Record");
    			Thread.sleep(200);
    		}
    		catch(InterruptedException e1)
    		{}
    	}
    }

    public static void waitForCacheThread(final SafeStoreMidlet sfm,final javax.microedition.lcdui.Displayable screen)
    {
    	// join returns when run ends, including when a step failed; an interrupt ends the wait
    	// early.
    	if (cache != null && cache.isFullyLoaded()==false)
    	{
    		try
    		{
    			cacheThread.join();
    		}
    		catch(InterruptedException e1)
        	{
        	}
    	}
    }
}
