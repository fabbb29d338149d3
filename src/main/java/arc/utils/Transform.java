package arc.utils;

import arc.exception.WrappedException;

import java.util.ArrayList;
import java.util.List;

/**
 * List transformations.
 */
public class Transform {

    /**
     * A new list of the elements that pass p, in order. A failure of p is thrown as a
     * WrappedException.
     */
    public static <T> List<T> filter(List<T> l, Predicate<? super T> p) {
        List<T> r = new ArrayList<T>();
        if (l == null) {
            return r;
        }
        try {
            for (T t : l) {
                if (p.eval(t)) {
                    r.add(t);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new WrappedException(t);
        }
        return r;
    }
}
