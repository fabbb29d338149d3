package arc.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an HTTP/1.1 chunked body: each write is one chunk, "hex(size) CRLF data CRLF". Closing
 * writes the last chunk "0 CRLF CRLF" and closes the wrapped stream.
 */
public class ChunkedHttpOutputStream extends OutputStream {

    public ChunkedHttpOutputStream(OutputStream out) {
        _out = out;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // An empty chunk would read as the end of the body.
        if (len <= 0) {
            return;
        }
        _out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        _out.write(b, off, len);
        _out.write(CRLF);
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        if (_out == null) {
            return;
        }
        _out.write('0');
        _out.write(CRLF);
        _out.write(CRLF);
        _out.flush();
        _out.close();
        _out = null;
    }

    private static final byte[] CRLF = { 13, 10 };

    private OutputStream _out;
}
