package arc.network.transport;

import arc.streams.ProgressMonitoredOutputStream;
import arc.utils.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
  * TcpNetworkConnection represents a connection to a remote endpoint by way
  * of using the native TCP/IP network stack. This class does nothing to
  * setup the initial socket, that is done by the TransportLayer instance.
  */
public class TcpNetworkConnection implements NetworkConnection {

    // Instance data
    private InetAddress _op;
    /**
     * -1 when the port is not known.
     */
    private int _port;
    private Socket _s;
    private InputStream _is;
    private ProgressMonitoredOutputStream _pos;
    private OutputStream _os;

    /**
      * This is the constructor for the TcpNetworkConnection class
      *
      * @param s the Java socket to build the conncetion on
      * @param op other party inet address
      * @param port port number or -1 if none
      */
    public TcpNetworkConnection(Socket s, InetAddress op, int port) throws Throwable {

        // Prepare all instance data
        _s = s;
        _op = op;
        _port = port;

        // Construct an output stream and input stream in order to communicate
        // with the remote endpoint
        _is  = new BufferedInputStream(_s.getInputStream());
        _pos = new ProgressMonitoredOutputStream(_s.getOutputStream());
        // Writes pass through the buffer before the progress monitor, so the monitor and the
        // socket only see bytes once the buffer fills or _os is flushed.
        _os  = new BufferedOutputStream(_pos);
    }

    /**
      * This method returns an InputStream that can be used to read bytes from
      * this network connection
      *
      * @return the input stream of the underlying transport connection
      */
    public InputStream input() throws Throwable {

        // The same buffered stream is returned on every call.
        return(_is);
    }

    /**
      * This method returns the other party InetAddress. This value is useful
      * for security checks
      *
      * @return the other party InetAddress
      */
    public InetAddress otherPartyAddress() {

        return(_op);
    }

    /**
      * This method returns the other party port number. This value is useful
      * for security checks
      *
      * @return the other party port number or -1 if not known
      */
    public int otherPartyPort() {

        return(_port);
    }

    /**
      * This method returns an OutputStream that can be used to transport bytes
      * to the remote end
      *
      * @param size the approximate size of the output or -1 if not known
      * @return the output stream of the underlying transport connection
      */
    public OutputStream output(long size) throws Throwable {

        // size is not used; every call returns the same buffered stream, so callers share its
        // buffer.
        return(_os);
    }

    /**
      * This method sets the ProgressMonitor of the output stream. Use
      * this method to re-set the ProgressMonitor
      *
      * @param pm the progress monitor to associate with the output stream
      * @param total the estimated total of the output, that is typically
      *              obtained from the output method call
      * @param autoMark true if the stream should mark in order to enter
      *                 continuation on a stream reopen
      */
    public void setOutputProgressMonitor(ProgressMonitor pm, long total, boolean autoMark) {

        // The monitor sits below the buffer, so its counts cover bytes handed on by the buffer,
        // not bytes still held in it.
        _pos.setMonitor(pm, total, autoMark);
    }

    /**
      * This method clears the progress monitor that is associated with
      * the output stream.
      */
    public void clearOutputProgressMonitor() {

        _pos.clearOutputProgressMonitor();
    }

    /**
      * This method closes the connection with the remote endpoint.
      */
    public void close() throws Throwable {

        // Now close the socket
        if (_s != null) {
            // Closing the socket also closes the streams taken from it. Output still held in _os
            // is not flushed here, so callers flush before close.
            _s.close();
            // Cleared so a second close does nothing.
            _s = null;
        }
    }

    /**
      * Pausing is not supported by this connection
      *
      * @return false always
      */
    public boolean pause() throws Throwable {

        // Return un-paused
        return(false);
    }

    /**
      * This method returns true if the connection is paused
      *
      * @return false always, this connection is never paused
      */
    public boolean paused() {

        // Return un-paused
        return(false);
    }

    /**
      * Resuming is not supported by this connection
      *
      * @return false always
      */
    public boolean resume() throws Throwable {

        // Return resume failed
        return(false);
    }
}
