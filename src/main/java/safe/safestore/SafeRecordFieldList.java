package safe.safestore;

import unnamed.Tokenizer;

/**
 * Collezione di campi che fanno parte di un SafeRecord. In pratica costituisce
 * il corpo del record.
 */
public final class SafeRecordFieldList extends SafeItemList {

	/**
	 * Costruttore
	 */
	public SafeRecordFieldList() {
	}

	/**
	 * Costruttore
	 */
	public SafeRecordFieldList(StringBuffer serializedBody) {
		super(serializedBody);
	}

	/**
	 * Passa i fields dentro il body
	 * 
	 * @param serializedBody
	 *            stringa contenente i campi serializzati
	 */
	public final void deserialize(StringBuffer serializedBody) {

		Tokenizer tokenizer = new Tokenizer(serializedBody, separator);

		// Deserializza i campi
		for (int i = 0; i < tokenizer.size(); i++) {
			SafeRecordField bodyItem = new SafeRecordField();
			bodyItem.deserializeBody(new StringBuffer(tokenizer.getToken(i)));
			addItem(bodyItem);
		}
	}
}
