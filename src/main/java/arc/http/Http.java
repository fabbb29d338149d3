/*
 * Shared HTTP constants and helpers. Protocol ids map to and from their scheme names, an error
 * type carries a status plus a message, and basic-authorization credentials are built as Base64 of
 * user:password.
 */
package arc.http;

import arc.utils.Base64;

/**
 * HTTP Utilities
 */
public class Http {

    public static final int PROTO_HTTP              = 1;
    public static final int PROTO_HTTPS             = 2;
    
    public static final String SYMBOL_HTTP          = "http";
    public static final String SYMBOL_HTTPS          = "https";

    public static final int DEFAULT_HTTP_PORT       = 80;
    public static final int DEFAULT_HTTPS_PORT      = 443;

    /**
     * HTTP status 407: Proxy authentication required.
     */
    public static class ExProxyAuthenticationRequired extends Http.ExError {
        public ExProxyAuthenticationRequired(String msg) {
            // Status is fixed at 407 and no extra info is given, so the Throwable message is just
            // the status line text.
            super(407,msg,null);
        }
    }
    
    /**
     * An HTTP exception that has a status and message.
     */
    public static class ExError extends Throwable {
   
        public ExError(int status,String msg,String info) {
            // The Throwable message includes the status and optional info, while message() returns
            // only the bare msg.
            super(message(status,msg,info));
            _status    = status;
            _message   = msg;
        }

        private static String message(int status,String msg,String info) {
            // Example: status 404, msg "Not found", info "x" gives "HTTP error (404): Not found",
            // then a newline and "x".
            String m = "HTTP error (" + status + "): " + msg;
            if (info == null) {
                return m;
            } else {
                return m + "\n" + info;
            }
        }

        /**
         * The underlying HTTP status value.
         */
        public int status() {
            return _status;
        }
        
        /**
         * Message associated with error.
         */
        public String message() {
            return _message;
        }

        private int     _status;
        private String  _message;
    }
    
    /**
     * Given a protocol converts it to a string.
     */
    public static String protocolString(int proto) throws Throwable {
        switch (proto) {
        case PROTO_HTTP :
            return SYMBOL_HTTP;
        case PROTO_HTTPS :
            return SYMBOL_HTTPS;
        default:
            throw new Exception("Invalid protocol (id) " + proto);
        }
    }

    public static int protocol(String url) throws Throwable {
        // Lowercasing makes the scheme test case-insensitive; the error message shows the
        // lowercased url.
        url = url.toLowerCase();
        // START_HTTP includes the colon, so "https:..." does not match it and falls through to the
        // HTTPS test.
        if (url.startsWith(START_HTTP)) {
            return PROTO_HTTP;
        } else if (url.startsWith(START_HTTPS)) {
            return PROTO_HTTPS;
        } else {
            throw new Exception("Invalid protocol in: " + url);
        }
    }
    
    /**
     * Creates a string needed for basic authorization. If a domain is
     * specified the user becomes <code>user@domain</code>.
     */
    public static String authorization(String domain,String user,String password) {
        if (domain != null) {
            // Example: domain "corp", user "u1", password "pw" gives "u1@corp:pw", which is then
            // Base64-encoded.
            user = user + "@" + domain;
        }
        return Base64.encodeString(user + ":" + password);
    }

    private static final String START_HTTP      = SYMBOL_HTTP + ":";
    private static final String START_HTTPS     = SYMBOL_HTTPS + ":";
}
