package safe.safestore;

/**
 * Definizione per un tipo numerico
 *
 */
public class SafeNumeric extends SafeString {
}
