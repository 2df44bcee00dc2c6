/*
 * Exposes a record store's records through the RecordEnumeration interface, decrypting record
 * contents with CryptoEngine as they are read. The constructor builds the inner enumeration from
 * the store with the caller's filter, comparator and keep-updated flag. Every method forwards to
 * that enumeration, so order, filtering and cursor movement are those of the store's own
 * enumeration.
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
 * Wraps a RecordStore enumeration. Only nextRecord and previousRecord decrypt. Every other call
 * passes the stored bytes and results through unchanged.
 */
public final class CryptoRecordEnumeration implements RecordEnumeration {
  /**
   * The store's own enumeration, set once by the constructor; every call goes to it.
   */
  private RecordEnumeration enumeration = null;


  public CryptoRecordEnumeration(RecordStore rs, RecordFilter rf, RecordComparator rc, boolean b) throws RecordStoreNotOpenException {
    enumeration = rs.enumerateRecords(rf, rc, b);
  }

  public final int numRecords() {
    return enumeration.numRecords();
  }

  public final byte[] nextRecord() throws RecordStoreException {
    try {
      // A CryptoException becomes a RecordStoreException. A store error is logged and
      // rethrown, so callers get the error rather than null.
      return CryptoEngine.decrypt(enumeration.nextRecord());
    } catch (CryptoException cx) {
      Logger.error("CryptoRecordEnumeration.nextRecord.CryptoException", cx);
      throw new RecordStoreException(cx.getMessage());
    } catch (RecordStoreException ex) {
      Logger.error("CryptoRecordEnumeration.nextRecord.Exception", ex);
      throw ex;
    }
  }

  /**
   * As with any RecordEnumeration, this moves the cursor just as nextRecord does, so mixing the
   * two calls skips records.
   */
  public final int nextRecordId() throws InvalidRecordIDException {
    return enumeration.nextRecordId();
  }

  /**
   * Unlike nextRecord, a RecordStoreException from the store is passed on here without being
   * logged.
   */
  public final byte[] previousRecord() throws RecordStoreException {
    try {
      return CryptoEngine.decrypt(enumeration.previousRecord());
    } catch (CryptoException cx) {
      Logger.error("CryptoRecordEnumeration.previousRecord.CryptoException", cx);
      throw new RecordStoreException(cx.getMessage());
    }
  }

  public final int previousRecordId() throws InvalidRecordIDException {
    return enumeration.previousRecordId();
  }

  public final boolean hasNextElement() {
    return enumeration.hasNextElement();
  }

  public final boolean hasPreviousElement() {
    return enumeration.hasPreviousElement();
  }

  public final void reset() {
    enumeration.reset();
  }

  public final void rebuild() {
    enumeration.rebuild();
  }

  public final void keepUpdated(boolean b) {
    enumeration.keepUpdated(b);
  }

  public final boolean isKeptUpdated() {
    return enumeration.isKeptUpdated();
  }

  /**
   * Releases the inner enumeration; this wrapper cannot be used after this call.
   */
  public final void destroy() {
    enumeration.destroy();
  }
}
