package arc.http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date utilities for HTTP.
 */
public class HttpDate
{
    public static final String RFC_822 = "EEE, d MMM yyyy HH:mm:ss Z";
    
    /**
     * Parses a date in RFC 822 format, or failing that in one of two other
     * formats. Returns null if date could not be understood.
     * <pre>
     * &nbsp; "Thu, 23 Feb 2006 17:41:45 GMT"
     * &nbsp; "Sunday, 06-Nov-94 08:49:37 GMT"
     * &nbsp; "Sun Nov 6 08:49:37 1994"
     * </pre>
     */
    public static Date parse(String ds) {
        if (ds == null) {
            return null;
        }
        DateFormat df = new SimpleDateFormat(RFC_822, Locale.ENGLISH);
        try {
            return df.parse(ds);
        } catch (Throwable e) {}
        
        // try some oddballs
        df = new SimpleDateFormat("E, d-MMM-yy HH:mm:ss Z", Locale.ENGLISH);
        try {
            return df.parse(ds);
        } catch (Throwable e) {}
        
        df = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH);
        try {
            return df.parse(ds);
        } catch (Throwable e) {}
        return null;
    }
    
    /**
     * Formats a date in RFC 822 format in the GMT time zone.
     * Example:
     * <pre>
     *    1953-Jul-10 5:00am     &gt;  "Fri, 10 Jul 1953 05:00:00 +0000"
     * </pre>
     */
    public static String toString(Date d) {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        SimpleDateFormat df = new SimpleDateFormat(RFC_822, Locale.ENGLISH);
        df.setTimeZone(tz);
        return df.format(d);
    }

    /**
     * Compares two date which are in HTTP format. The time stamp is in 1 second
     * units which is precision of the HTTP date.
     *
     * @param a  the first date
     * @param b  the second date
     */
    public static long compare(Date a,Date b) {
        long sa = a.getTime() / 1000;
        long sb = b.getTime() / 1000;
        return (sa - sb);
    }
}
