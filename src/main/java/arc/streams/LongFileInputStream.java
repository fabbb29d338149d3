/*
 * Reads a local file through a RandomAccessFile and takes the position from its channel. The
 * reported length is fixed at open time, or given by the caller, instead of being read from the
 * file on each call. Opening and closing are reported to StreamMonitor, and the file can be
 * deleted when the stream closes. duplicate opens a second, independent handle on the same file at
 * this one's position.
 */
package arc.streams;

import arc.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File implementation of a LongInputStream.
 * Uses the file's channel (NIO) in order to obtain the read position.
 * 
 */
public class LongFileInputStream extends LongSeekableStream implements HasPreferredIoMultiple {
  private File                  _file;
  private RandomAccessFile      _in;
  private long                  _size;
  private boolean               _delete;
  
  
  
  public LongFileInputStream(File file) throws IOException { this(file,false); }
  
  public LongFileInputStream(File file,IoPerformanceHints phs) throws IOException {
    this(file,false);
    
    setPerformanceHints(phs);
  }
  
  public LongFileInputStream(File file,long size,IoPerformanceHints phs) throws IOException {
    this(file,size,false);
        
    setPerformanceHints(phs);
  }
  
  public LongFileInputStream(File file,boolean deleteOnClose) throws IOException {
    this(file,FileUtil.length(file),deleteOnClose);
  }
  
  public LongFileInputStream(File file,long size,boolean deleteOnClose) throws IOException {
    _file   = file;
    _in     = new RandomAccessFile(_file,"r");
    // A size of -1 means the file's current length.
    _size   = (((size == -1) ? FileUtil.length(file) : size));
    _delete = deleteOnClose;
    StreamMonitor.open(this,_file);
  }
  
  public File file() { return(_file); }
  
  public void setDeleteOnClose(boolean on) { _delete = on; }

  public long seek(long pos) throws IOException {
    if (_in == null) { 
      throw new IOException("Cannot seek - stream has been closed."); 
    }
    
    _in.seek(pos);
    return(pos);
  }
  
  public boolean canDuplicate() { return(true); }
  
  /**
   * The copy is opened without delete-on-close and takes the file's current length, not _size.
   */
  public LongInputStream duplicate() throws Throwable {
    LongFileInputStream fis = new LongFileInputStream(_file);
    fis.seek(position());
    return(fis);
  }
  
  /**
   * Returns -1 when the stream is closed or the channel query fails.
   */
  public long position() { 
    if (_in == null) { return(-1); }
    try {
      return(_in.getChannel().position());
    }
    catch(Throwable t) {
      return(-1);
    }
  }
  
  public int read(byte[] data,int off,int length) throws IOException {
    if (_in == null) { throw new IOException("Attempt to read from closed stream."); }
    // The file pointer is captured before the read so that a retry restarts from the same place.
    long pos = _in.getFilePointer();
    
    // If the read fails with an "interrupted system call" error, restore the
    // file position and retry the read.
    boolean reading = true;
    while(reading) {
      try {
        return(_in.read(data,off,length));
      } 
      catch(IOException ioe) {
        // Only this exact message is retried; any other IOException propagates.
        if (ioe.getMessage().toLowerCase().equals("interrupted system call")) {
          _in.seek(pos);
          continue;
        }
        throw ioe;
      }
    }
    
    // Should never get here
    return(0);
  }
  
  public int read() throws IOException {
    return(_in.read());
  }
  
  /**
   * Based on _size, so it can differ from the bytes actually left if the file has changed length.
   */
  public long remaining() { return(_size - position()); }

  public long length()    { return(_size); }
  
  public boolean closed() { if (_in == null) return(true); return(false); }

  public long skip(long size) throws IOException {
    if (_in == null) { return(0); }
    
    long pos    = position(); 
    long length = _in.length();
    // Clamped to the file's actual current length, not _size. Example: at 90 in a 100-byte file,
    // skip(50) moves to 100 and returns 10.
    if ((pos + size) > length) { size = length - pos; }
    _in.seek(pos+size);
    return(size);
  }
  
  /**
   * A second close does nothing because _in is already null, so the file is deleted at most once.
   */
  public void close() throws IOException {
    if (_in != null) {
      _in.close();
      _in = null;
      StreamMonitor.close(this,_file);
      
      if (_delete) { FileUtil.delete(_file); }
    }
  }
  
  public boolean isSourcedLocally() { return(true); }
  
  /**
   * Reads preferably in multiples of 512 bytes; optimimumIoSize sets no upper bound.
   */
  public int preferredIoMultiple()  { return(512); }
  
  public long optimimumIoSize()     { return(Long.MAX_VALUE); }
}
