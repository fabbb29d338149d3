package arc.archive.posix;

import arc.clock.SystemClock;
import arc.io.DataIo;
import arc.utils.CheckSum;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an archive as one append-only run of records after a 44-byte header. Each record's store
 * offset is its id. Offset 0 is inside the header, so 0 never names a record and serves as "no
 * parent" or "no child".
 */
public class PosixArchive {
    /** Content file magic number */
    private static final long MAGIC = 169705904020968L;

    /** current archive version */
    private static final int VERSION = 1;
    
    private static final byte TYPE_DIRECTORY = 1;
    
    private static final byte TYPE_FILE = 2;
    
    private static final byte TYPE_SYMLINK = 3;
    
    /**
     * Byte position of the number-of-files field in the header (8 magic + 4 version + 8 creation
     * time = 20).
     */
    private static final int TOTAL_NB_AND_SIZE_OFFSET = 20;
    
    /** general header */
    private static final int TOTAL_HEADER_SIZE = 8 // magic
            + 4 // version
            + 8 // creation time
            + 8 // number of files
            + 8 // total size
            + 8; // end of data offset
    
    /** Size of the header of each object. */
    private static final int OBJECT_HEADER_SIZE = 16;
    
    private static final int OBJECT_FOOTER_SIZE = 16;
    
    /** data store */
    private RandomAccessiblePosixArchiveStore _ds;

    /** data buffer */
    private byte[] _data = new byte[64 * 1024];

    /** checksum */
    private CheckSum _cs = null; 

    /** Creation time */
    private long _ctime;
    
    /** Number of files in the archive */
    private long _totalNumberOfFiles;

    /** Total data size for the archive */
    private long _totalSize = 0;
    
    /** Next free offset in the store */
    private long _maxOffset = 0;
    
    private static Charset UTF_8 = Charset.forName("UTF-8");
    
    /**
     * Tail of each open directory's child list, so the next child can be linked to it without
     * walking the list.
     */
    private Map<Long, Long> _lastChild;
    
    /**
     * Files returned by addFile and not yet closed; waitToComplete blocks until this reaches zero.
     */
    private long _nbOpenFiles;
    
    /** Create an new instance of the Directory structure using the given
     * random access data store.
     * 
     * @param ds
     */
    protected PosixArchive(RandomAccessiblePosixArchiveStore ds) {
        _ds = ds;
    }
    
    public static int objectHeaderSize() {
        return OBJECT_HEADER_SIZE;
    }
    
    /**
     * A negative offset (-1 for a file with no content) is passed through unchanged; otherwise it
     * skips the object header, e.g. 100 becomes 116.
     */
    public static long startOfData(long offset) {
        if (offset < 0) 
            return offset;
        return offset + OBJECT_HEADER_SIZE;        
    }
    
    private void initialize() throws IOException {
        int bidx = 0;
        bidx = DataIo.writeLong(_data, bidx, MAGIC);
        bidx = DataIo.writeInt(_data, bidx, VERSION);
        _ctime = SystemClock.currentTimeMillis();
        bidx = DataIo.writeLong(_data, bidx, _ctime);
        bidx = DataIo.writeLong(_data, bidx, 0L); // number of files
        bidx = DataIo.writeLong(_data, bidx, 0L); // total size
        bidx = DataIo.writeLong(_data, bidx, TOTAL_HEADER_SIZE);
        // The header is appended, not written at 0, so it lands at offset 0 only when the store
        // starts empty.
        _ds.append(_data, 0, bidx, 0L);
        _cs = new CheckSum();
        _maxOffset = TOTAL_HEADER_SIZE;
        _lastChild = new HashMap<>();
    }
    
    private void openForWrite() throws IOException {
        long offset = openForRead();
        // Cuts off anything past the recorded end of data, so new records continue from there.
        _ds.rewindTo(offset);
        // Child-list tails are not stored in the file, so directories from an earlier session
        // cannot take more children through this map.
        _lastChild = new HashMap<>();
        _cs = new CheckSum();
    }
    
