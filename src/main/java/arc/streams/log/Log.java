package arc.streams.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats log records.
 */
public class Log {

    private static final String[] LEVELS = { "NONE", "ERROR", "WARNING", "INFO" };

    /**
     * One line: [time] LEVEL category: message. level is 1 (error), 2 (warning) or 3 (info);
     * the time is included when withTime is set.
     */
    public static String createMessage(int level, String category, String msg, boolean withTime) {
        StringBuilder sb = new StringBuilder();
        if (withTime) {
            sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append("] ");
        }
        sb.append((level >= 0 && level < LEVELS.length) ? LEVELS[level] : String.valueOf(level));
        sb.append(' ').append(category).append(": ").append(msg);
        return sb.toString();
    }
}
