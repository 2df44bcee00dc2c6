package safe.safestore;

import safe.safestore.midlet.Messages;
import unnamed.TextCodec;
import unnamed.Tokenizer;

/**
 * Contiene la descrizione del contenitore dei campi dati richiesti
 * ovvero del tipo di applicazione per cui vengono archiviati
 */

public class SafeRecordGroup extends SafeBaseRecord {
    //nome progressivo per classe di Record
    public String name = null;
    //indice della lingua
    private short labelIndex = 0;
    //descrizione
    public String description = null;
    //contenuto del campo
    public SafeField[] fields = null;

    public SafeRecordGroup() {
    }

    /**
     * Costruttore
     *
     * @param name        identificativo del formato record
     * @param labelIndex  indice della label
     * @param description descrizione di supporto
     * @param fields      array di campi
     */
    public SafeRecordGroup(String name, short labelIndex, String description, SafeField[] fields) {
        this.name = name;
        this.labelIndex = labelIndex;
        this.description = description;
        this.fields = fields;
    }

    /**
     * Only name, labelIndex and description are written. fields is never stored, so a deserialized
     * group has fields null.
     */
    public final StringBuffer serializeBody() {
        StringBuffer data = new StringBuffer(TextCodec.escape(name));
        data.append(super.recordType);
        data.append(labelIndex);
        data.append(super.recordType);
        data.append(description);
        return super.serialize(data);
    }

    public final void deserializeBody(StringBuffer data) {
        Tokenizer st = super.deserialize(data);
        // Exactly three tokens are required, matching the three values written by serializeBody.
        if (st.size() != 3) {
            throw new IllegalArgumentException("SafeRecordGroup Dati per la serializzazione errati");
        }
        name = TextCodec.unescape(st.getToken(0));
        labelIndex = ((Short.parseShort(st.getToken(1))));
        description = st.getToken(2);
    }

    public final RecordId getKey() {
        return null;
    }

    /**
     * Restituisce la label serializzata cercando la stringa corrispondete nei files di linguaggio
     */
    public final String getLabel() {
        // -1 shows the raw name. Otherwise the text comes from Messages under "Label_<n>".
        if (labelIndex == -1) {
            return name;
        }
        return Messages.getMessage("Label_" + labelIndex);
    }

    /**
     * Groups sort by their label text, not by name.
     */
    public final String getSortKey() {
        return getLabel();
    }

}
