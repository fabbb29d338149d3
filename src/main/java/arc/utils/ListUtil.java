package arc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers. A null list counts as an empty one.
 */
public class ListUtil {

    @SafeVarargs
    public static <T> List<T> list(T... items) {
        List<T> l = new ArrayList<T>(items.length);
        for (T t : items) {
            l.add(t);
        }
        return l;
    }

    public static boolean isEmpty(List<?> l) {
        return l == null || l.isEmpty();
    }

    public static int size(List<?> l) {
        return l == null ? 0 : l.size();
    }

    /**
     * Adds the item to the list, creating the list if it is null.
     */
    public static <T> List<T> addTo(List<T> l, T item) {
        if (l == null) l = new ArrayList<T>();
        l.add(item);
        return l;
    }

    public static <T> void remove(List<T> l, T item) {
        if (l != null) l.remove(item);
    }

    /**
     * A new list holding the items of both lists, or null if both are empty.
     */
    public static <T> List<T> add(List<T> a, List<T> b) {
        if (isEmpty(a) && isEmpty(b)) return null;
        List<T> l = new ArrayList<T>(size(a) + size(b));
        if (a != null) l.addAll(a);
        if (b != null) l.addAll(b);
        return l;
    }
}
