/*
 * Wraps an RMS record store so that record bytes pass through CryptoEngine on the way in and out
 * when the encrypted flag is set, and pass through unchanged otherwise. A caller opens it with
 * open, sets the flag with setEncrypted, and then adds, replaces and reads records. The flag must
 * be the same when a record is read as when it was written, because getRecord decrypts only while
 * the flag is on. Failures during encoding are logged with the store name and rethrown as
 * RecordStoreException.
 */
package safe.safestore;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.bouncycastle.crypto.CryptoException;
import unnamed.Logger;

/**
 * Implementa la classe record store per la gestione della crittografia
 *
 */
public final class CryptoRecordStore {
   private RecordStore store = null;
   /**
    * False by default, so records are stored as plain bytes until setEncrypted(true) is called.
    */
   private boolean encrypted = false;
   
   public final void setEncrypted(boolean state) {
      encrypted = state;
   }
   
   private CryptoRecordStore(String id, boolean encrypt) throws RecordStoreException {
      store = RecordStore.openRecordStore(id, encrypt);
   }
   
   /**
    * The second argument to openRecordStore is createIfNecessary, so if no store with this name
    * exists, one is created instead of an exception being thrown.
    */
   public static CryptoRecordStore open(String safe, boolean protectedStore) throws RecordStoreException {
      return new CryptoRecordStore(safe, true);
   }

   /**
    * Restituisce il recordstore corrente
    */
   public final RecordStore getStore() {
      return store;
   }
   
   /**
    * Returns the RMS id of the new record. The stored length comes from out, the bytes actually
    * written, which may be the encrypted form rather than data.
    */
   public final int addRecord(byte[] data, int offset) throws RecordStoreException {
      byte[] out = null;
      
      try {
         if (encrypted) {
            out = CryptoEngine.encrypt(data);
         }
         else
            out = data;
      }
      catch (CryptoException ex) {
         Logger.logError("CryptoRecordStore.CryptoException.addRecord." + store.getName(), ex);
         throw new RecordStoreException(ex.getMessage());
      }
      catch (Exception ex) {
         Logger.logError("CryptoRecordStore.Exception." + store.getName(), ex);
         throw new RecordStoreException(ex.getMessage());
      }
      return store.addRecord(out,0,out.length);
   }
   
   public final void setRecord(int id, byte[] data, int offset) throws RecordStoreException {
      byte[] out = null;
      
      try {
         if (encrypted){
            out = CryptoEngine.encrypt(data);
         }
         else
            out = data;
      }
      catch (CryptoException ex) {
         Logger.logError("CryptoRecordStore.setRecord.CryptoException." + store.getName(), ex);
         throw new RecordStoreException(ex.getMessage());
      }
      catch (Exception ex) {
         Logger.logError("CryptoRecordStore.setRecord.Exception." + store.getName(), ex);
         throw new RecordStoreException(ex.getMessage());
      }
      store.setRecord(id, out,0,out.length);
   }
   
   /**
    * An unknown id is logged together with the id and rethrown as InvalidRecordIDException, so
    * callers can tell it apart from decryption failures, which are wrapped in a plain
    * RecordStoreException.
    */
   public final byte[] getRecord(int id) throws RecordStoreException {
      try {
         if (encrypted) {
            return CryptoEngine.decrypt(store.getRecord(id));
         }
         else {
            return store.getRecord(id);
         }
      }
      catch (CryptoException ex) {
         Logger.logError("CryptoRecordStore.getRecord.CryptoException." + store.getName(), ex);
         throw new RecordStoreException(ex.getMessage());
      }
      catch (InvalidRecordIDException ex) {
         Logger.log("ERROR:CryptoRecordStore.getRecord.InvalidRecordIDException." + store.getName() + " RecordId=" + id);
         throw ex;
      }
      catch (Exception ex) {
         Logger.logError("CryptoRecordStore.getRecord.Exception." + store.getName() + " RecordId=" + id, ex);
         throw ex;

      }
   }
   
   public final int getNumRecords() throws RecordStoreException {
      return store.getNumRecords();
   }
   
   public final int getNextRecordId() throws RecordStoreException {
      return store.getNextRecordID();
   }
   
   /**
    * The enumeration is built over the underlying store, not over this wrapper, and gets the
    * filter, the comparator and the live-update flag unchanged.
    */
   public final RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comp, boolean keepUpToDate) throws RecordStoreNotOpenException {
      return new CryptoRecordEnumeration(store, filter,comp,keepUpToDate);
   }
}
