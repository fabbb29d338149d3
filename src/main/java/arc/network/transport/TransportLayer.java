package arc.network.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * A pluggable transport. TransportLayerRegistry keys it by transportType(), so that name must be
 * unique among registered layers.
 */
public interface TransportLayer {
	
	/** 
	 * Get the name/identifier for the transport layer.
	 * 
	 * @return Transport-layer identifier
	 */
	public String transportType();
	
	/**
	 * Perform any initialization required of the transport layer.
	 * 
	 * @exception Throwable
	 */
	public void initialize() throws Throwable;
	
	/**
	 * Create a connection in (from the source to the destination) 
	 * direction.
	 * 
	 * @param ia Address of the destination machine.
	 * @param port Port to which to connect on the destination machine.
	 * @param useSsl Use SSL during the connection?
	 * 
	 * @exception Throwable
	 */
	public NetworkConnection createSource(InetAddress ia, int port, boolean useSsl, SSLContext sctx) throws Throwable;
	
	/**
	 * Create a connection in (from the source to the destination) 
	 * direction.
	 * 
	 * @param host Name (or IP address) of the destination machine
	 *        where the connection terminates
	 * @param port Port to which to connect on the destination machine
	 * @param proxyAddress Address of the proxy.
	 * @param proxyPort Port of the proxy.
	 * @param proxyUser User to authenticate with the proxy.
	 * @param proxyPass User's password on the proxy.
	 * @param useSsl Use SSL during the connection?
	 * 
	 * @exception Throwable
	 */
	public NetworkConnection createSource(
			String host, int port, 
			InetAddress proxyAddress, int proxyPort, String proxyUser, String proxyPass, 
			boolean useSsl, SSLContext sctx)
	throws Throwable;
	
	/**
	 * Create a destination point to receive connections.
	 * 
	 * @param address Local interface address on which to listen. Null
	 *        implies all listening interfaces on the sender.
	 * @param port Port to listen on.
	 * @param useSsl Use SSL for this (secure) connection.
	 * @param backlog Maximum number of connections to queue.
	 * @param sctx SSL Context, used when useSsl is set.
	 * 
	 * @exception Throwable
	 */
	public DestinationEndPoint createDestination(
				InetAddress address, int port,
				boolean useSsl, int backlog, SSLContext sctx)
	throws Throwable;

	/**
	 * Thrown when a connect attempt is refused. The message carries the address, the port and the
	 * cause's message.
	 */
	public static class ExConnect extends Throwable {
		
		/**
		 * Constructs a new <code>ExConnect</code> with this
		 * string as its detail message.
		 * 
		 * @param ia Address to which the connection failed.
		 * @param port Port to which the connection failed.
		 * @param t Cause of the failure.
		 */
		public ExConnect(InetAddress ia, int port, Throwable t) {
		    // t must not be null because its message is read here. A null ia prints as "null".
		    super(
		    	"Failed to connect to " + ia + ", port " + port + ": " + t.getMessage(),
		    	t
		    );
		}
	}
}
