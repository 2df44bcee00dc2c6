/*
 * Holds an integer that defaults to 0. It is set from decimal text, serialized as that text
 * wrapped with its class name, and restored by parsing the text back.
 */
package safe.safestore;

public class SafeInt extends SafeType {
    private Integer value = new Integer(0);

    public SafeInt() {
    }

    public final void setValue(String newValue) {
        // Null or empty text gives 0; any other non-numeric text makes parseInt throw
        // NumberFormatException.
        if ((newValue != null) && (newValue.length() > 0)) {
            value = new Integer(Integer.parseInt(newValue));
        } else {
            value = new Integer(0);
        }
    }

    public final Object getValue() {
        return value;
    }

    public final StringBuffer serialize() {
        return super.wrap(new StringBuffer(value.toString()));
    }

    public final void restore(StringBuffer stream) {
        value = new Integer(Integer.parseInt(stream.toString()));
    }

    public String toString() {
        return value.toString();
    }
}
