package arc.clock;

/**
 * A fixed interval that a thread can wait out, for example between passes of a background loop.
 */
public class WaitTime {

    public WaitTime(long ms) {
        _ms = ms;
    }

    /**
     * Sleeps for the interval. An interrupt ends the wait early and is otherwise ignored.
     */
    public void waitForTime() {
        try {
            java.lang.Thread.sleep(_ms);
        } catch (InterruptedException e) {
        }
    }

    private long _ms;
}
