package arc.utils;

/**
 * A value holder that can be changed, e.g. from inside an anonymous class.
 */
public class Mutable<T> {

    public Mutable() {
    }

    public void set(T value) {
        _value = value;
    }

    public T value() {
        return _value;
    }

    private T _value;
}
