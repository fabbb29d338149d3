package arc.utils;

/**
 * Sizes in bytes as text.
 */
public class DataSize {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

    /**
     * A size in the largest binary unit it reaches, with two decimals: 1536 gives "1.50 KB".
     */
    public static String bytesToString(long bytes) {
        if (bytes < 1024 && bytes > -1024) return bytes + " B";
        double v = bytes;
        int u = 0;
        while ((v >= 1024 || v <= -1024) && u < UNITS.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format("%.2f %s", v, UNITS[u]);
    }
}
