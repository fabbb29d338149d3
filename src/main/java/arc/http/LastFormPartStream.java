/*
 * Exposes the last part of a multipart form as a stream of known length, taken as the given total
 * length minus the boundary length and four more bytes. Reads are capped at the bytes still left.
 * Once the count reaches that length, the underlying stream is advanced past the boundary and the
 * skipped bytes are discarded.
 */
package arc.http;

import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;

import java.io.IOException;
import java.io.InputStream;

public class LastFormPartStream extends LongInputStream {

    private InputStream _in;
    private String _boundary;

    private long _read;
    private long _length;

    public LastFormPartStream(InputStream in, String boundary, long length)  {
        _in = in;
        _boundary = boundary;
        _read = 0L;
        // For example, a length of 100 with a 10-character boundary gives 86 readable bytes.
        _length = length - boundary.length() - 4;
    }

    public long remaining() {
        return _length - _read;
    }

    public long length() {
        return _length;
    }

    public int read(byte[] data, int off, int length) throws IOException {

        if (_read >= _length) {
            return -1;
        }

        // The remaining count is smaller than the int length here, so the cast cannot overflow.
        if (length > (_length - _read)) {
            length = (int)(_length - _read);
        }

        int r = _in.read(data, off, length);
        if (r > 0) {
            _read += r;
            checkIfAtEnd();
        }
        return r;
    }

    public int read() throws IOException {

        if (_read >= _length) {
            return -1;
        }
        int r = _in.read();
        if (r >= 0) {
            _read++;
            checkIfAtEnd();
        }
        return r;
    }

    public int available() throws IOException {
        long remain = _length - _read;
        // Clamps large remainders, since the method returns an int.
        if (remain > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)remain;
    }

    // Once the part's content has been consumed, skip the underlying stream past the boundary.
    private void checkIfAtEnd() throws IOException {

        if (_read < _length) {
            return;
        }

        try {
            MultipartFormInputStream.seekTo(_in, new NullOutputStream(), _boundary, false);
        } catch (Throwable t) {
            // Any failure from the seek becomes an IOException that keeps only the original
            // message.
            throw new IOException(t.getMessage());
        }
    }
}
