package arc.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedHttpInputStream extends InputStream
{
    public ChunkedHttpInputStream(InputStream is)
    {
        _is = is;
        _remainInChunk = 0;
        _line = new StringBuffer();
        _eos = false;
    }
    
    @Override public int read() throws IOException
    {
        queueToChunk();
        if (_eos) {
            return -1;
        }
        int v = _is.read();
        if (v == -1) {
            return -1;
        }
        if (--_remainInChunk == 0) {
            queueToChunk();
        }
        return v;
    }

    @Override public int read(byte[] b,int off,int length) throws IOException
    {
        if (length == 0) {
            return 0;
        }
        queueToChunk();
        if (_eos) {
            return -1;
        }
        
        // loop while remaining stream to read and not at end
        int nr  = -1;
        int remain = length;

        while (remain > 0) {
            int toRead = remain;
            if (toRead > _remainInChunk) {
                toRead = (int) _remainInChunk;
            }
            int rr = _is.read(b, off, toRead);
            if (rr == -1) {
                throw new EOFException("Unexpected end of chunked stream");
            }
            if (rr > 0) {
                if (nr == -1) {
                    nr = rr;
                } else {
                    nr += rr;
                }
                off += rr;
                remain -= rr;
                _remainInChunk -= rr;
                
                // read the next chunk (if there is one)
                if (_remainInChunk == 0) {
                    queueToChunk();
                    if (_eos) {
                        return nr;
                    }
                }
            }
        }
        return nr;
    }
    
    private void queueToChunk() throws IOException
    {
        try {
            // do nothing at end of stream
            if (_eos) {
                return;
            }
            // still more left in chunk do nothing
            if (_remainInChunk != 0) {
                return;
            }
            
            // read next line (skipping over empty lines)
            String line;
            for (line = readLine(_is);line == null;line = readLine(_is)) {}
            
            // read the number of bytes to read (optionally followed by a comment)
            int idx = line.indexOf(' ');
            String size = (idx == -1) ? line : line.substring(0,idx);
    
            // convert to a number
            _remainInChunk = Long.parseLong(size,16);
            
            // a zero length chunk marks the end of stream
            if (_remainInChunk == 0) {
                _eos = true;
            }
        } catch (Throwable t) {
            throw new IOException("Failed with chunked input stream",t);
        }
    }

    /**
     * Moves to the next line, returning null for an empty line. Throws
     * an EOFException at end of stream.
     */
    private String readLine(InputStream in) throws Throwable
    {
        _line.setLength(0);
        HttpInputStream.moveToNextLine(in,_line,true);
        String line = _line.toString();
        if (line.length() == 0) {
            return null;
        } else {
            return line;
        }
    }
    
    private InputStream _is;
    private StringBuffer _line;
    private long     _remainInChunk;
    private boolean _eos;
}
