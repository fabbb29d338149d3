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

    /**
     * Bytes in a size written as a number and an optional unit of the same binary units:
     * "100B" or "100" gives 100, "2KB" gives 2048, "1.5 MB" gives 1572864.
     */
    public static long stringToBytes(String s) {
        String t = s.trim().toUpperCase();
        for (int u = UNITS.length - 1; u >= 0; u--) {
            if (t.endsWith(UNITS[u])) {
                double v = Double.parseDouble(t.substring(0, t.length() - UNITS[u].length()).trim());
                return (long) (v * Math.pow(1024, u));
            }
        }
        return Long.parseLong(t);
    }
}
