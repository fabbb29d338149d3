package arc.streams;

import java.io.IOException;

/**
 * Adds a byte array buffer in front of the underlying <code>InputStream</code>.
 * Suitable if the stream provides access to the underlying data source
 * is highly inefficient for small access sizes.
 * 
 */
public class LongBufferedInputStream extends LongInputStream {
  /**
   * While the buffer holds unread data, _offset is the source position of the buffer's first byte;
   * once the buffer is drained it is the next unread position. The buffer is empty when _bidx
   * equals _bufferLength.
   */
  private LongInputStream _is;
  private long            _length;
  private long            _offset;
  private byte[]          _oneByte = new byte[1];
  private byte[]          _buffer = null;
  private int             _bufferLength = 0;
  private int             _bidx = 0;
  
  
  
  /**
   * bufferSize also sets the threshold at which reads bypass the buffer.
   */
  public LongBufferedInputStream(LongInputStream is,int bufferSize) {
    _is = is;
    _length = is.length();
    
    // Allocate the read-cache
    _buffer  = new byte[bufferSize];
  }
       
  public long remaining() {
    return(_length - position());
  }
 
  public long length() {
    return(_length);
  }
  
  
  public boolean canSeek() { return(_is.canSeek()); }
  
  public long seek(long pos) throws IOException {
    // Seeks past the end are clamped to the length.
    if (pos > _length) pos = _length;

    if (_buffer == null) {
      _offset = pos;
      return(pos);
    }
    
    if (pos == position()) {
      return(pos);
    }
    
    // Check if seek target already present in read cache (a drained buffer lies before _offset).
    if ((_bidx < _bufferLength) && (pos >= _offset) && (pos < (_offset + _bufferLength))) {
      _bidx = (int)(pos - _offset);
      return(pos);
    }
    
    // Reset read_cache buffer and seek in the underlying stream.
    if (_buffer != null) { _bidx = _bufferLength; }
    seekInUnderlyingStream(pos);
    _offset = pos;
    return(pos);
  }
  
  public long position() {
    if ((_buffer != null) && (_bidx != _bufferLength)) {
      return(_offset + _bidx);
    }
    else {
      return(_offset);
    }
  }
  
  
  public int read() throws IOException {
    int r = read(_oneByte);
    if (r < 0) { return(-1); }
    byte b = _oneByte[0];
    // Map the signed byte to the range 0-255.
    if (b < 0) return(b + 256);
    return(b);
  }
  
  
  public int read(byte[] b) throws IOException { return(read(b,0,b.length)); }
  
  public int read(byte[] b,int off,int len) throws IOException {
    // Check if the relevant data already present in the read-cache
    if ((_buffer != null) && (_bidx < _bufferLength)) { 
      return(readFromCache(b,off,len));
    }
    
    // Check if we've reached the end of the stream
    if (_offset >= _length) { return(-1); }
    
    // Check whether read size is more than the optimum size required for most efficient
    // underlying implementation. If this is the case then there is no point in bothering
    // with local buffering.
    int optimimumReadSize = _buffer.length;
    // A read at least as large as the buffer goes straight to the source.
    if (len >= optimimumReadSize) {
      // Perform read directly to underlying stream
      int r = readFromUnderlyingStream(_offset,b,off,len);
      if (r == -1) { return(-1); }  // Shouldn't happen (but deal with it anyway)
      _offset += r;
      return(r);
    }
    
    // Allocate buffer if not yet present
    if (_buffer == null) { _buffer = new byte[optimimumReadSize]; }
    
    // Fill the read-cache from the underlying source and then return data from it
    int r = readFromUnderlyingStream(_offset,_buffer,0,optimimumReadSize);
    if (r == -1) { return(-1); }
    _bidx = 0;
    // The refill may return fewer bytes than requested; the actual count bounds later cache reads.
    _bufferLength = r;

    // Return data from the cache.
    return(readFromCache(b,off,len));
  }
  
  private int readFromCache(byte[] b,int off,int len) {
    // Output the appropriate amount of data to byte array
    int r = _bufferLength - _bidx;
    if (r > len) { r = len; }
    System.arraycopy(_buffer,_bidx,b,off,r);
    _bidx += r;

    // Increment read-offset (if cache now empty as a result)
    if (_bidx == _bufferLength) { _offset += _bufferLength; }
    return(r);
  }

  private void seekInUnderlyingStream(long offset) throws IOException {
    if (offset != _offset) {
      // The underlying seek must land exactly on the target; otherwise the stream cannot be used.
      if (_is.seek(offset) != offset) { throw new IOException("Underlying stream cannot seek"); }
      _offset = offset;
    }
  }
    
  
  private int readFromUnderlyingStream(long offset,byte[] b,int off,int len) throws IOException {
    seekInUnderlyingStream(offset);
    return(_is.read(b,off,len));
  }
}
