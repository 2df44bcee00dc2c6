package safe.safestore;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Rappresenta il digest elaborato con l'algoritmo MD5, utilizzato per creare un
 * codice univoco che identifica il contenuto di un certo file.
 */
public final class Md5Digest {

	private static String algorithm = "MD5";

	/**
	 * Instanza del calcolatore di digest
	 */
	private static MD5Digest digest = new MD5Digest();

	/**
	 * bytes che costituiscono il digest.
	 */
	private byte[] hash;

	/**
	 * Costruttore: calcola il digest dei dati forniti.
	 * 
	 * @param cipheredData
	 *            dati su cui calcolare il digest.
	 */
	public Md5Digest(byte[] cipheredData) {
		try {
			// process plain text
			digest.update(cipheredData, 0, cipheredData.length);
			hash = new byte[getHashLength()];
			digest.doFinal(hash, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * controlla l'uguaglianza tra digest.
	 * 
	 * @param anotherHash
	 *            digest da confrontare
	 * @return true se sono uguali
	 */
	public final boolean equalsHash(byte[] anotherHash) {
		boolean retval = true;

		// Only the first 16 bytes of anotherHash are compared. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < hash.length; i++) {
			if (anotherHash[i] != hash[i]) {
				retval = false;
				break;
			}
		}
		return retval;
	}

	/**
	 * Restituisce la lunghezza del codice di digest.
	 * 
	 * @return lunghezza del digest.
	 */
	public static int getHashLength() {
		return 16;
	}

	/**
	 * Restituisce l'algoritmo utilizzato.
	 * 
	 * @return algoritmo utilizzato
	 */
	public static String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Restituisce il digest.
	 * 
	 * @return Il digest dello stream fornito
	 */
	public final byte[] getHash() {
		return hash;
	}

	/**
	 * Resituisce il digest in formato esadecimale
	 * 
	 * @return digest in formatino esadecimale
	 */
	public final String toString() {
		String result = new String();

		for (int i = 0; i < hash.length; i++) {
			// Each byte is masked to 0..255 and padded to two hex digits. For example, 10 gives
			// "0a" and -1 gives "ff", so 16 bytes give 32 characters.
			if (Integer.toHexString(0xFF & hash[i]).length() == 1) {
				result += "0" + Integer.toHexString(0xFF & hash[i]);
			} else {
				result += Integer.toHexString(0xFF & hash[i]);
			}
		}

		return result;
	}
}
