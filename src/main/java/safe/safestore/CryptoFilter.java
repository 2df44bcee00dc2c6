package safe.safestore;

import org.bouncycastle.crypto.CryptoException;
import unnamed.Logger;

/**
 * Filtro della classe CryptoRecordStore, che permette di selezionare dal record
 * store i record che soddisfano un determinato criterio, sui dati decriptati.
 */
public abstract class CryptoFilter extends BaseRecordFilter {

	/**
	 * Costruttore
	 */
	protected CryptoFilter(RecordId keyIn, SafeBaseRecord recordType) {
		super(keyIn, recordType);
	}

	/**
	 * Costruttore
	 */
	protected CryptoFilter(String textKey) {
		super(textKey);
	}

	/**
	 * Decifra il record candidato e verifica che appartenga alla chiave del
	 * filtro.
	 * 
	 * @return TRUE se il record soddisfa il filtro
	 */
	public boolean matches(byte[] candidate) {
		// Any failure in decrypting or parsing counts as no match. One unreadable record is then
		// skipped instead of stopping the scan.
		try {
			// Decrypt the record candidate
			candidate = CryptoEngine.decrypt(candidate);
			StringBuffer sb = new StringBuffer(new String(candidate));

			// The decrypted text is parsed into the filter's own item, which is then compared by
			// key.
			item.deserializeBody(sb);

			// Controlla che il record appartenga alla categoria utilizzata
			// come chiave
			return key.equalsId(item.getKey());

		} catch (CryptoException e) {
			Logger.error("CryptoRecordFilter.matches", e);
			return false;
		} catch (Exception e) {
			Logger.error("CryptoFilter.match.Exception", e);
			return false;
		}
	}

	/**
	 * Verifica la corrispondenza con la chiave di un record
	 * 
	 * @param recordKeyToTest
	 *            chiave del record da controllare
	 * @return true se il record appartiene al recordgroup con chiave uguale a
	 *         recordKeyToTest
	 */
	public final boolean matchesKey(RecordId recordKeyToTest) {
		// Delegates to the filter key without decrypting anything.
		return key.equalsId(recordKeyToTest);
	}
}
