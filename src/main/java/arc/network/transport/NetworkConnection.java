package arc.network.transport;

import arc.utils.ProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * One two-way connection. Reads are bracketed by beginRead and endRead so that close can interrupt
 * a reader.
 */
public interface NetworkConnection {

	// Connection information
	
	public InetAddress otherPartyAddress();
	
	public int otherPartyPort();
	
	/**
	 * On TCP connections this will be the current size of the system 
	 * send buffer.
	 * 
	 * @return The size of the system send buffer for the connection.
	 * 
	 * @exception Throwable
	 */
	public int sendBufferSize() throws Throwable;
	
	/**
	 * On TCP connections this will set the size of the system send buffer.
	 * 
	 * @param size The new size of the system send buffer.
	 * 
	 * @return The new size of the system send buffer.
	 * 
	 * @exception Throwable
	 */
	public int setSendBufferSize(int size) throws Throwable;
	
	/**
	 * On TCP connections this will be the current size of the system 
	 * receive buffer.
	 * 
	 * @return The size of the system receive buffer for the connection.
	 * 
	 * @exception Throwable
	 */
	public int recvBufferSize() throws Throwable;
	
	/**
	 * On TCP connections this will set the size of the system receive 
	 * buffer.
	 * 
	 * @param size The new size of the system receive buffer.
	 * 
	 * @return The new size of the system receive buffer.
	 * 
	 * @exception Throwable
	 */
	public int setRecvBufferSize(int size) throws Throwable;
	
	// Reading
	
	public InputStream input() throws Throwable;
	
	/**
	 * In the TCP connection this records the calling thread so close() can interrupt it. Pair
	 * every call with endRead.
	 */
	public void beginRead() throws Throwable;
	
	public void endRead();
	
	/**
	 * Returns the previous timeout so the caller can restore it afterwards.
	 */
	public int setWaitTimeout(int millisecs) throws Throwable;
	
	// Writing
	
	public OutputStream output(long streamLength) throws Throwable;
	
	public void setOutputProgressMonitor(ProgressMonitor pm, long total, boolean includeHeaderFooter);
	
	public void clearOutputProgressMonitor();
	
	// Resource management
	
	public void close() throws Throwable;
	
	/**
	 * Connections that cannot pause return false from all three methods.
	 */
	public boolean paused();
	
	public boolean pause() throws Throwable;
	
	public boolean resume() throws Throwable;
	
}
