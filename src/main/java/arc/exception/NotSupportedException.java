package arc.exception;

/**
 * The operation is not supported for the given object (for example, writing to a URL whose
 * protocol cannot take output).
 */
public class NotSupportedException extends Exception {

    public NotSupportedException(String message) {
        super(message);
    }
}
