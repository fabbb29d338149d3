package arc.streams;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads on to the wrapped stream, but close() leaves it open.
 */
public class NonCloseInputStream extends FilterInputStream {

    public NonCloseInputStream(InputStream in) {
        super(in);
    }

    public void close() {
    }
}
