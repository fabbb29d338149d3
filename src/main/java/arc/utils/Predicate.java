package arc.utils;

/**
 * A test on a value.
 */
public interface Predicate<T> {

    public boolean eval(T value) throws Throwable;
}
