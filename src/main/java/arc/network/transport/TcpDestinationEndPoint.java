package arc.network.transport;

import java.net.ServerSocket;
import java.net.Socket;

/**
  * TcpDestinationEndPoint allows a receiving end of a communication channel
  * to ascept connections.
  */
public class TcpDestinationEndPoint implements DestinationEndPoint {

    // Instance data
    private ServerSocket _ss;

    /**
      * This is the constructor for the TcpDestinationEndPoint class
      *
      * @param ss the server socket for the endpoint
      */
    public TcpDestinationEndPoint(ServerSocket ss) {

        // Prepare all instance data
        _ss = ss;
    }

    /**
      * This method ascepts a connection via the TCP/IP transport layer. The
      * caller of this method should expect to block in this method for some
      * length of time
      *
      * @return a NetworkConnection instance that represents the remote
      *         connection
      */
    public NetworkConnection accept() throws Throwable {

        // Accept a connection. This method will block until a remote party
        // connects
        Socket s = _ss.accept();
        // The remote port is passed as -1, so otherPartyPort reports it as unknown for accepted
        // connections.
        return(new TcpNetworkConnection(s, s.getInetAddress(), -1));
    }
}
