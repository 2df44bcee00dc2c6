package safe.safestore;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.Logger;

/**
 * Gestisce un insieme di record. La classe provvede ad aggiungere e assegnare un
 * identificato d unvoco ad ogni record. Si occupa anche dell'aggiornamento,
 * cancellazione logica dei record. Si basa sulla classe {@link CryptoRecordStore}.
 */
public abstract class SafeStoreManager {
	
	/**
	 * Record store su cui i record vengono memorizzati
	 */
	private CryptoRecordStore store = null;
	
	/**
	 * Classe da gestire
	 */
	private Class recordClass = null;

	/**
	 * Nome del record store su cui operare
	 */
	private String recordStoreName = null;

	/**
	 * Nome della classe da utilizzare per memorizzare i record
	 */
	private String recordClassName = null;

	/**
	 * Costruttore.
	 * 
	 * @param rsName
	 *            nome del record store
	 * @param safeRecordClassName
	 *            nome della classe da utilizzare per i record
	 */
	protected SafeStoreManager(String rsName,
			String safeRecordClassName) {
		// Failures are only logged here. Every operation calls ensureInitialized again, so opening
		// is retried on the next use.
		try {
			recordStoreName = rsName;
			recordClassName = safeRecordClassName;

			ensureInitialized();

		} catch (Exception e) {
			Logger.error("SafeStoreManager Exception safeRecordClassName:" + safeRecordClassName, e);

		}

	}

	/**
	 * Inizializza la classe se non e'gia' stato fatto.
	 */
	private void ensureInitialized() throws Exception {
		try {
			if (store == null) {
				store = CryptoRecordStore.open(recordStoreName, true);

				// Only the store named SafeRecs.dat is switched to encrypted mode here.
				if(recordStoreName.equalsIgnoreCase("SafeRecs.dat")){
					store.setEncrypted(true);
				}
				
			}

			if (recordClass == null) {
				recordClass = Class.forName(recordClassName);
			}

		} catch (ClassNotFoundException e) {

			String errore = "SafeStoreManager ClassNotFoundException safeRecordClassName:"
					+ recordClassName;
			Logger.error(errore, e);
			throw new Exception(e.toString());
		} catch (Exception e) {

			String errore = "SafeStoreManager Exception safeRecordClassName:"
					+ recordClassName;
			Logger.error(errore, e);
			throw e;
		}
	}

	/**
	 * Aggiunge un record al record store
	 * 
	 * @param recToAdd
	 *            dati del record da aggiungere
	 * @return Identificativo assegnato al record
	 */
	public final RecordId addRecord(SafeBaseRecord recToAdd) throws Exception {
		try {
			ensureInitialized();

			// The id is taken from the store and set on the record before serializing, so the
			// stored body already carries that id.
			int newRecordId = store.getNextRecordId();
			recToAdd.key.setValue(newRecordId);

			byte[] toAdd = recToAdd.serializeBody().toString().getBytes();
			store.addRecord(toAdd, 0);
			// The cache is filled only after the write to the store has succeeded.
			RecordCache.addToCache(recToAdd);

		} catch (Exception e) {
			Logger.error("in addRecord :", e);
			throw e;
		}

		return recToAdd.key;
	}

	/**
	 * Cancella logicamente un dato record
	 * 
	 * @param rid
	 *            identificativo del record da cancellare
	 */
	public final void deleteRecord(RecordId rid) throws Exception {
		// Deletion is logical. The record gets a timestamp and is rewritten, and filterRecords
		// then leaves it out.
		SafeBaseRecord recordToDelete = getRecord(rid);
		recordToDelete.updateTimestamp();
		updateRecord(rid, recordToDelete);
	}

	/**
	 * Aggiorna un record dello store.
	 * 
	 * @param rid
	 *            identificativo del record da aggiornare
	 * @param recordToUpdate
	 *            dati da aggiornare
	 */
	public final void updateRecord(RecordId rid, SafeBaseRecord recordToUpdate) throws Exception {
		ensureInitialized();

		byte[] newData = recordToUpdate.serializeBody().toString().getBytes();
		// Overwrites the record in place. The cached copy is then replaced, so reads by id see the
		// new data.
		store.setRecord(rid.getValue(), newData, 0);
		RecordCache.updateCache(recordToUpdate);
	}

	/**
	 * Restituisce un record dato il suo id unico.
	 * 
	 * @param rid
	 *            identificativo univoco del record.
	 * @return elemento richiesto
	 */
	protected SafeBaseRecord getRecord(RecordId rid) throws Exception {
		ensureInitialized();
		return getRecord(rid.getValue());
	}

