/*
 * Writes an HTTP/1.1 response to an HttpOutputStream. write() registers caching, Server, Date,
 * Last-Modified and ETag headers as controls through the inherited addControl, lets the subclass
 * add its own through addControls, then emits the status line, every control, the cookies and the
 * body supplied by writeBody. Status pairs a code with reason text, and constants cover the common
 * codes. The Server identity is static and so shared by every response, while caching, validator
 * and status settings belong to each instance and only take effect when write runs.
 */
package arc.http;

import arc.clock.SystemClock;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class HttpResponse extends HttpMessage {
    
    /**
     * Passed to the HttpMessage constructor for each new response; the field is not final, so
     * reassigning it affects responses built afterwards, while writeStatus always prints the
     * literal HTTP/1.1.
     */
    public static HttpMessage.Version VERSION = new HttpMessage.Version(1,1);
    
    /**
     * Pairs a numeric code with reason text; the text may be null, as setStatusCode produces, in
     * which case the status line shows unknown but toString shows null, e.g. 418: null.
     */
    public static class Status {
        private int    _code;
        private String _info;
        
        public Status(int code, String info) {
            _code = code;
            _info = info;
        }
        
        
        /**
         * STATUS_NOT_FOUND, for example, gives "404: Not found"; HttpResponse.toString returns
         * this text.
         */
        @Override
        public String toString() {return code() + ": " + info();}
        
        public int code() {return _code;}
        public String info() {return _info;}
    }

    // 1xx
    public static final Status STATUS_CONTINUE                        = new Status(100, "Continue"             );
    public static final Status STATUS_SWITCHING                       = new Status(101, "Switching protocols"  );

    // 2xx
    public static final Status STATUS_OK                              = new Status(200, "OK"                   );
    public static final Status STATUS_CREATED                         = new Status(201, "Created"              );
    public static final Status STATUS_ACCEPTED                        = new Status(202, "Accepted"             );
    public static final Status STATUS_NON_AUTHORATATIVE_INFORMATION   = new Status(203, "Non-authoratative information");
    public static final Status STATUS_NO_CONTENT                      = new Status(204, "No content"           );
    public static final Status STATUS_RESET_CONTENT                   = new Status(205, "Reset content"        );
    public static final Status STATUS_PARTIAL_CONTENT                 = new Status(206, "Partial content"      );
    
    // 3xx
    public static final Status STATUS_MULTIPLE_CHOICES                = new Status(300, "Multiple choices"     );
    public static final Status STATUS_MOVED_PERMANENTLY               = new Status(301, "Moved permanently"    );
    /**
     * The reason text is written verbatim into the status line, e.g. HTTP/1.1 302 Object moved.
     */
    public static final Status STATUS_FOUND                           = new Status(302, "Object moved"         );
    public static final Status STATUS_SEE_OTHER                       = new Status(303, "See other"            );
    public static final Status STATUS_NOT_MODIFIED                    = new Status(304, "Not modified"         );
    public static final Status STATUS_USE_PROXY                       = new Status(305, "Use proxy"            );
    public static final Status STATUS_TEMPORARY_REDIRECT              = new Status(307, "Temporary redirect"   );
    
    // 4xx
    public static final Status STATUS_BAD_REQUEST                     = new Status(400, "Bad request"          );
    public static final Status STATUS_AUTHORIZATION_REQUIRED          = new Status(401, "Authorization Required");
    public static final Status STATUS_PAYMENT_REQUIRED                = new Status(402, "Payment required"     );
    public static final Status STATUS_FORBIDDEN                       = new Status(403, "Forbidden"            );
    public static final Status STATUS_NOT_FOUND                       = new Status(404, "Not found"            );
    public static final Status STATUS_METHOD_NOT_ALLOWED              = new Status(405, "Method not allowed"   );
    public static final Status STATUS_NOT_ACCEPTABLE                  = new Status(406, "Not acceptable"       );
    public static final Status STATUS_PROXY_AUTHENTICATION_REQUIRED   = new Status(407, "Proxy authentication required");
    public static final Status STATUS_REQUEST_TIME_OUT                = new Status(408, "Request timed out"    );
    public static final Status STATUS_CONFLICT                        = new Status(409, "Conflict"             );
    public static final Status STATUS_GONE                            = new Status(410, "Gone"                 );
    public static final Status STATUS_LENGTH_REQUIRED                 = new Status(411, "Length required"      );
    public static final Status STATUS_PRECONDITION_FAILED             = new Status(412, "Precondition failed"  );
    public static final Status STATUS_REQUEST_ENTITY_TOO_LARGE        = new Status(413, "Request entity too large");
    public static final Status STATUS_REQUEST_URI_TOO_LARGE           = new Status(414, "Request uri too large");
    public static final Status STATUS_UNSUPPORTED_MEDIA_TYPE          = new Status(415, "Unsupported media type"  );
    public static final Status STATUS_REQUEST_RANGE_NOT_SATISFIABLE   = new Status(416, "Request range not satisfiable");
    public static final Status STATUS_EXPECTATION_FAILED              = new Status(417, "Expectation failed"      );

    // 5xx
    public static final Status STATUS_INTERNAL_SERVER_ERROR           = new Status(500, "Internal server error"   );
    public static final Status STATUS_NOT_IMPLEMENTED                 = new Status(501, "Not implemented"         );
    public static final Status STATUS_BAD_GATEWAY                     = new Status(502, "Bad gateway"             );
    public static final Status STATUS_SERVICE_UNAVAILABLE             = new Status(503, "Service unavailable"     );
    public static final Status STATUS_GATEWAY_TIME_OUT                = new Status(504, "Gateway time-out"        );
    public static final Status STATUS_HTTP_VERSION_NOT_SUPPORTED      = new Status(505, "Version not supported"   );

    //Extensions
    public static final Status STATUS_MULTI_STATUS    = new Status(207, "Multi-Status"                            );
    public static final Status STATUS_LOCKED          = new Status(423, "Locked"                                  );
    
    
    
    /**
     * CACHE_CTRL_PRIVATE is the default Cache-Control value of every cacheable response; either
     * constant can be passed to setCacheControl.
     */
    public static final String CACHE_CTRL_PRIVATE     = "private"                                       ;
    public static final String CACHE_CTRL_NO_CACHE    = "no-cache"                                      ;
    
    /**
     * Static, so setServerIdentity changes the Server header of every response written afterwards;
     * while null, no Server header is added.
     */
    private static String       _controlServer = null        ;
    
    private Status              _status                       ;
    private boolean             _cacheable     = true         ;
    private String              _cacheControl  = CACHE_CTRL_PRIVATE  ;
    private Date                _lastModified                 ;
    private String              _etag                         ;

    /**
     * The status must not be null, since write and toString call its methods; setStatus ignores
     * null, but this constructor stores it as given.
     */
    public HttpResponse(Status status) {
        super(VERSION);
        _status         = status;
        _lastModified   = null;
        _etag           = null;
    }
    
    /**
     * Joins name and version with a slash, e.g. ("srv", "2") gives the header Server: srv/2.
     */
    public static void setServerIdentity(String name, String version) {
        _controlServer = name + "/" + version;
    }

    @Override
    public String toString() {return status().toString();}

    /**
     * Discards the reason text, so setStatusCode(418) yields the status line HTTP/1.1 418 unknown.
     */
    public void setStatusCode(int code) {_status = new Status(code, null);}

    //max-age=seconds, where seconds is the number of seconds it is current.
    public void setCacheControl(String ctrl) {_cacheControl = ctrl;}

    public void setCacheable(boolean cacheable) {_cacheable = cacheable;}
    
    public Status status() {return _status;}
    
    public void setLastModified(Date date) {_lastModified = date;}
    
    public String etag() {return _etag;}
    public void setEtag(String etag) {_etag = etag;}
    
    /**
     * Everything that adds a control runs before writeStatus, because writeHeader only prints the
     * controls present at that moment; a control added from writeBody would never be sent.
     */
    public void write(HttpOutputStream out)
    throws Throwable {
        // Read once here, so the Date header reflects the moment of writing, not of construction.
        Date now = SystemClock.currentDateAndTime();
        
        if (_cacheable) {
            addControl("Cache-Control", _cacheControl);
        } else {
            addControl("Pragma", "no-cache");
            addControl("Cache-Control", 
                "no-store, no-cache, must-revalidate, max-age=0");
            addControl("Expires", "0");
        }
        if (_controlServer != null) addControl("Server", _controlServer);
        addControl("Date", HttpDate.toString(now));
        if (_lastModified != null)
            addControl("Last-Modified", HttpDate.toString(_lastModified));
        
        String etag = etag();
        if (etag != null) addControl("ETag", etag);

        // The subclass adds its own controls after the standard ones, so those are already present
        // when it runs.
        addControls();

        // Status line, headers, cookies, then the writeLine(null) that ends the header block, then
        // the body: HTTP requires this order.
        writeStatus (out);
        writeHeader (out);

        // A missing cookie set or cookie list simply produces no Set-Cookie lines.
        HttpCookieSet cs = cookie();
        if (cs != null) {
            List<HttpCookie> cookies = cs.cookies();
            if (cookies != null) {
                // One Set-Cookie line per cookie (addControl would join them with ",").
                for (HttpCookie c : cookies)
                    out.writeLine("Set-Cookie: " + c.toString());
            }
        }
        out.writeLine(null);
 
        writeBody   (out);
        // Flushes so the complete response leaves any buffer in the stream; the stream itself is
        // not closed here.
        out.flush       ();        
    }

    /**
     * Hooks for subclasses: addControls runs before anything is written and is the only place to
     * add headers; writeBody runs after the header block and writes the entity.
     */
    protected abstract void addControls()                        ;
    protected abstract void writeBody  (HttpOutputStream out)
    throws Throwable;

    private void    writeStatus(HttpOutputStream out)
    throws Throwable {
        // Example: STATUS_NOT_FOUND gives HTTP/1.1 404 Not found.
        String line = "HTTP/1.1 " + _status.code() + " ";

        if (_status.info() == null) line += "unknown";
        else                        line += _status.info();
        out.writeLine(line);
    }

    private void    writeHeader(HttpOutputStream out)
    throws Throwable {
        // Prints one Name: value line per control key, in the order the inherited key collection
        // yields them.
        Iterator<?>    it    = controlKeys().iterator();

        while (it.hasNext()) {
            String ctrl        = (String) it.next        ();
            String headerField = ctrl + ": " + controlValue(ctrl)    ;

            out.writeLine(headerField);
        }
    }
    
    /**
     * A null status is ignored and the previous one kept.
     */
    public void     setStatus        (Status status)  {
        if (status == null) return;
        _status = status ;
    }
}
