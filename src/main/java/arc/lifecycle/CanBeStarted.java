package arc.lifecycle;

/**
 * Something that can be started.
 */
public interface CanBeStarted {

    public void start();
}
