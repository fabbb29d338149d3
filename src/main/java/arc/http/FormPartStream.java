package arc.http;

import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * If <code>N</code> is the length passed to the constructor and <code>B</code>
 * the length of the boundary, this stream returns <code>N-B-4</code> bytes
 * of the part's content.
 * <P>
 * At the end of the stream (when {@link #remaining} is <code>0</code>) the
 * underlying stream is automatically moved past the next boundary.
 */
public class FormPartStream extends LongInputStream {
    
    public FormPartStream(InputStream in,String boundary,long length) {
        _in         = in;
        _boundary   = boundary;
        _read       = 0;
        _length     = length - boundary.length() - 4;
    }

    @Override
    public long remaining() {
        return _length - _read;
    }
    
    @Override
    public long length() {
        return _length;
    }
    
    @Override
    public int read(byte[] data,int off,int length) throws IOException {
        if (_read >= _length) {
            return -1;
        }
        if (length > (_length - _read)) {
            length = (int) (_length - _read);       
        }
        int r = _in.read(data,off,length);
        
        if (r > 0) {
            _read += r;
            checkIfAtEnd();
        }
        return r;
    }
    
    @Override
    public int read() throws IOException {
        if (_read >= _length) {
            return -1;
        }
        int r = _in.read();

        if (r != -1) {
            _read++;
            checkIfAtEnd();
        }
        return r;
    }
    
    @Override
    public int available() throws IOException {
        long remain = _length - _read;
        if (remain > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) remain;
    }
    
    private void checkIfAtEnd() throws IOException {
        if (_read < _length) {
            return;
        }
        try {
            MultipartFormInputStream.seekTo(_in,new NullOutputStream(),_boundary,false);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }

    private InputStream _in;
    private String      _boundary;
    private long        _read;
    private long        _length;
}
