/*
 * Passes reads through to another LongInputStream and feeds every byte actually returned into a
 * CheckSum, so csum() reflects only the data consumed so far. Position, length and the other
 * queries are delegated unchanged.
 */
package arc.streams;

import arc.utils.CheckSum;

import java.io.IOException;

public class CsumInputStream extends LongInputStream {
  private LongInputStream   _in;
  private boolean           _close;
  private CheckSum          _csum;
  
  
  
  public CsumInputStream(LongInputStream in) {
    _in    = in;
    _close = true;
    _csum  = new CheckSum();
  }
  
  /**
   * The given CheckSum is used as it is, so any state it already holds carries into csum().
   */
  public CsumInputStream(LongInputStream in,CheckSum cs) {
    _in    = in;
    _close = true;
    _csum  = cs;
  }
  
  public long csum() { return(_csum.value()); }
  
  /**
   * With false, close leaves the wrapped stream open.
   */
  public void setPropagateClose(boolean on) { _close = on; }
  
  public long position() throws IOException { return(_in.position()); }
  
  /**
   * Only the r bytes actually read are added; end of stream (-1) leaves the checksum unchanged.
   */
  public int read(byte[] data,int off,int length) throws IOException {
    int r = _in.read(data,off,length);
    if (r != -1) { _csum.update(data,off,r); }
    return(r);
  }
  
  public int read() throws IOException {
    int r = _in.read();
    if (r != -1) { _csum.update((byte)r); }
    return(r);
  }
  
  public int available() throws IOException { return(_in.available()); }
  public long remaining()           { return(_in.remaining()); }
  public long length()              { return(_in.length()); }
  
  public void close() throws IOException {
    if (_close) { _in.close(); }
  }
  
  public boolean isSourcedLocally() { return(_in.isSourcedLocally()); }
}
