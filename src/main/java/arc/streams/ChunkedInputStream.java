package arc.streams;

import arc.io.DataIo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each chunk is a 4-byte length read with DataIo.readInt, followed by that many data bytes. A
 * length of -1 ends the stream, as does reaching maxOffset. A source that ends inside a chunk
 * gives an EOFException.
 */
public class ChunkedInputStream extends InputStream {
  private byte[]        _b = new byte[4];
  private InputStream   _is;
  private int           _remain;
  private long          _offset;
  private long          _maxOffset;
  
  
  
  public ChunkedInputStream(InputStream is) {
    this(is,Long.MAX_VALUE);
  }
  
  public ChunkedInputStream(InputStream is,long maxOffset) {
    _is        = is;
    _remain    = 0;
    _maxOffset = maxOffset;
  }
    
  public long offset() { return(_offset); }
  
  public int available()  throws IOException {
    if (_remain == -1) return(0);
    if (_remain == 0) {
      _remain = nextChunkLength();
      if (_remain == -1) { return(0); }
    }
    return(_remain);
  }
  
  public int read() throws IOException {
    if (_remain == -1) return(-1);
    if (_remain == 0) {
      _remain = nextChunkLength();
      if (_remain == -1) { return(-1); }
    }
    
    // Read one byte
    int b = _is.read();
    if (b == -1) { throw new EOFException("Stream ended inside a chunk (at offset=" + _offset + ")"); }
    _remain--;
    _offset++;
    return(b);
  }
  
  public int read(byte[] b,int off,int length) throws IOException {
    if (_remain == -1) return(-1);
    if (_remain == 0) {
      _remain = nextChunkLength();
      if (_remain == -1) { return(-1); }
    }
    
    // Read in the data (up to remaining amount)
    int chunk = length;
    if (chunk > _remain) { chunk = _remain; }
    int nr = _is.read(b,off,chunk);
    if (nr == -1) { throw new EOFException("Stream ended inside a chunk (at offset=" + _offset + ")"); }
    _remain -= nr;
    _offset += nr;
    return(nr);
  }
  
  private int nextChunkLength() throws IOException {
    if (_offset >= _maxOffset) { return(-1); }
    
    StreamUtil.readFully(_is,_b);
    int cl = DataIo.readInt(_b,0);
    // Only -1 is accepted as a negative length.
    if (cl < -1) { throw new IOException("Invalid chunk length found (at offset=" + _offset + "): " + cl); }
    // The offset counts the 4 header bytes as well as the data bytes.
    _offset += 4;
    return(cl);
  }
}
