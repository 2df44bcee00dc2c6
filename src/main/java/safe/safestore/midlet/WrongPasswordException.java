/*
 * Checked exception type that can carry an optional message.
 */
package safe.safestore.midlet;

public final class WrongPasswordException extends Exception {

    public WrongPasswordException() {
    }

    public WrongPasswordException(String message) {
        super(message);
    }
}
