package arc.network.transport;

import arc.http.HttpInputStream;
import arc.http.HttpOutputStream;
import arc.http.HttpParser;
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
  * TcpTransportLayer is used to create NetworkConnection and
  * DestinationEndPoint instances. This transport layer operates over the
  * native TCP/IP network using native sockets.
  */
public class TcpTransportLayer implements TransportLayer {

    // Constants
    public static final int DEFAULT_BACKLOG = 50;
    public static final String TRANSPORT_TYPE = "tcpip";
    /**
     * The class holds no state, so one shared instance serves all callers.
     */
    public static final TcpTransportLayer INSTANCE = new TcpTransportLayer();

    /**
      * This method returns the transport type of the TransportLayer.
      *
      * @return the type of the transport
      */
    public String transportType() {

        return(TRANSPORT_TYPE);
    }

    /**
      * This method initializes the transport. Nothing is required for TCP/IP.
      */
    public void initialize() throws Throwable {

        // Do nothing here
    }

    /**
      * This method creates a DestinationEndPoint. This provides the resources
      * necessary to listen for connection requests from peers.
      *
      * @param address inia address to listen on or null for any address
      * @param port port to accept connections on
      * @param secure true if a secure (ssl) destination endpoint should be
      *               created
      * @param sctx ssl context for the endpoint or null
      */
    public DestinationEndPoint createDestination(InetAddress address, int port, boolean secure, SSLContext sctx) throws Throwable {

        SSLServerSocketFactory sslFact;
        ServerSocket ss;

        // Open the server socket
        if (secure) {
            // sctx must be non-null whenever secure is true.
            sslFact = sctx.getServerSocketFactory();
            if (address == null) {
                ss = sslFact.createServerSocket(port, DEFAULT_BACKLOG);
            } else {
                ss = sslFact.createServerSocket(port, DEFAULT_BACKLOG, address);
            }
        } else {
            if (address == null) {
                // This path uses the ServerSocket constructor's own backlog rather than
                // DEFAULT_BACKLOG.
                ss = new ServerSocket(port);
            } else {
                ss = new ServerSocket(port, DEFAULT_BACKLOG, address);
            }
        }
        ss.setReuseAddress(true);
        return(new TcpDestinationEndPoint(ss));
    }

    /**
      * This method creates a connection to the address and port from the
      * specified DestinationEndPoint. This method simply calls the 8 argument
      * version of the createSource method without a tunnel
      *
      * @param address the address of the DestinationEndPoint
      * @param port the port number of the DestinationEndPoint
      * @param secure true if a secure (ssl) source should be created
      * @param sctx ssl context for the source or null
      */
    public NetworkConnection createSource(InetAddress address, int port, boolean secure, SSLContext sctx) throws Throwable {

        // A null tunnel address means a direct connection; the other tunnel arguments are then
        // unused.
        return(createSource(address, port, null, -1, null, null, secure, sctx));
    }

