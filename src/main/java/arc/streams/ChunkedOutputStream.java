package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what ChunkedInputStream reads: each write as a 4-byte big-endian length followed by the
 * data, and a length of -1 on close. No zero-length chunk is written.
 */
public class ChunkedOutputStream extends OutputStream {

    public ChunkedOutputStream(OutputStream out) {
        _out = out;
        _head = new byte[4];
        _closed = false;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        DataIo.writeInt(_head, 0, len);
        _out.write(_head);
        _out.write(b, off, len);
    }

    public void flush() throws IOException {
        _out.flush();
    }

    public void close() throws IOException {
        if (_closed) {
            return;
        }
        _closed = true;
        DataIo.writeInt(_head, 0, -1);
        _out.write(_head);
        _out.close();
    }

    private OutputStream _out;
    private byte[] _head;
    private boolean _closed;
}
