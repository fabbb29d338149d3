package arc.archive.posix;

import java.io.IOException;

/**
 * Offsets are byte positions from the start of the store. PosixArchive tracks its own next-free
 * offset instead of using the value append returns. An implementation must therefore place each
 * append right after the previous one plus its reserve, and advance by the size passed to
 * reserve(). Otherwise record ids computed by the archive no longer match where records were
 * written. Reads and writes of earlier records use those computed offsets directly.
 */
public interface RandomAccessiblePosixArchiveStore {

    /** Return a human readable name for this posix data store.
     * 
     * @return not null
     */
    public String path();
    
    /** Return the length of this store 
     * 
     * @return the number of bytes in the store.
     * @throws IOException
     */
    public long length() throws IOException;
    
    /** Read len bytes of data from the store starting at the given offset
     * into the data buffer starting at the indicated position pos.
     * 
     * The data will be copied into the data buffer.  An exception is thrown
     * if the underlying store is unable to read the specified range. 
     *  
     * @param offset
     * @param data
     * @param pos
     * @param len
     * @throws IOException 
     */
    public void read(long offset, byte[] data, int pos, int len) throws IOException;
    
    /** Reserve space for future data.  This can be used to implement a 
     * file or directory containing data streamed in after it is added to 
     * the store.
     * 
     * @param size of the reserved space
     * @throws IOException
     */
    public void reserve(long size) throws IOException;
    
    /** Write len bytes of data to the specified location in the store 
     * relative to the beginning.
     * 
     * The data is copied in its entirety or an exception is thrown.
     * 
     * @param offset
     * @param data
     * @param pos
     * @param len
     * @throws IOException
     */
    public void write(long offset, byte[] data, int pos, int len) throws IOException;
    
    /** Append len bytes of data to the data store, writing them as a
     * contiguous chunk. 
     * 
     * The data is copied in its entirety or an exception is thrown.
     * 
     * The reserve allows you to reserve some 'reserved' space to be used
     * by the caller.
     * 
     * @param data
     * @param pos
     * @param len
     * @param reserve 
     * @return offset where data was appended
     * @throws IOException
     */
    public long append(byte[] data, int pos, int len, long reserve) throws IOException;

    /** Rewind this store to the specified offset.
     * 
     * This sets the size of the store to the given offset.
     * 
     * @param offset
     * @throws IOException
     */
    public void rewindTo(long offset) throws IOException;
    
    /** Synchronize all data written to this store to stable storage.
     * @throws IOException
     */
    public void forceToStableStorage() throws IOException;

    /** Close this store and release any resources allocated.
     * 
     * @throws IOException
     */
    public void close() throws IOException;

    /** Delete this persistent store. */
    public void discard() throws IOException;
}
