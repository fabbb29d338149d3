package arc.lifecycle;

/**
 * Something whose execution can be suspended and later resumed.
 */
public interface CanBeSuspended {

    public boolean suspend(Object by) throws Throwable;

    public boolean resume(Object by);
}
