package safe.safestore;

/**
 * Questo filtro e usato per restituire i record la cui Key corrisponde alla
 * Entita' cercata o il cui nome di field corrisponde esattamente a quello
 * cercato. E' capace di eseguire la ricerca sia per chiave che per testo.
 */
public final class SafeRecordNameFilter extends CryptoFilter {

	/**
	 * Costruttore
	 */
	public SafeRecordNameFilter(String textKey) {
		super(textKey);
	}

	/**
	 * Verifica che il record soddisfi il filtro. L'oggetto viene
	 * deserializzato e quindi confrontato. Se il filtro non e'stato creato per
	 * cercare la key, il test avviene sul nome del campo.
	 * 
	 * @param candidate
	 *            dati testati
	 */
	public final boolean matches(byte[] candidate) {

		SafeRecordField field = new SafeRecordField();
		// Unlike CryptoFilter.matches, the candidate is parsed as is, without decrypting.
		field.deserializeBody(new StringBuffer(new String(candidate)));

		if (getMode() == 0) {
			// Mode 0 compares keys. Otherwise the field name must equal the filter text exactly,
			// case included.
			return this.key.equalsId(field.firstKey);
		}
		else {
			return getText().equals(field.name);
		}
	}
}
