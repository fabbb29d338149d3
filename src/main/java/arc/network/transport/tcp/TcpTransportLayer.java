package arc.network.transport.tcp;

import arc.http.HttpInputStream;
import arc.http.HttpOutputStream;
import arc.http.HttpParser;
import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.utils.Base64;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Single stateless instance. initialize has nothing to do.
 */
public class TcpTransportLayer implements TransportLayer {

	public final static int DEFAULT_BACKLOG = 50;
	
	public final static String TRANSPORT_TYPE = "tcpip";
	
	public final static TcpTransportLayer INSTANCE = new TcpTransportLayer();
	
	/** 
	 * Get the name/identifier for the transport layer.
	 * 
	 * @return Transport-layer identifier
	 */
	public String transportType() {
		return TRANSPORT_TYPE;
	}
	
	/**
	 * Perform any initialization required of the transport layer.
	 * 
	 * @exception Throwable
	 */
	public void initialize() throws Throwable {
	}
	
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
	throws Throwable {
		// -1 selects the default backlog of 50. Other values are passed to the socket as given.
		if (backlog == -1)
			backlog = DEFAULT_BACKLOG;
		ServerSocket ss;
		if (useSsl) {
			SSLServerSocketFactory sslFact = sctx.getServerSocketFactory();
			// A null address listens on all local interfaces.
			if (address == null)
				ss = sslFact.createServerSocket(port, backlog);
			else
				ss = sslFact.createServerSocket(port, backlog, address);
		} else {
			if (address == null)
				ss = new ServerSocket(port, backlog);
			else
				ss = new ServerSocket(port, backlog, address);
		}
		ss.setReuseAddress(true);
		return new TcpDestinationEndPoint(ss);
	}
	
	/**
	 * Create a connection in (from the source to the destination) 
	 * direction.
	 * 
	 * @param ia Address of the destination machine.
	 * @param port Port to which to connect on the destination machine.
	 * @param useSsl Use SSL during the connection?
	 * @param sctx SSL Context, used when useSsl is set.
	 * 
	 * @exception Throwable
	 */
	public NetworkConnection createSource(InetAddress ia, int port, boolean useSsl, SSLContext sctx) throws Throwable {
		// Direct connection: there is no host name and no proxy, so the private overload connects
		// to ia.
		return createSource(ia, null, port, null, -1, null, null, useSsl, sctx);
	}
	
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
			String host, int port, InetAddress proxyAddress, int proxyPort,
			String proxyUser, String proxyPass, boolean useSsl, SSLContext sctx)
	throws Throwable {
		// Without a proxy, host is connected to directly. With one, host names the tunnel target
		// and the SSL peer.
		InetAddress ia = proxyAddress == null ? InetAddress.getByName(host) : null;
		return createSource(ia, host, port, proxyAddress, proxyPort, proxyUser, proxyPass, useSsl, sctx);
	}
	
	/**
	 * ia is set when there is no proxy; host only by the host overload. With SSL and a proxy, an HTTP CONNECT
	 * tunnel is opened before TLS. Without SSL, the proxy is only connected to and no CONNECT
	 * request is sent.
	 */
	private NetworkConnection createSource(
			InetAddress ia, String host, int port, InetAddress proxyAddress, int proxyPort,
			String proxyUser, String proxyPass, boolean useSsl, SSLContext sctx)
	throws Throwable {
		boolean proxy = false;
		Socket proxySock = null;
		if (proxyAddress != null)
			proxy = true;
		Socket s;
		if (useSsl) {
			SSLSocketFactory sslFact = sctx.getSocketFactory();
			SSLSocket ss = null;
			if (proxy) {
				proxySock = new Socket(proxyAddress, proxyPort);
				try {
					doTunnelHandshake(proxySock, host, port, proxyUser, proxyPass);
				} catch (Throwable t) {
					// Close the proxy socket before rethrowing so that a failed tunnel does not
					// leave it open.
					proxySock.close();
					throw t;
				}
				// Layers TLS over the tunnel, with host and port as the peer. The true flag closes
				// the proxy socket when the SSL socket closes.
				ss = (SSLSocket) sslFact.createSocket(proxySock, host, port, true); 
			} else {
				ss = (SSLSocket) sslFact.createSocket(ia, port);
			}
			try {
				// Handshake now so certificate and protocol errors surface here rather than on the
				// first read or write.
				ss.startHandshake();
				s = ss;
			} catch (Throwable t) {
				// Closing the SSL socket also closes the proxy socket under it.
				ss.close();
				throw t;
			}
		} else {
			s = new Socket();
			InetSocketAddress sa = null;
			if (proxy)
				sa = new InetSocketAddress(proxyAddress, proxyPort);
			else
				sa = new InetSocketAddress(ia, port);
			try {
				s.connect(sa);
			} catch (ConnectException ce) {
				// Only refused connections are wrapped in ExConnect. Other I/O errors pass through
				// unchanged.
				throw new ExConnect(ia, port, ce);
			}
		}
		// Set performance to maximize bandwidth.
		s.setPerformancePreferences(0, 1, 2);
		s.setReuseAddress(true);
		s.setKeepAlive(true);
		// The recorded remote address is ia, which is null when the connection went through a
		// proxy.
		return new TcpNetworkConnection(s, ia, port);
	}
	
	/**
	 * Sends a CONNECT request for host:port over the proxy socket, then reads a single response.
	 */
	private void doTunnelHandshake(
			Socket tunnel, 
			String host, int port,
			String user, String passwd) throws Throwable {
		
		HttpOutputStream out = new HttpOutputStream(tunnel.getOutputStream());
		
		String credential = null;
        // Basic credentials are sent only for a non-empty user. A null password becomes empty, so
        // user "u" encodes "u:".
        if (user != null && (!user.isEmpty())) {
                credential = user + ":" + (passwd != null ? passwd : "");
                credential = Base64.encodeString(credential);
        }
		
		String msg = "CONNECT " + host + ":" + port  + " HTTP/1.0\r\n";
        if (credential != null) {
                msg += "Proxy-Authorization: Basic " + credential + "\r\n";
        }
        msg += "User-Agent: " + HttpURLConnection.userAgent + "\r\n";
        // A blank line ends the request headers.
        msg += "\r\n";
		out.write(msg);
		out.flush();
		
		HttpInputStream in = new HttpInputStream(tunnel.getInputStream());
		
		// Eat the response packet
		HttpParser.nextResponse(in);
		
	}
	
}
