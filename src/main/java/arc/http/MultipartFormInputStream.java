/*
 * Parses a multipart form body from a stream into named text variables and file attachments.
 * parseParts reads each part's header lines, takes the name from Content-Disposition and lets
 * processNextPart choose: parts without Content-Type become variables, kept in _vars and reported
 * to an optional listener, while parts with one become attachments, either spooled through seekTo
 * into a temporary file or, for the part numbered by the limit, left streaming over the rest of
 * the input, which ends parsing. Call parse first, then read variables and attachments, and
 * finally closeAllAttachments to release temporary files.
 */
package arc.http;

import arc.streams.LongFileInputStream;
import arc.streams.LongFileOutputStream;
import arc.streams.LongInputStream;
import arc.streams.NullInputStream;
import arc.streams.StringOutputStream;
import arc.utils.Application;
import arc.utils.FileUtil;
import arc.utils.KeyValuePair;
import arc.utils.ListUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultipartFormInputStream {
    
    public static class ExSyntax extends Exception {
        public ExSyntax(String error) {super("Multipart form error: " + error);}
    }
    public static class ExTooManyAttachments extends Exception {
        public ExTooManyAttachments() {
            super("Form attachments only support one (1) file attachment.");
        }
    }
    public static class ExUnexpectedEndOfForm extends Exception {
        public ExUnexpectedEndOfForm() {
            super("Incomplete form attachment.");
        }
    }

    public static final String CONTROL_CONTENT_DISPOSITION = "content-disposition";

    /**
     * Null until the first text part, so variables() returns null for a form without any.
     */
    private List<KeyValuePair>      _vars        = null                   ;
    private StringBuffer            _line        = new StringBuffer(128)  ;
    private List<LongInputStream>   _attachments = null                   ;
    
    /**
     * Counts only parts with Content-Type: with a limit of 1 the first file part is streamed
     * directly and parsing stops. Since the counter starts at 1, zero or a negative value never
     * matches and no part is streamed.
     */
    private int                     _maxNbParts  = Integer.MAX_VALUE      ;

    public MultipartFormInputStream(int maxNbParts) {
        _maxNbParts = maxNbParts;
    }
    
    /**
     * Delimiters in the body are the boundary prefixed by two dashes. The length handed on is two
     * less than contentLength, so the remaining figure given to a streamed part is reduced by two
     * as well.
     */
    public void parse(LongInputStream in, String boundary, long contentLength, FormVariableListener vl) throws Throwable {
        parseParts(in, "--" + boundary, contentLength-2, vl);
    }
    
    public Collection<KeyValuePair> variables  () {return _vars       ;}
    public int                      numberOfAttachments()   { return ListUtil.size(_attachments);}
    public LongInputStream          attachment ( int i)    { return _attachments.get(i) ;}
    public List<LongInputStream>    attachments()          { return _attachments;}

    /**
     * Closing the spooled attachments deletes their temporary files; the list is then dropped, so
     * a second call does nothing.
     */
    public void closeAllAttachments() throws Throwable {
        if (_attachments == null)
            return;
        for (LongInputStream is : _attachments)
            is.close();
        _attachments = null;
    }

    private void parseParts(InputStream is, String boundary, 
        long contentLength, FormVariableListener vl) throws Throwable {
        
        MonitoredInputStream in       = new MonitoredInputStream(is);

        // The opening delimiter line is consumed without checking its text; one leading empty line
        // is skipped first.
        String line = readLine(in);
        if (line == null)
            line = readLine(in);

        if (line == null)
            throw new ExUnexpectedEndOfForm();

        int partNb = 0;
        boolean parsing = true;
        while (parsing) {
            String  name = null;
            String  type = null;
            
            for (line = readLine(in); line != null; line = readLine(in)) {
                int idx = line.indexOf(':');
                if (idx == -1)
                    throw new ExSyntax(
                        "Missing key delimiter ':' in :" + line);

                String ctrl = line.substring(0, idx);
                
                // Skip a single space following the colon.
                if (idx+1 < line.length() && line.charAt(idx+1) == ' ') ++idx;
                
                // Example: for form-data; name="file1"; filename="a.txt", nidx moves past name="
                // and nidx2 finds the next quote, giving file1.
                if (ctrl.equalsIgnoreCase(CONTROL_CONTENT_DISPOSITION)) {
                    int nidx = line.indexOf("name=\"");
                    if (nidx == -1)
                        throw new ExSyntax(
                            CONTROL_CONTENT_DISPOSITION + " is missing " +
                                "name=\"name\":" + line);

                    nidx += 6;
                    int nidx2 = line.indexOf("\"", nidx);
                    if (nidx2 == -1)
                        throw new ExSyntax(
                            CONTROL_CONTENT_DISPOSITION + " name is missing " +
                                "closing quote:" + line);
                    name = line.substring(nidx, nidx2);
                }
                else if (ctrl.equalsIgnoreCase("Content-Type")) {
                    // Skips Content-Type and its colon (13 characters), then trims: Content-Type:
                    // text/plain gives text/plain.
                    int rlen = "Content-Type".length()+1;
                    type = line.substring(rlen).trim();
                }
            }

            // A part without a name, such as an empty header block, ends parsing.
            if (name == null)
                break;
            
            boolean lastPart = false;
            if (type == null)
                lastPart = false;
            else {
                ++partNb;
                if (_maxNbParts >= 0)
                    lastPart = partNb == _maxNbParts;
            }
            // Example: contentLength 1000 arrives here as 998; with 300 bytes read so far, remain
            // is 698.
            long remain = contentLength - in.totalRead();

            processNextPart(type, name, in, boundary, lastPart, remain, vl);

            // The streamed part owns the rest of the input, so nothing more may be read here.
            if (lastPart)
                break;

            // After a boundary, "--" ends the form; otherwise a line break follows.
            int ch = in.read();
            // Either way two bytes are consumed after the delimiter, which for a delimiter that
            // does not end the form are its CR LF.
            if (ch == -1)
                throw new ExSyntax("Unexpected end of stream");

            if (ch == '-') {
                ch = in.read();
                if (ch == '-')
                    break;
            }
            else
                ch = in.read();
        }
    }
    
    private void processNextPart
        (String type, String name, InputStream in, 
        String boundary, boolean lastPart, long length, 
        FormVariableListener vl)
    throws Throwable { 
        if (type == null)
            processNextVariablesPart(name, in, boundary, vl);
        else if (lastPart)
            processLastDataPart(type, in, boundary, length);
        else
            processNextDataPart(type, in, boundary, length);
    }
    
    /**
     * The value is the part's bytes up to the delimiter, without the line break that precedes it;
     * the same name may be added more than once.
     */
    private void processNextVariablesPart(
        String name, InputStream in, String boundary, FormVariableListener vl)
    throws Throwable {
        StringOutputStream out = new StringOutputStream(128);
        
        seekTo(in, out, boundary, true);
        if (_vars == null) _vars = new ArrayList<KeyValuePair>(8);
        String value = out.value();
        _vars.add(new KeyValuePair(name, value));
        if (vl != null)
            vl.encounteredVariable(this, name, value);
    }
    
    /**
     * Every data part adds exactly one attachment, so attachment indexes follow the order of data
     * parts; a part holding nothing but line breaks becomes an empty stream instead of a file.
     */
    private void processNextDataPart(
        String type, InputStream in, String boundary, long length)
    throws Throwable {
        
        File file = File.createTempFile("mpf", ".tmp", Application.tmpDirectory());
        try {
            OutputStream out = new BufferedOutputStream(new LongFileOutputStream(file), 1024);
            boolean      haveContent;
            
            try {
                haveContent = seekTo(in, out, boundary, false);
            }
            finally {
                out.close();
            }
            
            if (!haveContent) {
                FileUtil.delete(file);
                file = null;
            }
        }
        catch(Throwable t) {
            FileUtil.delete(file);
            throw t;
        }
        if (file == null)
            addAttachment(new NullInputStream(0));
        else {
            LongFileInputStream ain = new LongFileInputStream(file);
            // The temporary file is deleted when the consumer or closeAllAttachments closes this
            // stream.
            ain.setDeleteOnClose(true);
            ain.setType(type);
            addAttachment(ain)   ;
        }
    }
    
    private void processLastDataPart(
        String type, InputStream in, String boundary, long length)
    throws Throwable {
        // No temporary file is made; FormPartStream gets the live input together with the
        // delimiter and the remaining length.
        FormPartStream lfp = new FormPartStream(in, boundary, length);
        lfp.setType(type);
        addAttachment(lfp);
    }

    private void addAttachment(LongInputStream ain)
    {_attachments = ListUtil.addTo(_attachments, ain);}  


   /**
    * An empty line comes back as null, which is how callers detect the blank line ending a header
    * block.
    */
   private String readLine(InputStream in)
    throws Throwable {
        _line.setLength(0);
        HttpInputStream.moveToNextLine(in, _line);
        String line = _line.toString();
        if (line.length() == 0)
            return null;
        return line;
    }

    /**
     * Copies bytes from in to out one at a time until the delimiter has been read. Bytes matching
     * the delimiter wait in tmp and are written only if the match breaks; a CR, LF or CR LF waits
     * in cidx until more content follows, so the line break right before the delimiter is dropped.
     * Returns whether any byte other than CR or LF was copied. Example: abc CR LF --X with
     * delimiter --X writes abc and returns true.
     */
    public static boolean seekTo
       (InputStream in, OutputStream out, String boundary, boolean filterReturns)
    throws Throwable {
        byte[] bound = boundary.getBytes("US-ASCII");
        byte[] tmp = new byte[bound.length];
        int bidx = 0;
        // cidx counts the held-back line-break bytes: 0 none, 1 a CR, 2 a CR LF.
        byte[] CRLF = new byte[] { 13, 10 };
        int  cidx = 0;

        boolean foundContent = false;
        boolean foundBoundary = false;

        while (!foundBoundary) {
            if (in.read(tmp, bidx, 1) == -1)
                throw new ExSyntax("Unexpected end of stream");

            // A line break is never matched against the delimiter, so any partial match is written
            // out first.
            if (tmp[bidx] == CRLF[0] || tmp[bidx] == CRLF[1]) {
                if (bidx > 0) {
                    if (cidx > 0) {
                        out.write(CRLF, 0, cidx);
                        cidx = 0;
                    }
                    out.write(tmp, 0, bidx);
                    foundContent = true;
                }

                if (tmp[bidx] == CRLF[0]) {
                    if (cidx > 0)
                        out.write(CRLF, 0, cidx);
                    cidx = 1;
                }
                else if (cidx == 1)
                    cidx = 2;
                else if (cidx == 0)
                    out.write(tmp, bidx, 1);
                else {
                    // A held CR LF followed by another LF: the pair and the new LF are written,
                    // and nothing stays held.
                    out.write(CRLF, 0, cidx);
                    out.write(tmp, bidx, 1);
                    cidx = 0;
                }
                bidx = 0;
            }
            else if (tmp[bidx] == bound[bidx]) {
                ++bidx;
                if (bidx == bound.length)
                    foundBoundary = true;
            }
            else {
                // A mismatch flushes held line breaks and the partial match, including the current
                // byte.
                if (cidx > 0) {
                    out.write(CRLF, 0, cidx);
                    cidx = 0;
                }
                foundContent = true;
                out.write(tmp, 0, bidx+1);
                bidx = 0;
            }
        }
        return foundContent;
    }

    public void setMaxNbParts(int maxNbParts) { _maxNbParts = maxNbParts; }
}