    private long openForRead() throws IOException {
        // checks headers - magic number and version
        _ds.read(0, _data, 0, TOTAL_HEADER_SIZE);
        int bidx = 0;
        long magic = DataIo.readLong(_data, bidx);
        bidx += 8;
        int version = DataIo.readInt(_data, bidx);
        bidx += 4;

        if (magic != MAGIC) {
            throw new ExInvalidPosixArchive(
                    "Not an aggregated content file (" + _ds.path() + ") "
                    + "invalid magic number. Expected "
                    + MAGIC + ", but found: " + magic);
        }
        if (version != VERSION) {
            throw new ExInvalidPosixArchive(
                    "Unsupported aggregated content file (" + _ds.path() + ") "
                    + "version: " + version);
        }
        _ctime = DataIo.readLong(_data, bidx);
        bidx += 8;
        _totalNumberOfFiles = DataIo.readLong(_data, bidx);
        bidx += 8;
        _totalSize = DataIo.readLong(_data, bidx);
        bidx += 8;
        _maxOffset = DataIo.readLong(_data, bidx);
        bidx += 8;
        return _maxOffset;
    }
    
    /** Return the creation time of this archive. */
    public long creationTime() {
        return _ctime;
    }
    
    public static PosixArchive create(RandomAccessiblePosixArchiveStore ds)
            throws IOException {
        PosixArchive ac = new PosixArchive(ds);
        ac.initialize();
        return ac;
    }
    
    public static PosixArchive openForWrite(RandomAccessiblePosixArchiveStore ds)
            throws IOException {
        PosixArchive ac = new PosixArchive(ds);
        ac.openForWrite();
        return ac;
    }
    
    public static PosixArchive openForRead(RandomAccessiblePosixArchiveStore ds)
            throws IOException {
        PosixArchive ac = new PosixArchive(ds);
        ac.openForRead();
        return ac;
    }

    public synchronized long beginDirectory(long pid, String name, long uid, 
                                            long gid, int mode, long modifyTime) throws Throwable {
        // The record's offset is its id, which callers pass back as pid for its children.
        long offset = _maxOffset;
        int bidx = 0;
        bidx = DataIo.writeByte(_data, bidx, TYPE_DIRECTORY);            
        bidx = DataIo.writeLong(_data, bidx, pid);
        bidx = DataIo.writeLong(_data, bidx, 0L); // next sibling, as in file and symlink records
        // Count and first-child fields sit at offset+17 and offset+25, which
        // incrementNumberOfChildren patches in place.
        bidx = DataIo.writeLong(_data, bidx, 0L); // number of children
        bidx = DataIo.writeLong(_data, bidx, 0L); // first child
        byte[] nb = name.getBytes(UTF_8);
        bidx = DataIo.writeInt(_data, bidx, nb.length);
        bidx = DataIo.writeByteArray(_data, bidx, nb);
        bidx = DataIo.writeUnsignedInt(_data, bidx, uid);
        bidx = DataIo.writeUnsignedInt(_data, bidx, gid);
        bidx = DataIo.writeInt(_data, bidx, mode);
        bidx = DataIo.writeLong(_data, bidx, modifyTime); // last modified time
        _ds.append(_data, 0, bidx, 0L);
        _maxOffset += bidx;
        // A pid of 0 marks a root, which has no parent to link to.
        if (pid > 0)
            incrementNumberOfChildren(pid, offset);
        writeTotals();
        return offset;
    }
    
    /**
     * Reads the parent's count and first-child fields (16 bytes at pid+17), bumps the count, and
     * links file either as first child or after the tracked tail.
     */
    private void incrementNumberOfChildren(long pid, long file) throws Throwable {
        long off = pid + 17L;
        _ds.read(off, _data, 0, 16);
        long nb = DataIo.readLong(_data, 0);
        long first = DataIo.readLong(_data, 8);
        nb++;
        DataIo.writeLong(_data, 0, nb);
        // A zero first-child field means the list is empty; 0 is never a record id.
        if (first == 0) {
            // first child
            DataIo.writeLong(_data, 8, file);
            _lastChild.put(pid, file);
        }
        _ds.write(off, _data, 0, 16);
        if (first > 0) {
            // not the first child - need to link to the next
            Long last = _lastChild.get(pid);
            setNextChild(last, file);
            _lastChild.put(pid, file);
        }
    }
    
    /**
     * Patches the 8 bytes at file+9 of the given record to point at next.
     */
    private void setNextChild(long file, long next) throws Throwable {
        long off = file + 9L;
        _ds.read(off, _data, 0, 8);
        DataIo.writeLong(_data, 0, next);
        _ds.write(off, _data, 0, 8);
    }
    
