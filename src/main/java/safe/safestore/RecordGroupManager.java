package safe.safestore;

import javax.microedition.rms.RecordStoreException;

import unnamed.Logger;

/**
 * Questa classe gestisce i record group ed i loro record.
 */
public final class RecordGroupManager extends SafeStoreManager {

	/**
	 * Costruttore.
	 * 
	 */
	public RecordGroupManager() {
		super("RecordGroup.dat", "safe.safestore.SafeRecordGroup");
	}

	/**
	 * Restituisce i dati relativi a un certo record Group
	 * 
	 * @param recId
	 *            identificativo del record group da restituire
	 * @return SafeBaseRecord
	 */
	public final SafeBaseRecord getRecord(RecordId recId) throws RecordStoreException {

		try {
			// Any failure is logged and rethrown as RecordStoreException, so callers only handle
			// the store's exception type.
			return super.getRecord(recId);
		} catch (Exception wx) {
			Logger.error("SafeRGManager.getRecord.Exception", wx);
			throw new RecordStoreException(wx.toString());
		}
	}

	/**
	 * Restituisce tutti i RecordGroup
	 * 
	 * @return SafeBaseRecord[]
	 */
	public final SafeBaseRecord[] getRecords() throws RecordStoreException {

		try {
			// Any failure is wrapped the same way as in getRecord.
			return super.getRecords();
		} catch (Exception wx) {
			Logger.error("SafeRGManager.getRecords.Exception", wx);

			throw new RecordStoreException(wx.toString());
		}
	}

	/**
	 * Restituisce l'ID associato ad un gruppo di record.
	 * 
	 * @param category
	 *            Nome della categoria
	 * @return identificativo del gruppo
	 */
	public final RecordId getGroupKey(String category) throws RecordStoreException {

		try {
			SafeBaseRecord[] vector = getRecords();
			// With no groups, end is -1 and the search returns -1 at once.
			int hit = findGroupIndex(vector, 0, vector.length - 1, category);

			// A name with no matching group gives null, not an exception.
			return (hit >= 0) ? ((SafeRecordGroup) vector[hit]).key : null;

		} catch (Exception e) {
			Logger.error("SafeRGManager.getGroupKey.Exception." + category, e);
			throw e;
		}
	}

	/**
	 * Restituisce l'indice del gruppo di record nella lista categoria
	 * 
	 * @param category
	 *            nome del gruppo da cercare
	 * @return indice del gruppo, -1 se non trovato
	 */
	private int findGroupIndex(SafeBaseRecord[] vector, int start, int end, String category) {

		int hit = -1;

		// Ricerca in un sottointervallo con almeno due record
		if (start < end) {
			// This is the midpoint of the range. For example, start 0 and end 5 give pivot 2.
			int pivot = (start + end) / 2;

			// The groups come sorted by their translated label, not by name: both halves are searched.
			hit = findGroupIndex(vector, start, pivot - 1, category);
			if (hit < 0) {
				hit = findGroupIndex(vector, pivot + 1, end, category);
			}
			if (category.equalsIgnoreCase(((SafeRecordGroup) vector[pivot]).name)) {
				hit = pivot;
			}
		}

		// Codizione d'uscita con intervallo con un solo elemento
		if (start == end && ((SafeRecordGroup) vector[start]).name.equalsIgnoreCase(category)) {
			hit = start;
		}

		// Codizione d'uscita con intervallo di ricerca vuoto
		if (start > end) {
			hit = -1;
		}

		return hit;
	}
}
