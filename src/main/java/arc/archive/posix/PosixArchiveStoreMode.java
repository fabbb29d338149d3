package arc.archive.posix;

/**
 * READ_ONLY opens the file with mode "r", READ_WRITE with "rw".
 */
public enum PosixArchiveStoreMode {

    /** Open in read only - no writeable access */
    READ_ONLY,

    /** Open for read/write access */
    READ_WRITE;
}
