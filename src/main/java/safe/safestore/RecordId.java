package safe.safestore;

/**
 * Identificativo univoco di un record su un Record Store, rappresentato da un
 * valore intero.
 */
public final class RecordId {
	/**
	 * Valore intero del recordID
	 */
	private int value = 0;

	/**
	 * Costruttore generico
	 */
	public RecordId() {
	}

	/**
	 * Costruttore
	 * 
	 * @param newIdString
	 *            valore decimale del record id da inizializzare
	 */
	public RecordId(String newIdString) {
		// Accepts only decimal integer text. Anything else, including null or an empty string,
		// throws NumberFormatException.
		value = Integer.parseInt(newIdString);
	}

	/**
	 * Costruttore
	 * 
	 * @param newValue
	 *            valore del record id da inizializzare
	 */
	public RecordId(int newValue) {
		value = newValue;
	}

	/**
	 * Restituisce il valore intero del record id
	 * 
	 * @return intero con il valore del record id
	 */
	public final int getValue() {
		return value;
	}

	/**
	 * Assegna il valoer del record ID
	 * 
	 * @param aNewValue
	 *            nuovo valore dell'id
	 */
	public final void setValue(int aNewValue) {
		value = aNewValue;
	}

	/**
	 * Viene richiesta la conversione a stringbuffer
	 * 
	 * @return StringBuffer
	 */
	public final StringBuffer toStringBuffer() {

		// The decimal text of the value. For example, 42 gives "42" and -7 gives "-7".
		return new StringBuffer(Integer.toString(value));
	}

	/**
	 * Testa l'uguaglianza di un ID con questo ID
	 * 
	 * @param other
	 *            id da testare
	 * @return boolean TRUE se uguali
	 */
	public final boolean equalsId(RecordId other) {

		// Two ids are equal when their integer values match. other must not be null.
		if (value == other.value) {
			return true;
		}
		return false;

	} // fine di equalsId

	/**
	 * Viene richiesta la conversione a stringa
	 * 
	 * @return String
	 */
	public final String toString() {
		return Integer.toString(value);
	}
}
