package safe.safestore;

import unnamed.TextCodec;
import unnamed.Tokenizer;

/**
 * Descrizione del Singolo campo dati di un gruppo
 *
 */

public class SafeRecordField extends SafeBaseRecord {
    //"nome", "gruppo", "dato", "ID"
    public String name = null;
    //chiave del gruppo di appartenenza
    public RecordId firstKey = null;
    public RecordId secondKey = null;

    //contenuto del campo
    public SafeType content = null;

    private String extra = null;  //informazioni aggiuntive

    public SafeRecordField() {
        super('\u0002');
    }

    public final StringBuffer serializeBody(){
        StringBuffer data = new StringBuffer();
        data.append(TextCodec.escape(name));
        data.append(recordType);
        data.append(firstKey.toStringBuffer());
        data.append(recordType);
        data.append(secondKey.toStringBuffer());
        data.append(recordType);
        data.append(content.serialize().toString());
        data.append(recordType);
        data.append(extra);
        data.append(recordType);

        return super.serialize(data);
    }

    public final void deserializeBody(StringBuffer data){
        Tokenizer st = super.deserialize(data);

        if (st.size() != 5) {
            throw new IllegalArgumentException("SafeRecordField.deSerializzo.campo data di dimensioni non attese");
        }else {
            name = TextCodec.unescape(st.getToken(0));
            firstKey = new RecordId(st.getToken(1));
            secondKey = new RecordId(st.getToken(2));
            content = SafeType.deserialize(new StringBuffer(st.getToken(3)));
            extra = st.getToken(4);
        }
    }

    public final RecordId getKey() {
        return null;
    }

    public final String getSortKey() {
        return name;
    }
}
