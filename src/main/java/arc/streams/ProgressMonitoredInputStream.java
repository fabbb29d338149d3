package arc.streams;

import arc.exception.AbortedException;
import arc.utils.ProgressMonitor;

import java.io.IOException;

/**
 * Input stream wrapper which can keep track of progress as data is read. An optional ProgressMonitor can be provided which will
 * be called each time progress is made. If the monitor is provided on construction and automatic marking is requested then the
 * begin and end calls of the monitor will be handled automatically. Otherwise the consumer will have to call
 * ProgressMonitor.begin and ProgressMonitor.end manually.
 * 
 */
public class ProgressMonitoredInputStream extends LongInputStream {

    private static final int AUTO_NONE = 0;
    private static final int AUTO_START = 1;
    private static final int AUTO_END = 2;

    /**
     * Construct a progress monitored input stream attached to the specified progress monitor. The wrapped stream forwards read
     * operations to the underlying stream, calling the optional progress monitor at appropriate intervals. The autoMark flag
     * indicates whether the stream or caller is responsible for calling the begin and end methods of the progress monitor. The
     * total given to the progress monitor is the length of the underlying stream.
     * 
     * @param pm
     *            Progress monitor object which will get updates as data is read. If the value is null then no monitoring is
     *            performed.
     * @param in
     *            The underlying input stream.
     * @param autoMark
     *            Should the stream call the begin method of the progress monitor on the first read.
     */
    public ProgressMonitoredInputStream(ProgressMonitor pm, LongInputStream in, boolean autoMark) {
        /*
         * Initialise the wrapper
         */
        _pm = pm;
        _in = in;
        _totalRead = 0;
        // The total is captured once, from the wrapped stream's length at construction.
        _total = in.length();

        /*
         * If autoMark was requested, set to start mode at the next read
         */
        if (autoMark) {
            _auto = AUTO_START;
        } else {
            _auto = AUTO_NONE;
        }
    }

    public int read(byte[] data, int off, int length) throws IOException {
        /*
         * Is a progress monitor attached?
         */
        if (_pm == null) {
            /*
             * No progress monitor: forward to wrapped input stream
             */
            return _in.read(data, off, length);
        }

        /*
         * Is automatic progress monitoring in progress?
         */
        if (_auto == AUTO_START) {
            // begin() is deferred to the first read. A stream that is never read sends nothing to
            // the monitor.
            _pm.begin(0, _total);
            _auto = AUTO_END;
        }

        /*
         * Try to read from the underlying stream
         */
        int r = _in.read(data, off, length);
        // Only positive counts are progress. A zero-byte read lands in the abort branch, just as
        // end of stream does.
        if (r > 0) {
            _totalRead += r;

            /*
             * Update the progress monitor
             */
            try {
                // An AbortedException is rethrown as is, so callers can tell cancellation apart
                // from other failures. Anything else becomes an IOException that keeps only the
                // message.
                _pm.update(r);
            } catch (AbortedException ae) {
                /*
                 * Propagate aborts unchanged
                 */
                throw ae;
            } catch (Throwable t) {
                /*
                 * Any other failure is reported as an I/O failure
                 */
                throw new IOException(t.getMessage());
            }

            /*
             * If we are auto-monitoring it is time to stop
             */
            if ((_auto == AUTO_END) && (_totalRead == _total)) {
                // end() fires only when the byte count exactly equals the total. If the total is
                // -1 or the data is shorter, it never fires. abort() still runs at every
                // end-of-stream read while a monitor is attached, even after end().
                _pm.end(0);
                _auto = AUTO_NONE;
            }
        } else {
            /*
             * End of file
             */
            _pm.abort();
        }

        return r;
    }

    public int read() throws IOException {
        /*
         * Is a progress monitor attached?
         */
        if (_pm == null) {
            /*
             * No progress monitor: forward to wrapped input stream
             */
            return _in.read();
        }

        /*
         * Is automatic progress monitoring in progress?
         */
        if (_auto == AUTO_START) {
            _pm.begin(0, _total);
            _auto = AUTO_END;
        }

        /*
         * Try to read from the underlying stream
         */
        int r = _in.read();
        if (r >= 0) {
            _totalRead++;

            /*
             * Update the progress monitor
             */
            try {
                // Here every failure, including an abort, is turned into an IOException.
                _pm.update(1);
            } catch (Throwable t) {
                /*
                 * Any failure is reported as an I/O failure
                 */
                throw new IOException(t.getMessage());
            }

            /*
             * If we are auto-monitoring it is time to stop
             */
            if ((_auto == AUTO_END) && (_totalRead == _total)) {
                _pm.end(0);
                _auto = AUTO_NONE;
            }
        } else {
            /*
             * End of file
             */
            _pm.abort();
        }

        return r;
    }

    public long remaining() {
        return _in.remaining();
    }

    public long length() {
        return _in.length();
    }

    /*
     * Input stream being filtered
     */
    private LongInputStream _in;

    /*
     * Total number of bytes read so far
     */
    private long _totalRead;

    /*
     * Total number of bytes to read
     */
    private long _total;

    /*
     * Indicate if the stream is responsible for notifying the progress monitor at read start or end.
     */
    private int _auto;

    /*
     * Progress monitor receiving update events
     */
    private ProgressMonitor _pm;
}
