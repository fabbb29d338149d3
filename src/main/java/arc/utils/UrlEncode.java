package arc.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL (form) encoding.
 */
public class UrlEncode {

    /**
     * Decodes %XX sequences as UTF-8 bytes and '+' as a space.
     */
    public static String decodeUTF8(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
