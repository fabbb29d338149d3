/*
 * Writes through to another OutputStream and adds the same bytes to a CheckSum, so csum() covers
 * everything written so far.
 */
package arc.streams;

import arc.utils.CheckSum;

import java.io.IOException;
import java.io.OutputStream;

public class CsumOutputStream extends OutputStream {
  private OutputStream  _os;
  private CheckSum      _csum;
  
  
  
  public CsumOutputStream(OutputStream os) {
    _os      = os;
    _csum    = new CheckSum();
  }

  public CsumOutputStream(OutputStream os,CheckSum cs) {
    _os   = os;
    _csum = cs;
  }

  public long csum() { return(_csum.value()); }
  
  /**
   * The checksum is updated only after the write returns, so a write that throws is not counted.
   */
  public void write(int b) throws IOException {
    _os.write(b);
    _csum.update(b);
  }
  
  public void write(byte[] data,int off,int length) throws IOException {
    _os.write(data,off,length);
    _csum.update(data,off,length);
  }
  
  public void close() throws IOException { _os.close(); }
}
