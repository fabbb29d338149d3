package arc.streams;

import arc.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  Input stream that supports precise seek and other operations.
 *  Data read from the wrapped source is cached to a local temporary file.
 *  <p>
 *  Suitable for wrapping input sources that do not support precise seeks.
 * 
 */
public class FileCacheSeekableStream extends LongSeekableStream {
  private LongInputStream     _src;
  private File                _file;
  private long                _flength;
  private long                _length;
  private long                _pos;
  private FileInputStream     _in;
  private FileOutputStream    _out;
  private boolean             _delete;
  
  
  
  /**
   * The length is fixed from in.remaining() at construction. The temporary file is opened for both
   * reading and writing.
   */
  public FileCacheSeekableStream(File tmpDir,LongInputStream in) throws IOException {
    _file     = File.createTempFile("afc",".tmp",tmpDir);          
    _flength  = 0;
    _length   = in.remaining();
    _pos      = 0;
    _src      = in;
    _in       = new FileInputStream(_file);
    _out      = new FileOutputStream(_file);
    _delete   = true;
    StreamMonitor.open(this,_file);
    // Registered twice, once per file handle, to match the two StreamMonitor.close calls in
    // close().
    StreamMonitor.open(this,_file);
  }

  public File file() { return(_file); }
  
  public boolean canDuplicate() { return(true); }
  
  /**
   * Copies the entire source into the cache first, so the new independent file stream sees all the
   * data.
   */
  public LongInputStream duplicate() throws Throwable {
    cacheFullyNow();
    
    LongFileInputStream fis = new LongFileInputStream(_file);
    fis.seek(_pos);
    
    return(fis);
  }
  
  public long remaining() { return(_length - _pos); }
  
  public long length() { return(_length); }
  
  public void cacheFullyNow() throws Throwable {
    cacheToPosition(length());
  }
  
  /**
   * Only moves the position; the data is fetched from the source on the next read.
   */
  public long seek(long pos) throws IOException {
    if (pos < 0) throw new IOException();
    _pos = pos;
    return(_pos);
  }
  
  public int read() throws IOException {
    if (_in == null) { throw new IOException("Attempt to read from stream that has been closed."); }
    if (_pos == _length) { return(-1); }
  
    // Ensure data has been cached to the desired read point
    cacheToPosition(_pos+1);
    
    //  Seek and read data
    _in.getChannel().position(_pos);
    int r = _in.read();
    if (r != -1) _pos++;
    return(r);
  }
  
  public int read(byte[] data,int off,int length) throws IOException {
    if (_in == null) { throw new IOException("Attempt to read from stream that has been closed."); }
    
    // Adjust length in order to read only up to 'end' of file.
    if ((_pos + length) > _length) { length = (int)(_length - _pos); }
    
    // Also returns -1 when the caller asks for zero bytes.
    if (length == 0) { return(-1); }
    
    // Ensure data has been cached to the desired read point
    cacheToPosition(_pos+length);
    
    //  Seek and read data
    _in.getChannel().position(_pos);
    int r = _in.read(data,off,length);
    _pos += r;
    return(r);
  }
  
  /**
   * The file is moved and then survives close().
   */
  public void keepAs(File dest) throws Throwable {
    FileUtil.move(_file,dest);
    _delete = false;
  }
  
  public void delete() throws Throwable {
    FileUtil.delete(_file);
  }
  
  /**
   * The source is closed first, then both file handles; the file is deleted last unless keepAs was
   * called.
   */
  public void close() throws IOException {
    if (_src != null) {
      _src.close();
      _src = null;
    }
    if (_in != null) {
      _in.close();
      _in = null;
      StreamMonitor.close(this,_file);
    }
    if (_out != null) {
      _out.close();
      _out = null;
      StreamMonitor.close(this,_file);
    }
    if (_delete && (_file != null)) {
      FileUtil.delete(_file);
      _file = null;
    }
  }
  
  public boolean isSourcedLocally() { return(true); }
  
  /*
   * Ensure that the local cache has been populated at least up to the 
   * required position (if not already there).
   */
  private void cacheToPosition(long pos) throws IOException {
    try {
      // The cache only grows, because the source is consumed sequentially. Backward seeks are
      // served from the file, while forward ones force a copy of all the bytes in between.
      if (_flength < pos) {
        StreamCopy.copy(_src,_out,pos - _flength);
        // Flushed so the separate read handle sees the newly written bytes.
        _out.flush();
        _flength = pos;
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
      throw new IOException();
    }
  }
}
