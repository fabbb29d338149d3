package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes on to the wrapped stream. close() only flushes it and leaves it open.
 */
public class NonCloseOutputStream extends OutputStream {

    public NonCloseOutputStream(OutputStream out) {
        _out = out;
    }

    public void write(int b) throws IOException {
        _out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        _out.write(b, off, len);
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        _out.flush();
    }

    private OutputStream _out;
}
