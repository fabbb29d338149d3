/*
 * Wraps an input stream so that each read, read error, open and close is reported to
 * NetworkMonitor under one integer key. It can also copy every byte it reads into a replica output
 * stream. The constructor reports the open. close reports the close once, because inputForClose
 * takes the stream and sets it to null under the instance lock. After close, reads and available()
 * throw ExMonitoredStreamClosed, since inputStream() no longer finds a stream.
 */
package arc.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class MonitoredInputStream extends InputStream
 {

    /**
     *  Constructs monitored stream
     *
     *  @param  key  driving monitor key
     *  @param  in   stream being monitored
     */
    public MonitoredInputStream(int key, InputStream in)
    {
        _key  = key;
        _in   = in;
        NetworkMonitor.inputOpen(_key);
        _out  = null;
    }


    /**
     * A null replica, which is the default, turns copying off; a non-null one gets every byte the
     * read methods return.
     */
    public void setReplicaStream(OutputStream out)
    {
        _out = out;
    }

    public int read (byte ba[], int off, int len)
        throws IOException
    {
        try {
            // Array reads report any IOException as a read error, including a socket timeout,
            // whereas the single-byte read below rethrows timeouts without reporting them.
            return readData(ba, off, len);
        } catch(IOException e) {
            NetworkMonitor.readError(_key, e);
            throw e;
        }
    }


    private synchronized InputStream inputStream()
        throws IOException
    {
        if (_in == null) {
            throw new ExMonitoredStreamClosed(
             "Monitored input has been closed: cannot read");
        }
        return _in;
    }


    private int readData(byte ba[], int off, int len)
        throws IOException
    {
        int r = inputStream().read(ba, off, len);
        // Only a positive count is copied, so end of stream (-1) or an empty read writes nothing
        // to the replica; the monitor still gets the raw count, including -1.
        if (_out != null && r > 0) _out.write(ba, off, r);
        NetworkMonitor.read(_key, ba, off, r);
        return r;
    }


    public int read () throws IOException
    {
        try {
            int r = inputStream().read();
            if (_out != null && r != -1) _out.write(r);
            NetworkMonitor.read(_key, r);
            return r;
        } catch(SocketTimeoutException e) {
            throw e;
        } catch(IOException e) {
            NetworkMonitor.readError(_key, e);
            throw e;
        }
    }


    public int available () throws IOException
    {
        return inputStream().available();
    }


    private synchronized InputStream inputForClose()
    {
        if (_in == null) {
            return null;
        }
        // The stream is taken and cleared inside the lock, so only the first of several close
        // calls gets it and reports inputClose.
        InputStream is = _in;
        _in = null;
        NetworkMonitor.inputClose(_key);
        return is;
    }


    public void close () throws IOException
    {
        InputStream is = inputForClose();
        // Closing an already closed stream is a no-op.
        if (is != null) {
            is.close();
        }
    }

    /*
     *  ATTRIBUTES
     */

    private int                             _key;
    private InputStream                     _in;
    private OutputStream                    _out;

 }
