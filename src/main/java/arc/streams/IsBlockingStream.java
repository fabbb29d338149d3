package arc.streams;

/**
 * A stream whose reads may block; it tells whether data is waiting to be read.
 */
public interface IsBlockingStream {

    public boolean hasDataAvailable();
}
