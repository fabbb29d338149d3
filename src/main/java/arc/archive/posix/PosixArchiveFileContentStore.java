/*
 * Keeps an archive in a single random access file, with positioned reads and writes plus an append
 * point held in memory. The append point starts at the file's length, moves forward on append and
 * reserve, and is reset by rewindTo, which also truncates the file.
 */
package arc.archive.posix;

import arc.file.InterruptableRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PosixArchiveFileContentStore implements RandomAccessiblePosixArchiveStore {

    private InterruptableRandomAccessFile _f;
    
    private long _offset;
    
    public PosixArchiveFileContentStore(File f, PosixArchiveStoreMode mode) throws IOException {
        switch (mode) {
        case READ_ONLY: _f = new InterruptableRandomAccessFile(f, "r"); break;
        case READ_WRITE: _f = new InterruptableRandomAccessFile(f, "rw"); break;
        }
        // Starting at the current length makes appends continue after any existing content instead
        // of overwriting it.
        _offset = _f.length();
    }

    @Override
    public String path() {
        return "posix archive file: " + _f;
    }

    @Override
    public long length() throws IOException {
        return _f.length();
    }

    @Override
    public void read(long offset, byte[] data, int off, int length) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(data, off, length);
        _f.readFully(bb, offset, true);
    }

    @Override
    public void reserve(long size) throws IOException {
        // Only moves the append point and writes no bytes, so the gap is left to be filled later
        // by positioned writes.
        _offset += size;
    }
    
    @Override
    public void write(long offset, byte[] data, int off, int length) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(data, off, length);
        _f.writeFully(bb, offset);
    }

    @Override
    public synchronized long append(byte[] data, int off, int length, long reserve) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(data, off, length);
        long aoff = _offset;
        _f.writeFully(bb, aoff);
        _offset += length;
        _offset += reserve;
        return aoff;
    }

    @Override
    public void rewindTo(long offset) throws IOException {
        _f.setLength(offset);        
        _offset = offset;
    }

    @Override
    public void forceToStableStorage() throws IOException {
        _f.force(false);        
    }

    @Override
    public void close() throws IOException {
        _f.close();        
    }

    @Override
    public void discard() throws IOException {
        _f.delete();        
    }

}
