package arc.clock;

/**
 * A source of wall clock time. SystemClock stops the old clock and starts the new one when it is
 * replaced.
 */
public interface Clock {

    public long currentTimeMillis();

    public void start();

    public void stop();
}
