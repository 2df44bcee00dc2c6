package safe.safestore.midlet;

import unnamed.SafeStoreUtils;

/**
 * Contenitore di una specifica chiave valore.
 */
final class KeyValueRecord {
	
	/**
	 * Chiaver della prima dimensione.
	 */
	private String key;

	/**
	 * Dati che costituiscono la prima dimensione.
	 */
	private byte[] value;

	/**
	 * Costruisce un record vuoto.
	 */
	public KeyValueRecord(AppParameters profile) {
		key = "";
		value = "".getBytes();
	}
	

	/**
	 * Costruisce un record a partire dai dati grezzi.
	 * @param raw dati serializzati relativi a un certo record
	 */
	public KeyValueRecord(AppParameters profile, byte[] raw) {
		
		// Layout is a 20-character key, two hex digits of value length, then the value from offset
		// 22. The key is trimmed, so padding spaces are dropped.
		key=new String(raw).substring(0,20).trim();
		
		byte[] length = new byte[2];
		System.arraycopy(raw, 20, length, 0, 2);
		
		// The length is hexadecimal, so "0A" gives 10. raw must hold at least 22 plus that many
		// bytes.
		int valueLength = Integer.parseInt(new String(length),16);
		
		value = new byte[valueLength];
		
		System.arraycopy(raw, 22, value, 0,valueLength);

		
	}
	
	/**
	 * Converte il record a un array di byte.
	 * @return array di byte corrispondenti al record
	 */
	 public final byte[] toBytes() {


		 	byte[] keyBytes=SafeStoreUtils.padLeft(key, 20, " ").getBytes();
		 
		 	// The output is 72 bytes, leaving 50 for the value, or longer for a longer value. Bytes
		 	// past the value stay zero.
		 	byte[] recordBytes=new byte[Math.max(72, 22 + value.length)];
		 	
		 	System.arraycopy(keyBytes, 0, recordBytes,0, 20);
		    
		 	System.arraycopy(SafeStoreUtils.toHexPair(value.length).getBytes(), 0, recordBytes, 20,2);
		 	
		    System.arraycopy(value, 0, recordBytes, 22, value.length);

			return recordBytes;
			
		}
	 
	/**
	 * Converte il record a una stringa.
	 * @return stringa rappresentante i dati nel record
	 */
	public final String toString() {

		return key + "=" + new String(value); 

	}

	//Getters and setters
	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final String getValueString() {
		return new String(value);
	}
	public final byte[] getValue() {
		return value;
	}

	public final void setValueString(String value) {
		this.value = value.getBytes();
	}
	public final void setValue(byte[] value) {
		this.value = value;
	}
	
}
