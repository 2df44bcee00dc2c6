package safe.safestore;

/**
 * Definizione per un tipo indirizzo
 *
 */
public class SafeURL extends SafeString {
    /**
     * Fixed prefix for URL fields. The base type returns null.
     */
    public final Object getPrefix() {
        return "http://";
    }
}
