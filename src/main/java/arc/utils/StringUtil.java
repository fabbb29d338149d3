package arc.utils;

/**
 * String helpers. Each accepts null arguments.
 */
public class StringUtil {

    public static boolean equals(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null) return b == null;
        return a.equalsIgnoreCase(b);
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasValue(String s) {
        return !isEmptyOrNull(s);
    }

    /**
     * The number of times the character appears in the string.
     */
    public static int count(String s, char c) {
        if (s == null) return 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) n++;
        }
        return n;
    }
}
