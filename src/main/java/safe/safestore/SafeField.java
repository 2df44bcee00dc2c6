package safe.safestore;

import safe.safestore.midlet.Messages;
import unnamed.Logger;
import unnamed.TextCodec;
import unnamed.Tokenizer;

/**
 * Definizione di un record all'interno di un gruppo
 *
 */
public class SafeField extends SafeBaseRecord {

    public static String TYPE_GRID = "1";
    public static String TYPE_CHOICE = "2";
    public static String TYPE_TABLE = "3";

    public String name = null;
    /**
     * Indice della label nei file di lingua; -1 indica di usare il nome
     */
    private short labelIndex = 0;
    public short length = 0;    //Lunghezza della stringa memorizzata nel record
    public String value = "";   //Valore da mettere a database
    public String note = "";
    public String defaultValue = null;  //valore di default del parametro della stringa

    /**
     * Informazioni aggiuntive opzionali del campo
     */
    public String extra = null;

    public SafeField() {
    }

    public SafeField(String name, short labelIndex, short length, String value) {

        this(name, labelIndex, length, value, "0", null);

    }

    public SafeField(String name, short labelIndex, short length, String value, String defaultValue, String extra) {

        this.name = name;
        this.labelIndex = labelIndex;
        this.length = length;
        this.value = value;
        this.defaultValue = defaultValue;
        // Null or empty defaults become "0", but deserializeBody can still load any stored token.
        if ((this.defaultValue==null)||(this.defaultValue.equals(""))){
            this.defaultValue="0";
        }
        this.extra = extra;
    }

    /**
     * Field order is name, labelIndex, length, value, defaultValue, extra, and deserializeBody
     * reads them back by position. Only name is escaped. A null extra is written as the text
     * "null".
     */
    public final StringBuffer serializeBody() {
        Logger.log("serialize:");
        StringBuffer data = new StringBuffer();
        data.append(TextCodec.escape(name));
        data.append('\0');
        data.append(labelIndex);
        data.append('\0');
        data.append(length);
        data.append('\0');
        data.append(value);
        data.append('\0');
        data.append(defaultValue);
        data.append('\0');
        data.append(extra);

        Logger.log("serialize:" + data);

        return super.serialize(data);
    }


    public final void deserializeBody(StringBuffer data) {
        Tokenizer st = super.deserialize(data);

        // At least five tokens are required. Only exactly six tokens set extra; otherwise extra
        // keeps its current value.
        if (st.size() < 5) {
            throw new IllegalArgumentException("SafeField.deSerializzo.Dimensione del campo data non atteso." +
                    "Attesi 5 campi tornati " + st.size());
        }

        name = TextCodec.unescape(st.getToken(0));
        labelIndex = ((Short.parseShort(st.getToken(1))));
        length = Short.parseShort(st.getToken(2));
        value = st.getToken(3);
        defaultValue = st.getToken(4);
        // st.size() permette di accoppiare il campo a delle versioni precedenti del record
        if (st.size() == 6) {
            extra = st.getToken(5);
        }
    }

    public final RecordId getKey() {
        return null;
    }

    /**
     * Restituisce la label serializzata cercando la stringa corrispondete nei files di linguaggio
     */
    public final String getLabel() {
        // -1 shows the raw name. Any other index is looked up as "Label_<n>", so 12 gives
        // "Label_12".
        if (labelIndex == -1) {
            return name;
        }
        return Messages.getMessage("Label_" + labelIndex);
    }

    public final String getSortKey() {
        return name;
    }
}
