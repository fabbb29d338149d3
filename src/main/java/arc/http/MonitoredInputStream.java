/*
 * Wraps an input stream and counts the bytes its reads return, so a caller can work out how much
 * of a declared length remains; end of stream and zero-byte reads add nothing to the total.
 */
package arc.http;

import java.io.IOException;
import java.io.InputStream;

public class MonitoredInputStream      extends InputStream {

    private InputStream _in   ;
    private long        _total;
    
    public MonitoredInputStream(InputStream in) {
        _in    = in;
        _total = 0 ;
    }

    public int  read(byte [] data, int off, int length)
    throws IOException {
        int r = _in.read(data, off, length);
        if (r > 0) _total += r;
        return r;
    }
    
    public int  read()
    throws IOException {
        int r = _in.read();
        if (r >= 0) _total += 1;
        return r;
    }
    
    public int  available()
    throws IOException {return _in.available();}
    
    public long totalRead() {return _total;}
}
