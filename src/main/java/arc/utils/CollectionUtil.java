package arc.utils;

import java.util.Collection;

/**
 * Collection helpers. A null collection counts as an empty one.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean contains(Collection<String> c, String s) {
        return c != null && c.contains(s);
    }
}
