package arc.exception;

/**
 * An I/O failure that may not happen again: the operation can be tried later.
 */
public class TransientIOFailure extends Exception {

    public TransientIOFailure(String msg) {

        super(msg);
    }

    public TransientIOFailure(String msg, Throwable cause) {

        super(msg, cause);
    }
}
