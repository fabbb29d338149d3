package arc.network.transport.tcp;

import arc.network.transport.NetworkConnection;
import arc.streams.ProgressMonitoredOutputStream;
import arc.utils.ProgressMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TCP connection. Output passes through a buffer and then a progress-monitoring stream.
 */
public class TcpNetworkConnection implements NetworkConnection {

	private InetAddress _op;
	private int _port;
	private Socket _s;
	private InputStream _is;
	private ProgressMonitoredOutputStream _pos;
	private OutputStream _os;
	private Thread _t;
	
	public TcpNetworkConnection(Socket s, InetAddress op, int port) throws Throwable {
		_s = s;
		_op = op;
		_port = port;
		_is = new BufferedInputStream(_s.getInputStream());
		_pos = new ProgressMonitoredOutputStream(_s.getOutputStream());
		// The buffer wraps the monitor, so progress counts bytes only when the buffer flushes.
		// Callers must flush the output.
		_os = new BufferedOutputStream(_pos);
	}
	
	public InputStream input() throws Throwable {
		return _is;
	}
	
	/**
	 * Get the address of the other party in the connection.
	 * 
	 * @return Address of other party in connection
	 */
	public InetAddress otherPartyAddress() {
		return _op;
	}
	
	/**
	 * Get the port of the other party in the connection.
	 * 
	 * <P> When the connection was obtained via a call to
	 * DestinationEndPoint.accept(), it returns -1.
	 * 
	 * @return Port of other party in connection
	 */
	public int otherPartyPort() {
		return _port;
	}
	
	/**
	 * streamLength is ignored, and every call returns the same buffered stream.
	 */
	public OutputStream output(long streamLength) throws Throwable {
		return _os;
	}
	
	public void setOutputProgressMonitor(ProgressMonitor pm, long total, boolean includeHeaderFooter) {
		_pos.setMonitor(pm, total, includeHeaderFooter);
	}
	
	public void clearOutputProgressMonitor() {
		_pos.clearOutputProgressMonitor();
	}
	
	/**
	 * Closes the socket and interrupts any thread currently reading
	 * from the connection.
	 */
	synchronized public void close() throws Throwable {
		// A second close finds _s null and does nothing. Nulling _s makes later beginRead calls
		// throw.
		if (_s != null) {
			_s.close();
			_s = null;
			// Wakes the thread that registered itself in beginRead.
			if (_t != null)
				_t.interrupt();
		}
	}
	
	/**
	 * Pausing is not supported by this connection.
	 * 
	 * @return Always false.
	 */
	public boolean pause() throws Throwable {
		return false;
	}
	
	public boolean paused() {
		return false;
	}
	
	/**
	 * Resuming is not supported by this connection.
	 * 
	 * @return Always false.
	 */
	public boolean resume() throws Throwable {
		return false;
	}
	
	/**
	 * Returns the previous timeout so it can be restored. A value of 0 waits forever.
	 */
	public int setWaitTimeout(int millisecs) throws Throwable {
		int pto = _s.getSoTimeout();
		_s.setSoTimeout(millisecs);
		return pto;
	}
	
	/**
	 * Synchronized with close, so a reader cannot register on a socket that close has already
	 * released.
	 */
	synchronized public void beginRead() throws Throwable {
		if (_s == null)
			throw new IOException("Connection has been closed");
		_t = Thread.currentThread();
	}
	
	synchronized public void endRead() {
		_t = null;
		if (_s == null)
			System.out.println("Socket was closed");
	}
	
	/**
	 * The system may adjust the requested size, so the applied value is read back.
	 */
	public int setSendBufferSize(int size) throws Throwable {
		_s.setSendBufferSize(size);
		return _s.getSendBufferSize();
	}
	
	public int setRecvBufferSize(int size) throws Throwable {
		_s.setReceiveBufferSize(size);
		return _s.getReceiveBufferSize();
	}
	
	public int sendBufferSize() throws Throwable {
		return _s.getSendBufferSize();
	}
	
	public int recvBufferSize() throws Throwable {
		return _s.getReceiveBufferSize();
	}
	
}
