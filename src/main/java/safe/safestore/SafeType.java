package safe.safestore;

import unnamed.Logger;
import unnamed.TextCodec;
import unnamed.Tokenizer;

public abstract class SafeType {
    public abstract void setValue(String newValue);

    public abstract Object getValue();

    /**
     * Restituisce la stringa di prefisso que permette di aggiungere elementi unici a ogni field
     */
    public Object getPrefix() {
        return null;
    }

    public StringBuffer serialize() {
        return new StringBuffer("");
    }

    // nome della classe e dato codificato, separati da '\u0001'
    public final StringBuffer wrap(StringBuffer data) {
        StringBuffer out = new StringBuffer();
        out.append(this.getClass().getName());
        out.append('\u0001');
        out.append(TextCodec.escape(data.toString()));
        out.append('\u0001');
        return out;
    }

    public void restore(StringBuffer data) {
    }

    public static SafeType deserialize(StringBuffer data) {
        Tokenizer st = new Tokenizer(data, '\u0001');
        try {
            SafeType out = (SafeType) Class.forName(st.getToken(0)).newInstance();
            if (st.size() > 1) {
                out.restore(new StringBuffer(TextCodec.escape(st.getToken(1))));
            }
            return out;
        } catch (Exception ex) {
            Logger.logError("SafeType.deSerialize.Exception", ex);
            throw new IllegalArgumentException(ex.toString());
        }
    }
}
