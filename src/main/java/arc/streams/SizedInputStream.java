/*
 * Limits an underlying stream to a fixed number of bytes, keeping its own position in _read, which
 * may start at a given offset rather than zero. A size of -1 means unknown, so reads run until the
 * underlying stream ends. Seeking, duplication, file lookup and delete-on-close are delegated when
 * the underlying stream is a LongInputStream; seeking a plain InputStream can only skip forward.
 * Closing is passed to the underlying stream unless turned off with setPropagateClose.
 */
package arc.streams;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SizedInputStream extends LongInputStream {

    public SizedInputStream(InputStream in, long size) {
        this(in, 0, size);
    }

    public SizedInputStream(InputStream in, long pos, long size) {
        _in = in;
        _size = size;
        _read = pos;
        _close = true;
    }

    public SizedInputStream(InputStream in, long size, IoPerformanceHints phs) {
        this(in, size);
        this.setPerformanceHints(phs);
    }

    public void setPropagateClose(boolean on) {
        _close = on;
    }

    public long position() throws IOException {
        return _read;
    }

    public boolean canSeek() {
        if (_in instanceof LongInputStream) {
            LongInputStream lis = (LongInputStream) _in;
            return lis.canSeek();
        } else {
            return false;
        }
    }

    public long seek(long pos) throws IOException {
        if (pos == _read) {
            return _read;
        }
        if (_in instanceof LongInputStream) {
            LongInputStream lis = (LongInputStream) _in;

            /*
             * The underlying stream's position may be offset from this stream's position.
             */
            long spos = lis.position();
            if (spos < 0) {
                throw new IOException("Invalid stream position: " + spos);
            }
            // rpos is the offset between the two positions: if the underlying stream is at 100
            // while _read is 20, rpos is 80, so seek(50) asks it for 130 and a returned 130 maps
            // back to 50.
            long rpos = spos - _read;
            // Seeking exactly to the end is allowed; an unknown size (-1) sets no bound.
            if ((_size != -1) && (pos > _size)) {
                throw new IOException("Attempt to seek past end of stream (size=" + _size + "): " + pos);
            }
            spos = lis.seek(rpos + pos) - rpos;
            _read = spos;
        } else {
            long d = pos - _read;
            if (d < 0) {
                throw new IOException("Cannot seek backwards in underlying non-seekable stream");
            }
            // On this forward-only path, skipping the gap keeps _read in step with the underlying
            // position.
            StreamUtil.skipFully(_in, d);
            _read += d;
        }
        return _read;
    }

    public boolean canDuplicate() {
        if (_in instanceof LongInputStream) {
            LongInputStream is = (LongInputStream) _in;
            return is.canDuplicate();
        } else {
            return super.canDuplicate();
        }
    }

    public LongInputStream duplicate() throws Throwable {
        if (_in instanceof LongInputStream) {
            LongInputStream is = (LongInputStream) _in;
            // The copy is sized to the bytes still unread here, and its own count starts at zero.
            SizedInputStream sis = new SizedInputStream(is.duplicate(), (_size == -1) ? -1 : _size - _read);
            sis.setPropagateClose(true);
            return sis;
        } else {
            return super.duplicate();
        }
    }

    public int read(byte[] data, int off, int length) throws IOException {
        if (_in == null) {
            return -1;
        }
        if (_read == _size) {
            return -1;
        }
        if (_size != -1) {
            // Reads are clipped at the size: with size 10 and 8 already read, a request for 5
            // reads 2.
            if ((_read + length) > _size) {
                length = (int) (_size - _read);
            }
        }
        int r = StreamUtil.readToLength(_in, data, off, length);
        // The underlying stream ending before the declared size is an error, while with an unknown
        // size it is a normal end of stream.
        if (r == -1) {
            if (_size == -1) {
                return -1;
            }
            throw new EOFException("End of stream found (EOF). Attempting to read " + length
                    + " byte(s). Read " + _read
                    + " byte(s) so far. Expected to read a total of " + _size + " byte(s)");
        } else if (r < -1) {
            throw new IOException("Underlying stream indicated it has read less than -1 bytes: " + r);
        } else {
            _read += r;
            return r;
        }
    }

    public int read() throws IOException {
        // Once the size is reached no more bytes are taken from the underlying stream; a byte is
        // counted only when one was actually returned.
        if (_read == _size) {
            return -1;
        }
        int r = _in.read();
        if (r >= 0) {
            _read++;
        }
        return r;
    }

    public long remaining() {
        // After close has cleared _in, the stream reports nothing left.
        if (_in == null) {
            return 0;
        }
        return (_size == -1) ? -1 : (_size - _read);
    }

    public long length() {
        if (_in == null) {
            return 0;
        }
        return _size;
    }

    public void discard() throws IOException {
        // An unknown size gives -1 here, so nothing is skipped.
        if (remaining() > 0) {
            StreamUtil.skipFully(_in, remaining());
            _read = _size;
        }
    }

    public File file() {
        if (_in == null) {
            return null;
        }
        if (_in instanceof LongInputStream) {
            LongInputStream lis = (LongInputStream) _in;
            return lis.file();
        } else {
            return null;
        }
    }

    public void setDeleteOnClose(boolean delete) {
        if (_in == null) {
            return;
        }
        if (_in instanceof LongInputStream) {
            LongInputStream lis = (LongInputStream) _in;
            lis.setDeleteOnClose(delete);
        }
    }

    public void close() throws IOException {
        if (_close) {
            // Clearing _in and the flag makes a second close do nothing and makes later bulk reads
            // return -1.
            _in.close();
            _in = null;
            _close = false;
        }
    }

    protected void reopen(LongInputStream in, long pos) throws IOException {
        // The previous stream is closed only when close propagation is on; the position and size
        // are then taken from the new stream.
        if ((_in != null) && _close) {
            _in.close();
        }
        _in = in;
        _read = pos;
        _size = in.length();
    }

    private InputStream _in;
    private long _size;
    private long _read;
    private boolean _close;
}
