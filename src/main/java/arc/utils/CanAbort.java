package arc.utils;

/**
 * Something whose operation can be asked to stop.
 */
public interface CanAbort {

    public void abort() throws Throwable;
}
