/*
 * Holds the metadata of one regular file added to an archive. It also keeps the store and the
 * offset reserved for the file's content, which is -1 when the file is empty.
 */
package arc.archive.posix;

public class PosixArchiveRegularFile  {
    private PosixArchive _pc;
    private RandomAccessiblePosixArchiveStore _ds;
    private long _pid;
    private String _name;
    private long _uid;
    private long _gid;
    private int _mode;
    private long _modifyTime;
    private long _length;
    private long _data;
    private long _offset;
    
    public PosixArchiveRegularFile(PosixArchive pc, RandomAccessiblePosixArchiveStore ds, 
            long pid, String name, long uid, long gid,
            int mode, long modifyTime, long length, long data) {
        _pc = pc;
        _ds = ds;
        _pid = pid;
        _uid = uid;
        _gid = gid;
        _name = name;
        _mode = mode;
        _modifyTime = modifyTime;
        _length = length;
        _data = data;
    }

    public long parentDirectoryId() {
        return _pid;
    }
    
    public String name() {
        return _name;
    }
    
    public int mode() {
        return _mode;
    }
    
    public long modifyTime() {
        return _modifyTime;
    }
    
    public void close() {
        // Clearing the archive reference makes repeated close calls report the file as closed only
        // once.
        if (_pc != null) {
            _pc.closedFile();
            _pc = null;
        }
    }
}
