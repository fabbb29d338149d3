/*
 * Builds a response whose body comes from an OutputStreamGenerator. The constructors wrap strings
 * and LongInputStreams in generators and chain to the four-argument form, taking a checksum from
 * the source when it offers one. addControls derives the headers from the generator's length, type
 * and checksum and from the compression setting. writeBody streams the generator and then closes
 * it, and discard also closes it.
 */
package arc.http.response;

import arc.http.HttpCompression;
import arc.http.HttpOutputStream;
import arc.http.HttpResponse;
import arc.streams.LongInputStream;
import arc.streams.StringInputStream;
import arc.streams.generator.InputToOutputStreamGenerator;
import arc.streams.generator.OutputStreamGenerator;
import arc.utils.StringUtil;

/**
 * A response whose body is produced by a content generator
 */
public class HttpContentResponse extends HttpResponse {
    private OutputStreamGenerator _content;
    private String _type;
    private Long _checkSum;
    private HttpCompression _compression;

    public HttpContentResponse() {
        // With no content, the response sends Content-Length 0 and writes nothing.
        this(STATUS_OK, (OutputStreamGenerator) null, null);
    }

    public HttpContentResponse(String content, String type) {
        // The string form appends a charset, so "text/plain" becomes "text/plain;charset=UTF-8".
        this(new InputToOutputStreamGenerator(new StringInputStream(content)), type + ";charset=UTF-8");
    }

    public HttpContentResponse(OutputStreamGenerator content, String type) {
        this(STATUS_OK, content, type);
    }

    public HttpContentResponse(LongInputStream content, String type) {
        this(STATUS_OK, ((content == null) ? null : new InputToOutputStreamGenerator(content)), type);
    }

    public HttpContentResponse(Status status, LongInputStream content, String type) {
        // The checksum comes from the input stream itself, not from the generator that wraps it; a
        // null stream gives null because the exception is caught.
        this(status, ((content == null) ? null : new InputToOutputStreamGenerator(content)), type, checkSumFor(content));
    }

    public HttpContentResponse(Status status, OutputStreamGenerator content, String type) {
        this(status, content, type, checkSumFor(content));
    }

    public HttpContentResponse(Status status, OutputStreamGenerator content, String type, Long checkSum) {
        super(status);
        _content = content;
        _type = type;
        _checkSum = checkSum;
        _compression = null;
    }

    /**
     * Any failure in checkSum becomes null, and a null checksum leaves out the checksum header.
     */
    private static Long checkSumFor(LongInputStream is) {
        try {
            return is.checkSum();
        } catch (Throwable t) {
            return null;
        }
    }

    private static Long checkSumFor(OutputStreamGenerator c) {
        if (c == null) {
            return null;
        }
        try {
            return c.checkSum();
        } catch (Throwable t) {
            return null;
        }
    }

    public void setContent(OutputStreamGenerator content) {
        setContent(content, null);
    }

    /**
     * The type is taken from the generator, so content must be non-null here.
     */
    public void setContent(OutputStreamGenerator content, Long checkSum) {
        _content = content;
        _checkSum = checkSum;
        _type = content.type();
    }

    public void setContent(OutputStreamGenerator content, String mimeType, Long checkSum) {
        _content = content;
        _checkSum = checkSum;
        _type = mimeType;
    }

    public void setCompression(HttpCompression c) {
        _compression = c;
    }

    //-------------------------------------------------
    // HttpResponse Overrides
    //-------------------------------------------------

    public void discard() throws Throwable {
        if (_content != null) {
            _content.close();
        }
    }

    protected void addControls() {
        long clength;
        if (_content == null) {
            clength = 0;
        } else {
            // A negative length means the generator does not know its size in advance.
            clength = _content.length();
        }
        // Zero or a positive length gives Content-Length; any negative length switches to chunked
        // transfer.
        if (clength >= 0) {
            addControl("Content-Length", java.lang.Long.toString(clength));
        } else {
            addControl("Transfer-Encoding", "chunked");
        }
        // The type is skipped when it is empty or when a Content-Type control was already added,
        // so an earlier value wins.
        if ((!StringUtil.isEmptyOrNull(_type)) && (!haveControlKey("Content-Type"))) {
            addControl("Content-Type", _type);
        }
        if (_checkSum != null) {
            // For example, a checksum of 255 is sent as "FF".
            addControl("x-arc-content-csum", Long.toHexString(_checkSum).toUpperCase());
        }
        if (_compression != null) {
            // Compression values other than DEFLATE and GZIP add no Content-Encoding header.
            if (_compression.equals(HttpCompression.DEFLATE)) {
                addControl("Content-Encoding", "deflate");
            } else if (_compression.equals(HttpCompression.GZIP)) {
                addControl("Content-Encoding", "gzip");
            }
        }
    }

    protected void writeBody(HttpOutputStream out) throws Throwable {
        if (_content == null) {
            return;
        }
        // Chunked writing is chosen only when the length is exactly -1.
        boolean chunked = (_content.length() == -1);
        try {
            out.write(_content, chunked);
        } finally {
            // The generator is closed even when the write throws.
            _content.close();
        }
    }

    protected long bodySize() throws Throwable {
        if (_content == null) {
            return 0L;
        } else {
            // This can be negative when the length is unknown, which matches the chunked case in
            // addControls.
            return _content.length();
        }
    }
}
