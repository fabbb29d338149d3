package arc.clock;

/**
 * The clock of the computer this runs on.
 */
public class HostComputerClock implements Clock {

    public HostComputerClock() {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public void start() {
    }

    public void stop() {
    }
}
