package arc.http;

import arc.streams.NonCloseInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;

/**
 * A stream that understands the HTTP protocol. Unless closing is allowed,
 * {@link #stream} returns the source stream wrapped such that closing it
 * does not close the underlying stream itself.
 */
public class HttpInputStream extends HttpStream
{
    /**
     * Constructs a HTTP stream. Use this constructor when a message will
     * be read from the associated stream.
     *
     * @param in the stream to read HTTP messages from
     */
    public HttpInputStream(InputStream in) {
        in = new BufferedInputStream(in,512);
        _in = new NonCloseInputStream(in);
        _line = new StringBuffer();
        _eraseSection = true;
        _idx = 0;
        _token = new StringBuffer();
    }

    /**
     * Constructs a HTTP stream. Use this constructor when a message will
     * be read from the associated stream.
     *
     * @param in         the stream to read HTTP messages from
     * @param allowClose if <code>true</code> then the provided stream may
     *                   be closed
     */
    public HttpInputStream(InputStream in,boolean allowClose) {
        in = new BufferedInputStream(in,512);
        if (!allowClose) {
            in = new NonCloseInputStream(in);
        }
        _in = in;
        _line = new StringBuffer();
        _eraseSection = true;
        _idx = 0;
        _token = new StringBuffer();
    }

    /**
     * Returns the buffered input stream.
     */
    public InputStream stream() {
        return _in;
    }

    /**
     * Moves past any empty lines.
     *
     * @throws Throwable any IO error while reading
     */
    public void skipEmptyLines() throws Throwable {
        _line.setLength(0);
        int c;
        while (true) {
            c = _in.read();
            if (c != 13) {      // \r
                _line.append((char) c);
                _eraseSection = false;
                return;
            } 
            c = _in.read();
            if (c != 10) {      // \n
                break;
            }
        }
        _line.append('\r');
        _line.append((char) c);
        _eraseSection = false;
    }
    
    /**
     * Moves to the next line in the stream if possible to allow the content
     * of that line to be read. The moving is done until a line end is seen
     * or EOF occurs.
     *
     * @return <code>false</code> if EOF encountered or the line is empty
     */
    public boolean moveToNextLine() throws Throwable {
        // erase remainder of line
        if (_eraseSection) {
            _line.setLength(0);
        } else {
            _eraseSection = true;
        }
        _idx = 0;
        return moveToNextLine(_in,_line);
    }
    
    /**
     * Moves to the next line on the specified stream and line buffer. A \n
     * or a \r\n ends the line.
     *
     * @param line   buffer to place line into
     * @return <code>false</code> for end of stream or if the line is empty
     */
    public static boolean moveToNextLine(InputStream in,StringBuffer line) throws Throwable {
        return moveToNextLine(in,line,false);
    }
    
    /**
     * Moves to the next line on the specified stream and line buffer. A \n
     * or a \r\n ends the line.
     *
     * @param line     buffer to place line into
     * @param throwEOF If <code>true</code> then EOFException is thrown if
     *                 end of stream articulated
     * @return <code>false</code> for end of stream or if the line is empty
     */
    public static boolean moveToNextLine(InputStream in,
                                         StringBuffer line,
                                         boolean throwEOF) throws Throwable {
        boolean parsing = true;
        while (parsing) {
            int c = in.read();
            if (c == -1) {
                if (throwEOF) {
                    throw new EOFException();
                } else {
                    return false;
                }
            }
            switch (c) {
            case 10 :       // LF \n
                parsing = false;
                break;
            case 13 :       // CR \r
                c = in.read();
                if (c == 10) {  // LF
                    parsing = false;
                } else if (c != -1) {   // a lone CR is dropped
                    line.append((char) c);
                }
                break;
            default :
                line.append((char) c);
                break;
            }
        }
        if (line.length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return true if line just parsed was empty
     */
    public boolean emptyLine() {
        if (_line.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extracts the next token from the line.
     *
     * @return <code>null</code> if there are no more tokens in this line
     */
    public String next() throws Throwable {
        getNextToken(false);
        if (_token.length() == 0) {
            return null;
        }
        return _token.toString();
    }

    /**
     * Extracts the rest of the line into a string.
     *
     * @return the rest of the line, <code>null</code> if at end of line
     */
    public String remainder() throws Throwable {
        getNextToken(true);
        if (_token.length() == 0) {
            return null;
        }
        return _token.toString();
    }

    private void getNextToken(boolean line) {
        _token.setLength(0);
        if (_idx == _line.length()) {
            return;
        }
        boolean parsing = true;
        while (parsing) {
            if (_idx == _line.length()) {
                return;
            }
            char c = _line.charAt(_idx);
            switch (c) {
            case ' ' :
                _idx++;
                break;
            default :
                parsing = false;
                break;
            }
        }
        parsing = true;
        while (parsing) {
            if (_idx == _line.length()) {
                return;
            }
            char c = _line.charAt(_idx++);
            switch (c) {
            case '\r' :
                parsing = false;
                break;
            case ' ' :
                if (line) {
                    _token.append(c);
                } else {
                    parsing = false;
                }
                break;
            default :
                _token.append(c);
                break;
            }
        }
    }
    private InputStream _in;
    private StringBuffer _line;
    private boolean _eraseSection;
    private int _idx;
    private StringBuffer _token;
}
