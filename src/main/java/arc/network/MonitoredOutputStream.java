/*
 * Wraps an output stream so that writes, write errors, open and close are reported to
 * NetworkMonitor under one key. It registers itself with BlockingIo as a BlockingIoOperation. When
 * a write timeout below Long.MAX_VALUE is set, an array write stores its start time in _writeTime
 * and sets it back to -1 when the write ends. cancelBlockingOperationIfTimedOut closes the
 * underlying stream once a timed write has run longer than the timeout. close removes the object
 * from BlockingIo and reports the close.
 */
package arc.network;

import arc.clock.SystemClock;
import arc.io.BlockingIo;
import arc.io.BlockingIoOperation;

import java.io.IOException;
import java.io.OutputStream;

public class MonitoredOutputStream
    extends    OutputStream
    implements BlockingIoOperation
 {

    /**
     *  Constructs monitored stream
     *
     *  @param  key  driving monitor key
     *  @param  out  stream being monitored
     */
    public MonitoredOutputStream (int key, OutputStream out)
    {
        _key         = key;
        _out         = out;
        _writeTime   = -1;
        // Long.MAX_VALUE means no write timeout: array writes then skip recording the start time,
        // _writeTime stays -1, and outputIfTimedOut always returns null.
        _writeTimeout = Long.MAX_VALUE;
        NetworkMonitor.outputOpen(_key);
        BlockingIo.add(this);
    }


    public void  setWriteTimeout (long timeout)
    {
        _writeTimeout = timeout;
    }


    private synchronized void startWrite()
    {
        _writeTime = SystemClock.currentTimeMillis();
    }


    private synchronized void endWrite()
    {
        _writeTime = -1;
    }


    private synchronized OutputStream outputStream()
        throws IOException
    {
        if (_out == null) {
            throw new ExMonitoredStreamClosed(
                "Monitored output has been closed"
                + " (write timeout=" + _writeTimeout + ")"
                + ": cannot write");
        }
        return _out;
    }


    public void write (
        byte ba[], int off, int len
    ) throws IOException
    {
        try {
            try {
                // The start time is set before the write and cleared in finally, so _writeTime is
                // -1 whenever no timed write is running, including after a write that failed.
                if (_writeTimeout < Long.MAX_VALUE) startWrite();
                outputStream().write(ba, off, len);
            } finally {
                if (_writeTimeout < Long.MAX_VALUE) endWrite();
            }
            // Bytes are reported to the monitor only after the underlying write has returned
            // normally.
            NetworkMonitor.write(_key, ba, off, len);
        } catch(IOException e) {
            NetworkMonitor.writeError(_key, e);
            throw e;
        }
    }


    public void write (int b) throws IOException
    {
        try {
            // Single-byte writes are not timed, so the timeout check never closes the stream
            // during one of them.
            outputStream().write(b);
            NetworkMonitor.write(_key, b);
        } catch(IOException e) {
            NetworkMonitor.writeError(_key, e);
            throw e;
        }
    }


    private synchronized OutputStream output()
    {
        return _out;
    }

    private synchronized void closed() {
        _out = null;
    }

    public void close () throws IOException
    {
        OutputStream out = output();
        if (out != null) {
            // Removal from BlockingIo, the close report and clearing the stream run in finally, so
            // they happen even if the underlying close throws; a second close finds null and does
            // nothing.
            try {
                out.close();
            } finally { 
                BlockingIo.remove(this);
                NetworkMonitor.outputClose(_key);
                closed();
            }
        }
    }

    public void flush () throws IOException {
        outputStream().flush();
    }

    private synchronized OutputStream outputIfTimedOut() {
        if (_writeTime == -1) {
            return null;
        }
        if (_out == null) {
            return null;
        }
        // Example: a write that started at 10000 with a 5000 ms timeout is returned for closing
        // once the clock is past 15000, but not at exactly 15000.
        if (SystemClock.currentTimeMillis() - _writeTime > _writeTimeout) {
            return _out;
        } else {
            return null;
        }
    }

    public void cancelBlockingOperationIfTimedOut() {
        OutputStream os = outputIfTimedOut();
        if (os != null) {
            try {
                // Errors from this close are ignored. _out is not cleared here, so a later close()
                // still takes the normal path and reports the close.
                os.close();
            } catch( Throwable t ) {
            }
        }
    }

    /*
     *  ATTRIBUTES
     */

    private int                             _key;
    private OutputStream                    _out;
    private long                            _writeTimeout;
    private long                            _writeTime;

 }
