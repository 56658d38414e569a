/* Stand-in for androidx.credentials' ClearCredentialException. */
package androidx.credentials.exceptions;

/**
 * Unlike the library's abstract class, this one is concrete and carries no type string.
 */
public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
