/*
 * Serves reads from a window of a byte array without copying it. _bidx marks the start of the
 * window, _idx is the next absolute index and _len is the window size, so the positions callers
 * see are relative to _bidx.
 */
package arc.streams;

import java.io.IOException;

/**
 * A LongInputStream that wraps an in-memory array of bytes.
 * 
 */
public class LongByteInputStream extends LongInputStream {
  private int       _bidx;
  private int       _idx;
  private byte[]    _data;
  private int       _len;
  
  
  public LongByteInputStream(byte[] data) {
    _data = data;
    _idx  = 0;
    _bidx = 0;
    _len  = data.length;
  }
  
  public LongByteInputStream(byte[] data,int len) {
    _data = data;
    _idx  = 0;
    _bidx = 0;
    _len  = len;
  }
  
  public LongByteInputStream(byte[] data,int off,int len) {
    _data = data;
    _idx  = off;
    _bidx  = off;
    _len  = len;
  }
  
  public boolean canSeek() { return(true); }
  
  public long seek(long pos) throws IOException {
    // Valid targets run from 0 to _len-1, so seeking to the end position itself is refused.
    if ((pos < 0) || (pos >= _len)) {
      throw new IOException(
          "Attempt to seek past end of binary stream: seeking to pos " + pos
                + ", when maxmimum position is: " + (_len - 1));    
    }

    _idx = _bidx + (int)pos;
    return(pos);
  }
  
  /**
   * Bytes left in the window. Example: with off=10 and len=5, two reads leave _idx=12, giving
   * 5-12+10=3.
   */
  public int available() { return(_len - _idx + _bidx); }
  
  public int read() throws IOException {
    if (_idx == _bidx + _len) {
      return(-1);
    }
    int v = _data[_idx++];
    // Maps the signed byte to 0..255, as InputStream.read requires.
    if (v < 0) return(256 + v);
    return(v);
  }
  
  public int read(byte[] data,int off,int length) throws IOException {
    if (_idx == _bidx + _len) { 
      return(-1); 
    }
    
    // Output smaller of 'length' or the amount of data in buffer
    int remain = available();

    int rsize;
    if (length > remain) {
      rsize = remain;
    }
    else {
      rsize = length;
    }
    
    // Copy data and move read pointer
    System.arraycopy(_data,_idx,data,off,rsize);
    _idx += rsize;
    return(rsize);
  }
  
  public long skip(long n) throws IOException {
    long remaining = remaining();
    // Clamped so the pointer never passes the end of the window.
    if (n > remaining) { n = remaining; }
    _idx += n;
    return(n);
  }
  
  public long remaining() { return(available()); }
  
  /**
   * Window size, not the length of the array.
   */
  public long length()    { return(_len); }
}
