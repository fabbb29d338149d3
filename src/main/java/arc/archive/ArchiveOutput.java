package arc.archive;

import java.io.OutputStream;

/**
 * Writes an archive: for each entry, begin, write its content to stream(), then end.
 */
public abstract class ArchiveOutput {

    /**
     * Starts an entry.
     *
     * @param type MIME type of the content, or null.
     * @param name the entry's path in the archive; a name ending with '/' is a directory.
     * @param size content size in bytes, or -1 when unknown.
     */
    public abstract void begin(String type, String name, long size) throws Throwable;

    public abstract void end() throws Throwable;

    public abstract void close() throws Throwable;

    /**
     * @return the least number of entries the archive holds.
     */
    public abstract long min();

    /**
     * @return the greatest number of entries the archive holds.
     */
    public abstract long max();

    /**
     * @return where the content of the current entry is written.
     */
    public abstract OutputStream stream();

    public abstract String[] mimeTypes();
}
