package arc.streams;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes to the wrapped stream on its own thread, one write at a time: a write returns once the
 * previous one has finished, so the caller may refill the other of two buffers meanwhile. Unless
 * copyData is set, the caller must not change the bytes of the last write until the next write,
 * flush or close. A failed write is reported by the next call.
 */
public class AsynchronousOutputStream extends OutputStream {

    public AsynchronousOutputStream(OutputStream out, boolean copyData) {
        _out = out;
        _copy = copyData;
        Thread t = new Thread(this::run, "AsynchronousOutputStream");
        t.setDaemon(true);
        t.start();
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        waitForPending();
        if (_closed) {
            throw new IOException("Stream closed");
        }
        if (_copy) {
            b = Arrays.copyOfRange(b, off, off + len);
            off = 0;
        }
        _data = b;
        _off = off;
        _len = len;
        notifyAll();
    }

    public synchronized void flush() throws IOException {
        waitForPending();
        _out.flush();
    }

    public void close() throws IOException {
        close(true);
    }

    /**
     * Waits for the last write, stops the writer thread, and closes the wrapped stream if
     * closeOut is set.
     */
    public void close(boolean closeOut) throws IOException {
        synchronized (this) {
            if (_closed) {
                return;
            }
            try {
                waitForPending();
            } finally {
                _closed = true;
                notifyAll();
            }
        }
        if (closeOut) {
            _out.close();
        }
    }

    private void waitForPending() throws IOException {
        try {
            while (_data != null) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (_error != null) {
            Throwable t = _error;
            _error = null;
            throw (t instanceof IOException) ? (IOException) t : new IOException(t);
        }
    }

    private void run() {
        while (true) {
            byte[] b;
            synchronized (this) {
                while ((_data == null) && !_closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (_data == null) {
                    return;
                }
                b = _data;
            }
            try {
                _out.write(b, _off, _len);
            } catch (Throwable t) {
                synchronized (this) {
                    _error = t;
                }
            }
            synchronized (this) {
                _data = null;
                notifyAll();
            }
        }
    }

    private OutputStream _out;
    private boolean _copy;
    private byte[] _data;
    private int _off;
    private int _len;
    private Throwable _error;
    private boolean _closed;
}
