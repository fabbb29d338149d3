package arc.protocols;

/**
 * The protocol handlers configured for URL protocols beyond the standard ones. None are
 * configured in this library: file, http and https URLs are served by URLUtil itself, so there is
 * never a handler and no extra protocol exists.
 */
public class ProtocolConfig {

    public static ProtocolHandler handlerFor(String url) {
        return null;
    }

    public static boolean exists(String proto) {
        return false;
    }
}
