/*
 * Stores a named record under a numeric key together with its list of field entries. Serialization
 * joins the key, the escaped name and the serialized entries with NUL characters. Deserialization
 * reads them back but keeps the entries as raw text, which is parsed into a SafeRecordFieldList
 * only when getEntries is called.
 */
package safe.safestore;

import unnamed.Logger;
import unnamed.TextCodec;
import unnamed.Tokenizer;

public class SafeRecord extends SafeBaseRecord {

    //Nome
    public String name = "";
    public RecordId recordKey = null; //campo chiave
    private SafeRecordFieldList entries = new SafeRecordFieldList();
    private StringBuffer serializedEntries = null;

    public SafeRecord() {
    }

    public SafeRecord(String recordName, RecordId id) {
        name = recordName;
        recordKey = id;
    }

    public final StringBuffer serializeBody() {
        StringBuffer data = new StringBuffer();
        data.append(recordKey.toStringBuffer());
        data.append('\0');
        data.append(TextCodec.escape(name));
        data.append('\0');
        // Through getEntries, so the entries of a record read from the store and not yet parsed are kept.
        data.append(getEntries().serialize());
        return super.serialize(data);
    }

    /*
     * Restituisce la lista di valori interni al record
     */

    public final SafeRecordFieldList getEntries() {
        // The list is rebuilt from the raw text whenever it is empty and raw text is held. A
        // record read from the store therefore parses its entries on demand.
        if ((entries.size() == 0) && (serializedEntries != null)) {
            entries = new SafeRecordFieldList(serializedEntries);
        }
        return entries;
    }

    /*
     * Esegue la deserializzazione del record
     */
    public final void deserializeBody(StringBuffer data) {
        Tokenizer st = super.deserialize(data);

        // Two tokens mean a record saved without entries; three tokens include them.
        if ((st.size() < 2) || (st.size() > 3)) {
            throw new IllegalArgumentException("SafeRecord.deSerializzo.dati di dimensioni non attese (3)." +
                    "ricevuti (" + st.size() + ")");
        }

        // The key token must be a decimal integer, or parseInt throws.
        this.recordKey = new RecordId(Integer.parseInt(st.getToken(0)));
        this.name = TextCodec.unescape(st.getToken(1));

        if (st.size() >= 3) {
            serializedEntries = new StringBuffer(st.getToken(2));
        } else {
            Logger.logWarning("Campi non trovati per Item " + this.name);
        }
    }

    public final RecordId getKey() {
        return recordKey;
    }

    public final String getSortKey() {
        return name;
    }
}