    /**
     * Content space follows the record directly and is only reserved here, not written. Callers
     * must close the returned file, or waitToComplete never returns.
     */
    public synchronized PosixArchiveRegularFile addFile(long pid, String name, long uid, long gid, 
                                                        int mode, long modifyTime, long length) throws Throwable {
        int bidx = 0;
        long offset = _maxOffset;
        bidx = DataIo.writeByte(_data, bidx, TYPE_FILE);            
        bidx = DataIo.writeLong(_data, bidx, pid);
        bidx = DataIo.writeLong(_data, bidx, 0L); // next sibling
        byte[] nb = name.getBytes(UTF_8);
        bidx = DataIo.writeInt(_data, bidx, nb.length);
        bidx = DataIo.writeByteArray(_data, bidx, nb);
        bidx = DataIo.writeUnsignedInt(_data, bidx, uid);
        bidx = DataIo.writeUnsignedInt(_data, bidx, gid);
        bidx = DataIo.writeInt(_data, bidx, mode);
        bidx = DataIo.writeLong(_data, bidx, modifyTime); // last modified time
        bidx = DataIo.writeLong(_data, bidx, length);        
        _ds.append(_data, 0, bidx, 0L);
        _maxOffset += bidx;
        long data;
        if (length > 0) {
            // reserve space for the content
            data = _maxOffset;
            _ds.reserve(length);
            _maxOffset += length;            
        } else {
            // Empty files get -1 as content offset, which startOfData passes through unchanged.
            data = -1;
        }
        if (pid > 0)
            incrementNumberOfChildren(pid, offset);
        _totalNumberOfFiles++;
        _totalSize += length;
        writeTotals();
        _nbOpenFiles++;
        return new PosixArchiveRegularFile(this, _ds, pid, name, uid, gid,
                mode, modifyTime, length, data);
    }
    
    public synchronized void addSymlink(long pid, String name, long uid, long gid, 
            int mode, long modifyTime, String target) throws Throwable {
        int bidx = 0;
        long offset = _maxOffset;
        bidx = DataIo.writeByte(_data, bidx, TYPE_SYMLINK);            
        bidx = DataIo.writeLong(_data, bidx, pid);
        bidx = DataIo.writeLong(_data, bidx, 0L); // next sibling
        byte[] nb = name.getBytes(UTF_8);
        bidx = DataIo.writeInt(_data, bidx, nb.length);
        bidx = DataIo.writeByteArray(_data, bidx, nb);
        bidx = DataIo.writeUnsignedInt(_data, bidx, uid);
        bidx = DataIo.writeUnsignedInt(_data, bidx, gid);
        bidx = DataIo.writeInt(_data, bidx, mode);
        bidx = DataIo.writeLong(_data, bidx, modifyTime); // last modified time
        byte[] tb = target.getBytes(UTF_8);
        bidx = DataIo.writeInt(_data, bidx, tb.length); // target length
        bidx = DataIo.writeByteArray(_data, bidx, tb); // target
        _ds.append(_data, 0, bidx, 0L);
        _maxOffset += bidx;
        if (pid > 0)
            incrementNumberOfChildren(pid, offset);
        writeTotals();
    }

    /**
     * Records the number of files, their total size and the end of data in the header, so that
     * openForWrite continues after the last record.
     */
    private void writeTotals() throws IOException {
        int bidx = DataIo.writeLong(_data, 0, _totalNumberOfFiles);
        bidx = DataIo.writeLong(_data, bidx, _totalSize);
        bidx = DataIo.writeLong(_data, bidx, _maxOffset);
        _ds.write(TOTAL_NB_AND_SIZE_OFFSET, _data, 0, bidx);
    }

    /**
     * Drops the child-list tail for pid; add all of a directory's children before calling this.
     */
    public synchronized void endDirectory(long pid) throws IOException {
        _lastChild.remove(Long.valueOf(pid));
    }
    
    protected synchronized void closedFile() {
        _nbOpenFiles--;
        // Wakes threads blocked in waitToComplete so they can recheck the count.
        notifyAll();
    }
    
    public synchronized void waitToComplete() {
        while (_nbOpenFiles > 0) {
            try {
                wait();
            } catch (Throwable e) {
                
            }
        }
    }
}
