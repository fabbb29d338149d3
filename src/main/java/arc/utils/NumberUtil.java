package arc.utils;

/**
 * Number helpers.
 */
public class NumberUtil {

    /**
     * True when the text is a whole number that fits in a long (so Long.parseLong accepts it).
     */
    public static boolean isInteger(String s) {
        if (s == null) return false;
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
