package galmerio;

/**
 * Exception carrying an error code.
 */
public class CodedException extends Exception {

    /**
     * Callers read the code from this field. The exception's message is null because no message is
     * passed to the superclass.
     */
    public final ErrorCode error;

    public CodedException(final ErrorCode errorCode) {
        this.error = errorCode;
    }
}