    /**
      * This method creates a connection to the address and port from the
      * specified DestinationEndPoint. If the tunnel address is not null, then
      * a proxy tunneling connection will be made to the proxy prior to
      * connecting with the destination point.
      *
      * @param address the address of the DestinationEndPoint
      * @param port the port number of the DestinationEndPoint
      * @param tunnelAddress address that represents the physical address of
      *                      the tunnel router or null
      * @param tunnelPort tunnel port or negative if null is supplied to the
      *                   previous argument
      * @param tunnelUser username for the tunneling server or null
      * @param tunnelPass password for the tunneling server or null
      * @param secure true if a secure (ssl) source should be created
      * @param sctx ssl context for the source or null
      */
    public NetworkConnection createSource(InetAddress address, int port, InetAddress tunnelAddress, int tunnelPort, String tunnelUser, String tunnelPass, boolean secure, SSLContext sctx) throws Throwable {

        Socket s, tunnel;
        SSLSocketFactory sslFact;
        SSLSocket ss;
        InetSocketAddress sa;
        boolean viaTunnel;

        // Prepare all local data
        viaTunnel = false;
        tunnel = null;
        // Tunnelling is chosen only by tunnelAddress; port, user and password are ignored when it
        // is null.
        if (tunnelAddress != null) {
            viaTunnel = true;
        }

        // Create a TCP/IP socket to connect on
        if (secure) {
            sslFact = sctx.getSocketFactory();
            ss = null;
            if (viaTunnel) {
                // Connects to the proxy first; the CONNECT handshake then asks it to relay to
                // address:port.
                tunnel = new Socket(tunnelAddress, tunnelPort);
                try {
                    doTunnelHandshake(tunnel, address.getHostAddress(), port, tunnelUser, tunnelPass);
                } catch (Throwable t) {
                    // The tunnel socket is closed so it does not stay open after a failed
                    // handshake.
                    tunnel.close();

                    // Rethrow the error
                    throw t;
                }
                // SSL is layered over the tunnel socket. The last argument true makes closing the
                // SSL socket also close the tunnel. The host given is the literal IP from
                // getHostAddress.
                ss = (SSLSocket)sslFact.createSocket(tunnel, address.getHostAddress(), port, true);
            } else {
                ss = (SSLSocket)sslFact.createSocket(address, port);
            }

            // Start the handshake
            try {
                // Forces the handshake now, so SSL failures show up when connecting rather than on
                // the first read or write.
                ss.startHandshake();
            } catch (Throwable t) {
                // Closing the SSL socket also closes the tunnel socket under it.
                ss.close();
                throw t;
            }
            s = ss;
        } else {
            s = new Socket();
            sa = null;
            if (viaTunnel) {
                sa = new InetSocketAddress(tunnelAddress, tunnelPort);
            } else {
                sa = new InetSocketAddress(address, port);
            }
            try {
                s.connect(sa);
            } catch (ConnectException ce) {
                // Only ConnectException is wrapped, and it names the destination even when the
                // socket went to a tunnel. Other errors pass through unchanged.
                throw new ExConnect(address, port, ce);
            }
        }
        // Relative weights: connection time 0, latency 1, bandwidth 2, so bandwidth ranks highest.
        s.setPerformancePreferences(0, 1, 2);
        s.setReuseAddress(true);
        // The connection records the destination address and port, not the tunnel's.
        return(new TcpNetworkConnection(s, address, port));
    }

    /**
      * This method performs the standard HTTP proxy tunnel handshake
      *
      * @param s the socket connection that the handshake should occur over
      * @param host the remote host to connect to
      * @param port remote port to connect to
      * @param tunnelUser the tunnel authentication that should be applied, or null
      * @param tunnelPass the tunnel password that should be applied, or null
      */
    private void doTunnelHandshake(Socket s, String host, int port, String tunnelUser, String tunnelPass) throws Throwable {

        String msg;
        HttpOutputStream hout;
        String user;
        HttpInputStream hin;

        // Establish some resources
        hout = new HttpOutputStream(s.getOutputStream());

        // Prepare to compute the "Proxy-Authorization" header
        user = null;
        // A null or empty user sends no Proxy-Authorization header.
        if ((tunnelUser != null) && (tunnelUser.isEmpty() == false)) {
            // Basic credentials are "user:password"; a null password becomes empty, e.g. user "u"
            // gives "u:" before Base64 encoding.
            user = tunnelUser + ":" + ((tunnelPass != null) ? tunnelPass : "");
            user = Base64.encodeString(user);
        }

        // Generate the connect string
        msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n";

        // Add the proxy authentication header
        if (user != null) {
            msg += "Proxy-Authorization: Basic " + user + "\r\n";
        }
        msg += "User-Agent: " + HttpURLConnection.userAgent + "\r\n";
        // The blank line ends the header block; the proxy replies only after it.
        msg += "\r\n";

        // Send the string now
        hout.write(msg);
        // Flushed so the request reaches the proxy before the reply is awaited.
        hout.flush();

        // Process the response to the tunnel connection request
        hin = new HttpInputStream(s.getInputStream());
        // The proxy's reply is read here, before the caller layers SSL over the same socket.
        HttpParser.nextResponse(hin);
    }
}
