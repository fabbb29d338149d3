package arc.network.transport.tcp;

import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;

import java.net.ServerSocket;
import java.net.Socket;

public class TcpDestinationEndPoint implements DestinationEndPoint {

	private ServerSocket _ss;
	
	public TcpDestinationEndPoint(ServerSocket ss) {
		_ss = ss;
	}
	
	/**
	 * Accept a connection from a remote source.
	 * 
	 * @return Connection to the remote source. This is an input stream 
	 *         from the client application's perspective, and an output
	 *         stream from the server (using the connection) perspective.
	 */
	public NetworkConnection accept() throws Throwable {
		Socket s = _ss.accept();
		// accept() blocks until a client connects. The port is passed as -1, so an accepted
		// connection does not record the remote port.
		return new TcpNetworkConnection(s, s.getInetAddress(), -1);
	}
	
}
