package arc.clock;

/**
 * An operation whose execution time is measured.
 */
public interface TimedOperation {

    public void execute() throws Throwable;
}
