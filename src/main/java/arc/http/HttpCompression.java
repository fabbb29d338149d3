package arc.http;

import java.util.List;

public enum HttpCompression
{
    NONE,
    GZIP,
    DEFLATE;

    /**
     * Given a list (highest to lowest preference of compression methods) picks
     * the most preferred method we can use.
     *
     * @return the preferred compression (null = no compression)
     */
    public static HttpCompression preferred(List<HttpCompression> cs)
    {
        if ((cs == null) || cs.isEmpty()) {
            return null;
        }
        if (cs.contains(GZIP)) {
            return GZIP;
        }
        if (cs.contains(DEFLATE)) {
            return DEFLATE;
        }
        return null;
    }
}
