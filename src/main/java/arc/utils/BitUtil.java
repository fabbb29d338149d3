package arc.utils;

/**
 * Bit mask helpers.
 */
public class BitUtil {

    /**
     * True when every bit of the mask is set in the value.
     */
    public static boolean isSet(int v, int bit) {
        return (v & bit) == bit;
    }

    public static boolean isNotSet(int v, int bit) {
        return !isSet(v, bit);
    }
}
