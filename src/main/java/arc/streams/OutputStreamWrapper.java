package arc.streams;

import java.io.OutputStream;

/**
 * Puts a stream between a copy and the file it writes.
 */
public interface OutputStreamWrapper {

    public OutputStream wrap(OutputStream os) throws Throwable;
}
