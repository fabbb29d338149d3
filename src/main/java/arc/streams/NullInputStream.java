/*
 * Produces a stream of a given length in which every byte read is the fill byte; the position _idx
 * advances with each read until it equals the length, after which reads return -1.
 */
package arc.streams;

import java.io.IOException;
import java.util.Arrays;

/**
 * InputStream to return an abstract stream which always returns a fill byte
 * (0x01 by default) to the caller.
 */
public class NullInputStream extends LongInputStream {

    public static byte DEFAULT_FILL = (byte) 0x01;

    private long _idx;
    private long _length;
    private byte _fill;

    public NullInputStream(long length) {
        this(length, DEFAULT_FILL);
    }

    public NullInputStream(long length, byte fill) {

        _idx = 0;
        _length = length;
        _fill = fill;
    }

    public int read(byte[] data, int off, int length) throws IOException {
        if (_idx == _length) {
            return -1;
        }
        if (_length == -1) {

            return -1;
        }

        // A request past the end is cut to the bytes left: with length 10 and position 8, a
        // request for 5 gives 2, and the next call returns -1.
        if (_idx + length > _length) {
            length = (int) (_length - _idx);
        }

        _idx += length;
        Arrays.fill(data, off, off + length, _fill);
        return length;
    }

    public int read() throws IOException {
        if (_idx == _length) {
            return -1;
        }
        _idx++;
        return _fill & 0xFF;
    }

    public long length() {
        return _length;
    }

    public long remaining() {
        return _length - _idx;
    }
}
