/*
 * Wraps a Socket so its traffic is tracked by NetworkMonitor. The constructor registers the socket
 * with its protocols, gets a key, and wraps the socket's streams in monitored input and output
 * streams under that key. Three timeouts are kept. waitingForRequest applies the wait timeout,
 * which is also passed to the monitor, as the socket read timeout. processingRequest applies the
 * read timeout. The write timeout is passed on to the output stream. begin, end, timeout and error
 * forward events for the key, and close deregisters it and closes the output stream and the
 * socket.
 */
package arc.network;

import java.net.InetAddress;
import java.net.Socket;

public class MonitoredSocket
 {

    /**
     *  Creates a monitored component for the given socket.
     *
     *  @param  s         socket being monitored
     */
    public MonitoredSocket (Socket s, String[] protocols) throws Throwable {
        _s            = s;
        _waitTimeout  = Long.MAX_VALUE;
        _readTimeout  = Long.MAX_VALUE;
        _writeTimeout = Long.MAX_VALUE;
        // Registration has to come first, because both stream constructors report their open under
        // this key.
        _nkey = NetworkMonitor.add(this, protocols);
        _in  = new MonitoredInputStream(_nkey, _s.getInputStream());
        _out = new MonitoredOutputStream(_nkey, _s.getOutputStream());
    }


    public InetAddress inetAddress()
    {
        return _s.getInetAddress();
    }


    public int port()
    {
        return _s.getPort();
    }


    public void setWaitTimeout (long timeout)
    {
        _waitTimeout = timeout;
        NetworkMonitor.setTimeout(_nkey, timeout);
    }


    public long waitTimeout()
    {
        return _waitTimeout;
    }


    public long readTimeout()
    {
        return _readTimeout;
    }


    public long writeTimeout()
    {
        return _writeTimeout;
    }


    public void setReadTimeout (long timeout)
    {
        _readTimeout = timeout;
    }


    public void setWriteTimeout (long timeout)
    {
        _writeTimeout = timeout;
        _out.setWriteTimeout(timeout);
    }


    public void begin()
    {
        NetworkMonitor.begin(_nkey);
    }


    public void end()
    {
        NetworkMonitor.end(_nkey);
    }


    public MonitoredInputStream in()
    {
        return _in;
    }


    public MonitoredOutputStream out()
    {
        return _out;
    }


    public void waitingForRequest()
      throws
        Throwable
    {
        // Values outside 1 to Integer.MAX_VALUE-1, including the default Long.MAX_VALUE, become 0,
        // which Socket.setSoTimeout treats as no timeout; a value of 30000 is applied as a 30
        // second limit.
        if (_waitTimeout > 0 && _waitTimeout < Integer.MAX_VALUE) {
            _s.setSoTimeout((int)_waitTimeout);
        } else {
            _s.setSoTimeout(0);
        }
    }


    public void timeout ()
    {
        NetworkMonitor.timeout(_nkey);
    }


    public void error (Throwable t)
    {
        NetworkMonitor.error(_nkey, t);
    }


    public void processingRequest()
      throws
        Throwable
    {
        // Same mapping as the wait timeout, so a read timeout left at Long.MAX_VALUE lets reads
        // block without a limit.
        if (_readTimeout > 0 && _readTimeout < Integer.MAX_VALUE) {
            _s.setSoTimeout((int)_readTimeout);
        } else {
            _s.setSoTimeout(0);
        }
    }


    public void close ()
        throws
            Throwable
    {
        // _s is null only after an earlier close, so repeated calls return here.
        if (_s == null) return;
        try {
            // Output is shut down first, which sends end of stream to the peer; a failure here is
            // ignored so that deregistration and the closes below still run.
            _s.shutdownOutput();
        } catch(Throwable e) {

        }
        NetworkMonitor.remove(_nkey);
        try {
            _out.close();
        } catch(Throwable e) {

        }
        try {
            _s.close();
        } finally {
            // Clearing the socket in finally turns later close calls into no-ops even if
            // Socket.close throws.
            _s = null;
        }
    }


    //  Instance attributes

    private Socket                          _s;
    private long                            _waitTimeout;
    private long                            _readTimeout;
    private long                            _writeTimeout;
    private int                             _nkey;
    private MonitoredInputStream            _in;
    private MonitoredOutputStream           _out;

 }
