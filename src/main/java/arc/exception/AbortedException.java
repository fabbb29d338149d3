package arc.exception;

import java.io.IOException;

/**
 * An operation stopped because it was aborted.
 */
public class AbortedException extends IOException {

    public AbortedException() {
        super("Aborted");
    }

    public AbortedException(String msg) {
        super(msg);
    }
}
