package arc.streams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps count of the file handles that streams hold open. Every open is matched by a close.
 */
public class StreamMonitor {

    private static final Map<File, Integer> _open = new HashMap<File, Integer>();

    public static synchronized void open(Object stream, File f) {
        Integer n = _open.get(f);
        _open.put(f, (n == null) ? 1 : n + 1);
    }

    public static synchronized void close(Object stream, File f) {
        Integer n = _open.get(f);
        if ((n == null) || (n <= 1)) {
            _open.remove(f);
        } else {
            _open.put(f, n - 1);
        }
    }
}
