package arc.streams;

import arc.utils.ProgressMonitor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This wraps an OutputStream, counts the bytes written and reports them to an optional
 * ProgressMonitor. With a null monitor, writes pass straight through.
 */
public class ProgressMonitoredOutputStream extends OutputStream {

    private static final int AUTO_NONE = 0;
    private static final int AUTO_START = 1;
    private static final int AUTO_END = 2;

    /**
     * Construct a progress monitored output stream which does not track progress. To be used with setMonitor.
     * 
     * @param out
     *            The underlying output stream
     */
    public ProgressMonitoredOutputStream(OutputStream out) {
        // The monitor is null and the total is 0, so nothing is reported until setMonitor is
        // called.
        this(null, out, 0, false);
    }

    /**
     * Construct a progress monitored output stream attached to the specified progress monitor. The output stream starts no
     * progress monitoring activity until the first write occurs.
     * 
     * @param pm
     *            Progress monitor object which will get updates indicating progress as data is written. If the value is null
     *            then no monitoring is performed.
     * @param out
     *            The underlying output stream
     * @param total
     *            The total amount of data to be written into the stream.
     * @param autoMark
     *            Should the stream call the begin method of the progress monitor on the first write.
     */
    public ProgressMonitoredOutputStream(ProgressMonitor pm, OutputStream out, long total, boolean autoMark) {
        _pm = pm;
        _out = out;
        _totalWritten = 0;
        _total = total;

        if (autoMark) {
            _auto = AUTO_START;
        } else {
            _auto = AUTO_NONE;
        }
    }

    /**
     * The count starts again, so a stream reused for several monitored transfers ends each one at
     * its own total.
     */
    public void setMonitor(ProgressMonitor pm, long total, boolean autoMark) {
        _pm = pm;
        _total = total;
        _totalWritten = 0;

        if (autoMark) {
            _auto = AUTO_START;
        } else {
            _auto = AUTO_NONE;
        }
    }

    public void write(byte[] data, int off, int length) throws IOException {
        /*
         * Is a progress monitor attached?
         */
        if (_pm == null) {
            /*
             * No progress monitor: forward to wrapped stream
             */
            _out.write(data, off, length);
            return;
        }

        /*
         * Is automatic progress monitoring in progress?
         */
        if (_auto == AUTO_START) {
            _pm.begin(0, _total);
            _auto = AUTO_END;
        }

        /*
         * Write the data
         */
        _out.write(data, off, length);
        // The count grows only after the wrapped write succeeds. A write that throws leaves the
        // count unchanged.
        _totalWritten += length;

        /*
         * Update the progress ...
         */
        try {
            _pm.update(length);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }

        /*
         * Stop automatic monitoring?
         */
        if ((_auto == AUTO_END) && (_totalWritten == _total)) {
            _pm.end(0);
            _auto = AUTO_NONE;
        }
    }

    public void write(int b) throws IOException {
        /*
         * Is a progress monitor attached?
         */
        if (_pm == null) {
            /*
             * No progress monitor: forward to wrapped stream
             */
            _out.write(b);
            return;
        }

        /*
         * Is automatic progress monitoring in progress?
         */
        if (_auto == AUTO_START) {
            _pm.begin(0, _total);
            _auto = AUTO_END;
        }

        /*
         * Write the data
         */
        _out.write(b);
        _totalWritten++;

        /*
         * Update the progress ...
         */
        try {
            _pm.update(1);
        } catch (Throwable t) {
            throw new IOException(t.getMessage());
        }

        /*
         * Stop automatic monitoring?
         */
        if ((_auto == AUTO_END) && (_totalWritten == _total)) {
            _pm.end(0);
            _auto = AUTO_NONE;
        }
    }

    /*
     * Flush the data to the underlying stream
     */
    public void flush() throws IOException {
        _out.flush();
    }

    /*
     * Clear the progress monitor for this stream, so that the consumer does not need to keep track of the monitor. The monitor
     * is terminated correctly (sending the end, if need be).
     */
    public void clearOutputProgressMonitor() {
        /*
         * Terminate monitor
         */
        if (_auto == AUTO_END) {
            // end() is sent only after begin() has been sent. A stream still in AUTO_START, never
            // written, sends neither.
            _pm.end(0);
            _auto = AUTO_NONE;
        }

        /*
         * Replace the monitor with a null object
         */
        _pm = null;
    }

    /*
     * Output stream being filtered
     */
    private OutputStream _out;

    /*
     * Total number of bytes written so far
     */
    private long _totalWritten;

    /*
     * Total number of bytes to write
     */
    private long _total;

    /*
     * Indicate if the stream is responsible for notifying the progress monitor at write start or end.
     */
    private int _auto;

    /*
     * Progress monitor receiving update events
     */
    private ProgressMonitor _pm;
}
