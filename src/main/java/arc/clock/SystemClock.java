/*
 * Static time utilities. Wall-clock time comes from a replaceable Clock held in a shared static
 * field, while relative and elapsed times come from System.nanoTime and ignore that clock.
 * setClock swaps the clock, stopping the old one before starting the new one. Helpers convert
 * millisecond and nanosecond counts to seconds or milliseconds.
 */
package arc.clock;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;

public class SystemClock {
    private static Clock _clock = new HostComputerClock();
    private static RuntimeMXBean _rt = ManagementFactory.getRuntimeMXBean();
   
    public static void setClock(Clock c) {
        // A null argument falls back to a fresh HostComputerClock, so this method never stores
        // null in _clock.
        if (c == null) c = new HostComputerClock();
        if (_clock != null) _clock.stop();
        _clock = c;
        if (_clock != null) _clock.start();
    }

    public static Date currentDateAndTime() {
        return new Date(currentTimeMillis());
    }
    
    public static long currentTimeMillis() {
        return _clock.currentTimeMillis();
    }
     
    public static long relativeTimeMillis() {
        // These are monotonic milliseconds with an arbitrary origin, so only differences between
        // two readings are meaningful.
        return System.nanoTime() / 1000000L;
    }
    
    public static boolean timeHasElapsedSinceMillis(long initialRelativeTime, long deltaTime) {
        if (SystemClock.relativeTimeMillis() - initialRelativeTime >= deltaTime) return true;
        return false;
    }
            
    public static long nanoTime() {
        return System.nanoTime();
    }
    
    public static long upTimeMillis() {
        return _rt.getUptime();
    }
    
    public static long deltaTimeMillis(long initialRelativeTime) {
        return relativeTimeMillis() - initialRelativeTime;
    }
        
    public static double milliTimeAsSecs(long millisecs) {
        return millisecs / 1000d;
    }
    
    public static double milliTimeAsSecs(double millisecs) {
        return millisecs / 1000d;
    } 
    
    public static double nanoTimeAsSecs(long nanoTime) {
        return nanoTime / 1000000000d;
    }
    
    public static double nanoTimeAsMilliSecs(long nanoTime) {
        return nanoTime / 1000000d;
    }

    /**
     * Timing uses the replaceable wall clock, not the monotonic one, so a swapped or adjusted
     * clock changes the result. An exception from execute propagates and no duration is returned.
     */
    public static long timeInMilliSecs(TimedOperation to) throws Throwable {
        long t1 = SystemClock.currentTimeMillis();
        to.execute();
        return SystemClock.currentTimeMillis() - t1;
    }
}
