package arc.lifecycle;

/**
 * Something that can be aborted. The State tells the caller what the request did.
 */
public interface CanBeAborted {

    public static enum State {
        ABORTED, NOT_SUPPORTED, NOT_ABORTED
    }

    /**
     * by names who asked for the abort, and may be null.
     */
    public State abort(Object by) throws Throwable;
}
