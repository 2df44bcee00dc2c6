/*
 * Links a group to one of its fields by storing the two record keys, serialized as the first key,
 * a NUL and then the second key. getKey exposes the group key, not the field key.
 */
package safe.safestore;

import unnamed.Tokenizer;

/**
 * Descrizione del Singolo campo dati di un gruppo
 *
 */

public class SafeRecordGroupField extends SafeBaseRecord {
   //chiave del gruppo di appartenenza
   private RecordId firstKey = null;
   public RecordId secondKey = null;
   
   public SafeRecordGroupField() {
   }
   
   public SafeRecordGroupField(RecordId gKey, RecordId fKey) {
      this.firstKey = gKey;
      this.secondKey = fKey;
   }
   
   public final StringBuffer  serializeBody() {
      StringBuffer data = new StringBuffer();
      data.append(firstKey.toStringBuffer());
      data.append('\0');
      data.append(secondKey.toStringBuffer());

      return super.serialize(data);
   }
   
   public final void deserializeBody(StringBuffer data) {
      Tokenizer st = super.deserialize(data);
      
      // Exactly two tokens are required, and each must be a decimal integer for RecordId.
      if  (st.size() != 2)  {
         throw new IllegalArgumentException("SafeRecordGroupField.deSerializzo campo Data di dimensioni non attese");
      }
      else {
         firstKey = new RecordId(Integer.parseInt(st.getToken(0)));
         secondKey = new RecordId(Integer.parseInt(st.getToken(1)));
      }
   }
   
   public final RecordId getKey() {
      return firstKey;
   }
   
   /**
    * Every link returns the same empty string, so sorting on this key puts them in no particular
    * order.
    */
   public final String getSortKey() {
      return "";
   }
}
