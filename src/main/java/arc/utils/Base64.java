package arc.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (RFC 4648).
 */
public class Base64 {

    /**
     * @param breakLines
     *            if true, the text is broken into lines of 64 characters, as PEM wants.
     */
    public static String encodeBytes(byte[] bytes, boolean breakLines) {
        if (breakLines) {
            return java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encodes the UTF-8 bytes of the string.
     */
    public static String encodeString(String s) {
        return encodeBytes(s.getBytes(StandardCharsets.UTF_8), false);
    }
}
