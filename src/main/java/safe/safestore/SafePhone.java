package safe.safestore;

/**
 * Definizione per un tipo numero di telefono
 *
 */
public class SafePhone extends SafeString {
}
