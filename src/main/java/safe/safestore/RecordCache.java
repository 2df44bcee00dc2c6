package safe.safestore;

import java.util.Hashtable;

/**
 * Permette di implementare un certa memorizzazione in memoria di un insieme di
 * record appartenenti a classi diverse. Combinando la classe del record con
 * l'id univoco del record stesso e' possibile distinguere i record in cache in
 * base alla classe di appartenenza.
 */
public final class RecordCache {

	private static Hashtable cache;

	/**
	 * Inizializza la cache
	 */
	static {
		// 300 is the initial capacity only. The table grows as records are added.
		cache = new Hashtable(300);
	}

	/**
	 * Costruisce la chiave univoca dato l'id del record
	 */
	public static Integer makeKey(Class c, int id) {
		// The key is the class hash plus the id, so the same id in two record classes normally
		// maps to different keys.
		return new Integer(c.hashCode() + id);
	}

	/**
	 * Inserisce un record nella cache usando l'id specificato se non e' stato
	 * trovato un precedente oggetto con quella key.
	 * 
	 * @param id
	 *            di acesso al record
	 * @param record
	 *            da memorizzare.
	 */
	public static void putIfAbsent(Integer id, SafeBaseRecord record) {
		// An existing entry is kept, so a later copy of the same record does not replace it.
		if (!cache.containsKey(id)) {
			cache.put(id, record);
		}
	}

	/**
	 * Inserisce il record nella cache se non gia' presente.
	 * 
	 * @param record
	 *            da memorizzare.
	 */
	public static void addToCache(SafeBaseRecord record) {
		Integer key = makeKey(record.getClass(), record.key.getValue());
		putIfAbsent(key, record);
	}

	/**
	 * Inserisce o aggiorna il record nella cache.
	 * 
	 * @param record
	 *            da memorizzare.
	 */
	public static void updateCache(SafeBaseRecord record) {
		Integer id = makeKey(record.getClass(), record.key.getValue());
		// Removing first forces the put below to store the new object even when the key already
		// exists.
		cache.remove(id);
		putIfAbsent(id, record);
	}

	/**
	 * Fornisce un oggetto con la chiave specificata se e' presente in memoria.
	 * 
	 * @param id
	 *            identificatvo dell'oggetto
	 */
	public static SafeBaseRecord getCached(Integer id) {
		return (SafeBaseRecord) cache.get(id);
	}
}
