package arc.file;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

/**
 * A random access file whose positional reads and writes survive an interrupt. A file channel
 * closes itself when a thread doing I/O on it is interrupted; this class then reopens the file and
 * finishes the operation, leaving the interrupted thread's status set.
 */
public class InterruptableRandomAccessFile {

    private interface Io {
        int run(FileChannel fc, ByteBuffer bb, long off) throws IOException;
    }

    private File _file;
    private String _mode;
    private RandomAccessFile _raf;
    private boolean _closed;

    /**
     * @param mode as for RandomAccessFile: "r" or "rw".
     */
    public InterruptableRandomAccessFile(File file, String mode) throws IOException {
        _file = file;
        _mode = mode;
        _raf = new RandomAccessFile(file, mode);
    }

    public synchronized long length() throws IOException {
        return channel().size();
    }

    /**
     * Reads until the buffer is full, starting at the given file offset.
     *
     * @param raise throw an EOFException if the file ends first.
     * @return the number of bytes read.
     */
    public int readFully(ByteBuffer bb, long off, boolean raise) throws IOException {
        int start = bb.position();
        transfer(bb, off, (fc, b, o) -> fc.read(b, o));
        if (raise && bb.hasRemaining()) {
            throw new EOFException("End of file " + _file + " at offset " + (off + bb.position() - start));
        }
        return bb.position() - start;
    }

    /**
     * Writes all of the buffer at the given file offset.
     */
    public void writeFully(ByteBuffer bb, long off) throws IOException {
        transfer(bb, off, (fc, b, o) -> fc.write(b, o));
    }

    public synchronized void setLength(long length) throws IOException {
        channel();
        _raf.setLength(length);
    }

    public void force(boolean metadata) throws IOException {
        transfer(null, 0, (fc, b, o) -> {
            fc.force(metadata);
            return -1;
        });
    }

    public synchronized void close() throws IOException {
        _closed = true;
        _raf.close();
    }

    /**
     * Closes and deletes the file.
     */
    public void delete() throws IOException {
        close();
        if (_file.exists() && !_file.delete()) {
            throw new IOException("Cannot delete " + _file);
        }
    }

    @Override
    public String toString() {
        return _file.getPath();
    }

    /**
     * Runs io until the buffer is done (or once for a null buffer), or a read meets the end of the
     * file (-1).
     */
    private void transfer(ByteBuffer bb, long off, Io io) throws IOException {
        boolean interrupted = false;
        try {
            int start = bb == null ? 0 : bb.position();
            while (true) {
                try {
                    while (bb == null || bb.hasRemaining()) {
                        if (io.run(channel(), bb, off + (bb == null ? 0 : bb.position() - start)) < 0) {
                            return;
                        }
                    }
                    return;
                } catch (AsynchronousCloseException ex) {
                    // Closed by an interrupt of this thread or another: channel() reopens it. The
                    // status is cleared so the reopened channel works, and set again below.
                    if (ex instanceof ClosedByInterruptException) {
                        interrupted |= Thread.interrupted();
                    }
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized FileChannel channel() throws IOException {
        if (!_raf.getChannel().isOpen()) {
            if (_closed) {
                throw new ClosedChannelException();
            }
            _raf = new RandomAccessFile(_file, _mode);
        }
        return _raf.getChannel();
    }
}