	/**
	 * Restituisce un record dato il suo id unico, usando la cache se possibile.
	 * 
	 * @param rid
	 *            identificativo univoco del record.
	 * @return elemento richiesto
	 */
	private SafeBaseRecord getRecord (int rid) throws Exception {
		try {
			ensureInitialized();
			SafeBaseRecord safeBaseRecord;

			// Cache keys combine the record class with the id, so managers of different classes
			// share the one cache.
			Integer key = RecordCache.makeKey(recordClass, rid);
			safeBaseRecord = RecordCache.getCached(key);
			// On a miss, the record is read from the store, built from the class given to the
			// constructor, and cached.
			if(safeBaseRecord==null){

				byte[] temp = store.getRecord(rid);
				safeBaseRecord = (SafeBaseRecord) recordClass.newInstance();
				safeBaseRecord.deserializeBody(new StringBuffer(new String(temp)));
				RecordCache.putIfAbsent(key, safeBaseRecord);

			} 

			return safeBaseRecord;
		} catch (Throwable e) {
			throw e;
		}
	}
	/**
	 * Restituisce una lista di tutti i record dello store.
	 * 
	 * @return Vettore di record contenuti nella categoria
	 */
	public SafeBaseRecord[] getRecords() throws Exception {

		return filterRecords(null, null);
	}

	/**
	 * Restituisce un vettore dei record non cancellati che soddisfano il
	 * filtro specificato. I record sono istanze della classe specificata
	 * durante la creazione del manager.
	 * 
	 * @param filter
	 *            filtro da applicare, null per tutti i record
	 * @param comparator
	 *            non utilizzato
	 * @return lista di oggetti restituiti come specificata nel costruttore
	 *         della classe.
	 */
	public final SafeBaseRecord[] filterRecords(BaseRecordFilter filter,
			RecordComparator comparator) throws Exception {
		ensureInitialized();

		if (store.getNumRecords() > 0) {
			
			SafeBaseRecord[] records;
			SortedRecordVector result = new SortedRecordVector(store.getNumRecords());

			// Every record is enumerated and filtered here after reading. The comparator argument
			// is ignored.
			RecordEnumeration re = store.enumerateRecords(null,
					null, false);

			while (re.hasNextElement()) {
				try {

					// An id that is no longer valid is skipped by the empty catch below.
					SafeBaseRecord safeBaseRecord = getRecord(re.nextRecordId());

					// Records carrying a timestamp are logically deleted and are never returned.
					if (!safeBaseRecord.hasTimestamp()) {
						if (filter == null) {
							result.add(safeBaseRecord);
						} else {
							// filtra secondo il criterio dettato dal
							// filtro
							switch (filter.getMode()) {
							// Mode 0 matches by key. Any other mode matches the filter text
							// against the record's sort key.
							case 0:
								if (filter.matchesKey(safeBaseRecord.getKey())) {
									result.add(safeBaseRecord);
								}
								break;
							default:
								if (filter.matchesText(safeBaseRecord
										.getSortKey())) {
									result.add(safeBaseRecord);
								}
								break;
							}
						}
					}
				} catch (InvalidRecordIDException e) {
				}
			}
			re.destroy();

			records = new SafeBaseRecord[result.size()];
			result.trimToSize();
			result.copyInto(records);

			return records;

		} else {
			// An empty store gives an empty array, never null.
			return new SafeBaseRecord[] {};
		}
	}

	/**
	 * Numero totale di record nello store.
	 * 
	 * @return int
	 */
	public final int getRecordCount() throws Exception {
		ensureInitialized();
		// This count includes logically deleted records, since they stay in the store.
		return store.getNumRecords();
	}

	/**
	 * Chiude il record store.
	 */
	public void close() throws RecordStoreException {
		if (store != null) {
			try {
				store.getStore().closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				// MicroEmulator closes a store at its first close, for every manager that opened it.
			}
			// Clearing the field makes the next operation reopen the store.
			store = null;
		}
	}

	/**
	 * Popola la cache degli accessi
	 */
	public final void populateCache() throws Exception {
		try {
			// Reading all records loads each one into the cache through getRecord. The returned
			// array is discarded.
			getRecords();
		} catch (Exception e) {
			Logger.warn("SafeStoreManager.pupulateCache.Exception"+e.getMessage());
			throw e;
		}
	}
}
