/*
 * Holds a text value. serialize hands the raw text to wrap, which escapes it, and restore
 * unescapes the stored text before keeping it.
 */
package safe.safestore;

import unnamed.TextCodec;

/**
 * Definizione per un tipo stringa
 */
public class SafeString extends SafeType {

    /**
     * Stringa
     */
    private String value;

    public final void setValue(String newValue) {
        value = newValue;
    }

    public final Object getValue() {
        return value;
    }

    public final StringBuffer serialize() {
        return super.wrap(new StringBuffer(value));
    }

    public final void restore(StringBuffer stream) {
        value = TextCodec.unescape(stream.toString());
    }

    public String toString() {
        return value;
    }
}
