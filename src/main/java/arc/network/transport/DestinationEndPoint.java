package arc.network.transport;

/**
 * Listening side of a transport. Each accept call yields one connection from a remote source.
 */
public interface DestinationEndPoint {

	/**
	 * Accept a connection from a remote source.
	 * 
	 * @return Connection to the remote source. This is an input stream 
	 *         from the client application's perspective, and an output
	 *         stream from the server (using the connection) perspective.
	 */
	public NetworkConnection accept() throws Throwable;
	
}
