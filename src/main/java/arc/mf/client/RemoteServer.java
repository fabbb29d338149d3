/*
 * Client for a remote server: RemoteServer holds the connection settings, proxy, optional cached
 * service catalogue and cluster I/O threshold, and its inner Connection owns one NetworkConnection
 * that it opens, reopens and closes. The Connection's send and receive carry each request. Send
 * opens a fresh socket first when the reconnect flag is set, which happens after an I/O error,
 * after a reply that asks to close, or after an idle HTTP link, and I/O failures surface as
 * ExRetry. When precondition checking is on, the service catalogue is loaded after connecting and
 * execute calls are validated against it. Large inputs and cluster outputs are moved straight to a
 * cluster node over a second RemoteServer connection, authorised by a token that the main server
 * returns.
 */
package arc.mf.client;

import arc.clock.SystemClock;
import arc.exception.TransientIOFailure;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.mf.client.resource.Resource;
import arc.mf.client.resource.ResourceFactory;
import arc.mf.client.resource.ResourceRegistry;
import arc.network.HostAddress;
import arc.network.Network;
import arc.network.secure.KeyManagerProvider;
import arc.network.secure.NotifyingTrustManagerProvider;
import arc.network.secure.PermissiveTrustManagerProvider;
import arc.network.secure.SslContextFactory;
import arc.network.secure.TrustManagerListener;
import arc.network.secure.TrustManagerProvider;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.StreamCopy;
import arc.utils.CanAbort;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * A Java encapsulation of a connection to a remote server. It is threadable
 * (under control of caller) and re-usable (supports multiple connects, and
 * disconnects). It also supports retries.
 * 
 */
public class RemoteServer extends ServerClient {

    public static final int DEFAULT_TCPIP_PORT = 1967;

    /**
     * Used by create(URL) when an http URL carries no port; DEFAULT_HTTPS_PORT is used the same
     * way for https.
     */
    public static final int DEFAULT_HTTP_PORT = 80;

    public static final int DEFAULT_HTTPS_PORT = 443;

    /**
     * Set once through Network.setHttpURL in initializeNetwork, when the first RemoteServer is
     * constructed.
     */
    public static final String HTTP_MFLUX_SVC_URL = "/__mflux_svc__/";

    /**
     * Returned by supportedOutputProtocols; receiveOutput acts only on the "cluster" protocol
     * listed here, compared case-insensitively.
     */
    public static final List<String> SUPPORTED_FEATURES = ListUtil
            .list(new String[] { "cluster" });

    /**
     * Values for the ip version handed to ConnectionSpec.setIpVersion: 0 leaves it unspecified,
     * while 4 and 6 restrict connections to that family, as the five-argument constructor
     * documents.
     */
    public static final int IPV_ANY = 0;

    public static final int IPV_4 = 4;

    public static final int IPV_6 = 6;

    /**
     * Default socket send/receive buffer size (1MB).
     */
    public static final int DEFAULT_SEND_RECV_BUFFER_SIZE = 1048576;

    /**
     * Connect failure wrapped around the transport cause; as a TransientIOFailure it can be
     * treated as transient by callers. With a cause whose message is "refused", the text reads
     * "Cannot connect to server <host> using port <port>: refused".
     */
    public static class ExConnect extends TransientIOFailure {
        public ExConnect(ConnectionDetails cd, Throwable t) {
            super(message(cd, t), t);
        }

        /**
         * The cause's message is appended only when a cause is given; establishConnection passes
         * null when no address yielded an error.
         */
        private static String message(ConnectionDetails cd, Throwable t) {
            String msg = "Cannot connect to server " + cd.hostAddressOrName()
                    + " using port " + cd.port();
            if (t != null) {
                msg += ": " + t.getMessage();
            }
            return msg;
        }
    }

    /**
     * Keeps the socket address that could not be reached over SSL, so a handler can read it back
     * with address().
     */
    public class ExSSLConnect extends Exception {

        private InetSocketAddress _addr;

        public ExSSLConnect(InetSocketAddress addr) {
            super("Cannot connect to server " + addr.getAddress()
                    + " using port " + addr.getPort() + " and SSL");
            _addr = addr;
        }

        public InetSocketAddress address() {
            return _addr;
        }
    }

    /**
     * Thrown wrapped in ExRetry by send and receive when no socket is held, which is the state
     * after discardConnection or shutdown.
     */
    public class ExConnectionShutdown extends Exception {

        public ExConnectionShutdown() {
            super("Connection that has been shut down/closed");
        }
    }

    /**
     * Client-side description of one server service, used by checkExecutePreconditions to validate
     * input and output counts before a request goes out. It is built either from a bare name,
     * leaving the counts zero and the other fields null, or from a system.service.describe
     * element.
     */
    public static class Service {

        private String _name;

        private String _description;

        private int _minIn;

        private int _maxIn;

        private int _minOut;

        private int _maxOut;

        private XmlDoc.Element _defn;

        private String _access;

        private String _emodeName;

        private boolean _canAbort;

        public String name() {

            return _name;
        }

        public String description() {

            return _description;
        }

        public XmlDoc.Element definition() {

            return _defn;
        }

        /**
         * True when either bound is positive, so a service with min 0 and max 2 counts as having
         * inputs.
         */
        public boolean hasInputs() {

            return minNumberOfInputs() > 0 || maxNumberOfInputs() > 0;
        }

        public int minNumberOfInputs() {

            return _minIn;
        }

        public int maxNumberOfInputs() {

            return _maxIn;
        }

        public boolean hasOutputs() {

            return minNumberOfOutputs() > 0 || maxNumberOfOutputs() > 0;
        }

        public int minNumberOfOutputs() {

            return _minOut;
        }

        public int maxNumberOfOutputs() {

            return _maxOut;
        }

        public String access() {

            return _access;
        }

        public String executeModeName() {

            return _emodeName;
        }

        public boolean canAbort() {

            return _canAbort;
        }

        public Service(String name) {

            _name = name;
        }

        public Service(XmlDoc.Element defn) throws Throwable {

            _name = defn.attribute("name").value();

            _description = defn.value("description");

            XmlDoc.Element e = defn.element("data");

            // Without a data element all four counts are zero, which checkExecutePreconditions
            // reads as no inputs and no outputs.
            if (e == null) {
                _minIn = _maxIn = _minOut = _maxOut = 0;
            } else {
                // Each bound defaults to 0 when absent; a data element with only in-max=1 gives 0
                // to 1 inputs.
                _minIn = e.intValue("in-min", 0);
                _maxIn = e.intValue("in-max", 0);
                _minOut = e.intValue("out-min", 0);
                _maxOut = e.intValue("out-max", 0);
            }

            _defn = defn.element("definition");

            _access = defn.value("access");

            // The execute mode defaults to "local" and abortability to false when the element
            // omits them.
            _emodeName = defn.stringValue("execute", "local");
            _canAbort = defn.booleanValue("can-abort", false);
        }
    }

    /**
     * One network session to the server. It owns a single NetworkConnection that is replaced
     * whenever _createNewConnection is set. Once shutdown discards the session, no socket can be
     * installed again. The methods that install, close or read the socket through nc() are
     * synchronized on this object.
     */
    public class Connection extends ServerClient.Connection {

        private NetworkConnection _nc;

        private InetAddress _connectedAddress;

        /**
         * Destination ID returned by destinationID(). It is reset after each connect to the
         * connected address text, or to the host name when no address is known.
         */
        private String _did;

        private boolean _useHttp;

        /**
         * HTTP protocol code taken from the connection details and passed unchanged to
         * Network.sendHttp.
         */
        private int _httpProto;

        /**
         * Reconnect flag, set after an ExIO in send or in an HTTP receive, after a reply that asks
         * to close, or when a multi-packet HTTP request follows more than 10 s of idle time;
         * establishConnection clears it.
         */
        private boolean _createNewConnection;

        /**
         * Time of the last connect or HTTP send, -1 before the first connect; drives the idle
         * check in send.
         */
        private long _atime;

        /**
         * Collects the certificate chain the trust manager accepted during the latest TLS
         * handshake; it is cleared before every connect attempt.
         */
        private final LastServerCertificateListener _listener = new LastServerCertificateListener();

        /**
         * Once true, nc() throws and setConnection refuses new sockets, so the session cannot be
         * revived.
         */
        private boolean _discarded;

        /**
         * Connects at once; if that fails, the base connection is closed before the original error
         * is rethrown.
         */
        private Connection() throws Throwable {
            super(RemoteServer.this);
            _createNewConnection = false;
            _atime = -1;
            _did = null;

            _useHttp = _connectionDetails.useHttp();
            _httpProto = _connectionDetails.httpProtocol();

            try {
                establishConnection();
            } catch (Throwable t) {
                super.close();
                throw t;
            }
        }

        public RemoteServer server() {

            return RemoteServer.this;
        }

        protected synchronized String destinationID() {

            return _did;
        }

        /**
         * True while a socket is held, whether or not the session was discarded.
         */
        protected synchronized boolean active() {

            if (_nc == null) {
                return false;
            }
            return true;
        }

        /**
         * The base shutdown runs first, then the socket is closed. _discarded is set last and
         * overwrites any earlier value, so a shutdown with discard false still lets
         * establishConnection install a new socket.
         */
        protected synchronized void shutdown(boolean releaseResources,
                boolean discard) throws Throwable {

            super.shutdown(releaseResources, discard);

            discardConnection();

            _discarded = discard;
        }

        /**
         * Closes any current socket, then installs nc unless the session was discarded. In that
         * case the new socket is closed and an exception thrown, so it is not left open.
         */
        private synchronized void setConnection(NetworkConnection nc)
                throws Throwable {

            discardConnection();

            if (_discarded) {
                nc.close();
                throw new Exception("Connection has been discarded");
            }

            _nc = nc;
            _connectedAddress = nc.otherPartyAddress();
        }

        /**
         * Does nothing when no socket is held, so calling it repeatedly is harmless.
         */
        private synchronized void discardConnection() throws Throwable {

            if (_nc != null) {
                _nc.close();
                _nc = null;
                _connectedAddress = null;
            }
        }

        public boolean closedOrDiscarded() {

            if (_nc == null) {
                return true;
            }
            if (_discarded) {
                return true;
            }

            return false;
        }

        /**
         * Accessor used by send and receive: it throws once the session is discarded, and
         * otherwise may return null after a shutdown, which those callers turn into ExRetry.
         */
        private synchronized NetworkConnection nc() throws Throwable {

            if (_discarded) {
                throw new Exception("Connection has been discarded");
            }

            return _nc;
        }

        /**
         * Abort flag usable both as a CanAbort and as a StreamCopy.AbortCheck; abort() writes a
         * volatile field, so a copy on another thread sees the change on its next hasBeenAborted
         * call.
         */
        private class IoAbortCheck implements CanAbort, StreamCopy.AbortCheck {
            private long _btc;

            private volatile boolean _aborted;

            public IoAbortCheck(long btc) {
                _aborted = false;
                _btc = btc;
            }

            public long bytesToCopyBeforeChecking() {
                return _btc;
            }

            public boolean hasBeenAborted() {
                return _aborted;
            }

            public void abort() throws Throwable {
                _aborted = true;
            }
        }

        /**
         * Sends one request, first replacing the socket when the reconnect flag is set, and
         * converts network I/O errors into ExRetry so the request can be retried on a fresh
         * socket.
         */
        protected void send(OutMessage request, ProgressMonitor pm)
                throws Throwable {

            /* network connection */
            NetworkConnection nc = nc();

            /* if need to connect */
            if (!_createNewConnection && _useHttp && request.nbOfPackets() > 1) {
                // An HTTP request of more than one packet after more than 10000 ms of idle time
                // forces a new socket. With _atime 5000 and now 17000, dt is 12000, so
                // establishConnection runs before sending.
                long dt = SystemClock.currentTimeMillis() - _atime;
                if (dt > 10000) {
                    _createNewConnection = true;
                }
            }

            // establishConnection returns the fresh socket, replacing the one read above; without
            // the flag, a null socket means shutdown and is reported as retryable.
            if (_createNewConnection) {
                nc = establishConnection();
            } else {
                if (nc == null) {
                    throw new ExRetry(new ExConnectionShutdown());
                }
            }

            try {

                // With a progress monitor, the copy polls pm.abort() and reports a byte count of 0
                // between checks; without one, no abort check is passed.
                StreamCopy.AbortCheck ac = null;
                if (pm != null) {
                    ac = new StreamCopy.AbortCheck() {
                        public boolean hasBeenAborted() {
                            return (pm.abort());
                        }

                        public long bytesToCopyBeforeChecking() {
                            return (0);
                        }
                    };
                }

                // HTTP path: a cookie set with setHttpCookie takes precedence over the one in the
                // connection details, and the proxy flag and credentials are passed along with
                // each request.
                if (_useHttp) {
                    /* enable network connection for http */
                    boolean viaProxy = (_proxyAddress != null);
                    String host = _connectionDetails.hostName();
                    int port = _connectionDetails.port();
                    String cookie = (_httpCookie == null) ? _connectionDetails
                            .httpCookie() : _httpCookie;
                    Network.sendHttp(host, port, _httpProto, viaProxy,
                            _proxyUser, _proxyPass, cookie, nc, request, pm,
                            ac);
                    // Records the send time for the idle check above; plain TCP sends leave it
                    // unchanged.
                    _atime = SystemClock.currentTimeMillis();
                } else {
                    /* send message */
                    Network.send(nc, request, ac);
                }
            } catch (arc.network.ExIO t) {
                // Marks the socket as broken, so the retried send reconnects instead of reusing
                // it.
                _createNewConnection = true;
                throw new ExRetry(t); // io error so retry
            }
        }

        /**
         * Waits up to the given timeout for the next message; a SocketTimeoutException becomes
         * ExReceiveTimeout, so a slow reply is reported differently from a broken link.
         */
        protected InMessage receive(int timeoutInMilliSeconds) throws Throwable {

            NetworkConnection nc = nc();
            if (nc == null) {
                throw new ExRetry(new ExConnectionShutdown());
            }

            nc.setWaitTimeout(timeoutInMilliSeconds);

            try {

                // TCP messages are read straight from the stream; only the HTTP branch turns ExIO
                // into ExRetry and flags a reconnect.
                if (!_useHttp) {

                    return Network.next(nc.input());

                } else {

                    /* receive network response */

                    try {
                        InMessage msg = Network.nextHttp(nc.input());
                        if (msg.closeAfterExecute()) {
                            // Re-establish connection for next transaction.
                            _createNewConnection = true;
                        }

                        return msg;
                    } catch (arc.network.ExIO t) {
                        _createNewConnection = true;
                        throw new ExRetry(t);
                    }
                }
            } catch (SocketTimeoutException ste) {

                throw new ExReceiveTimeout();
            }
        }

        /**
         * Lends the raw output and input streams to a protocol handler, with the wait timeout set
         * to 0 while it runs. The previous timeout is restored in finally, even when the handler
         * throws. A socket must already be held.
         */
        protected void handle(NetworkProtocolHandler nph) throws Throwable {

            if (_nc == null) {
                throw new IOException("Network connection not established.");
            }

            int previousTimeout = _nc.setWaitTimeout(0);

            try {

                nph.handle(_nc.output(0), _nc.input());

            } finally {

                _nc.setWaitTimeout(previousTimeout);
            }
        }

        /**
         * Loads the service catalogue only when precondition checking is enabled, and without
         * forcing, so a later connect reuses an already loaded map.
         */
        @Override
        protected void postConnect(ServerClient.Connection cxn, boolean reconnect)
                throws Throwable {
            if (checkPreconditions()) {
                loadServices(cxn, false);
            }
        }

        @Override
        protected void checkExecutePreconditions(String service, String args, int nbInputs,
                int minOut, int maxOut) throws Throwable {
            // Logon comes before the services are loaded (postConnect).
            if (!service.equals(SERVICE_LOGON)) {
                RemoteServer.this.checkExecutePreconditions(service, args, nbInputs, minOut,
                        maxOut);
            }
        }

        /**
         * Forces a reload of the catalogue, again only when precondition checking is on; with full
         * definitions this also sends reload=true to system.service.describe.
         */
        public void refreshCachedData(ServerClient.Connection cxn) throws Throwable {
            if (checkPreconditions()) {
                loadServices(cxn, true);
            }
        }

        /**
         * Chain accepted during the most recent connect attempt; null for an unencrypted
         * connection or when no server chain was accepted.
         */
        public X509Certificate[] serverCertificates() {

            return _listener.certificates();
        }

        /**
         * Opens a new socket, either directly by trying the known addresses or through the
         * configured proxy. It then applies buffer sizes, resets the reconnect flag and idle
         * clock, installs the socket and updates the destination ID. The old socket is closed
         * before any attempt, so a failure leaves the session without a socket.
         */
        private NetworkConnection establishConnection() throws Throwable {

            discardConnection();

            // A non-null proxy address sends the connect through the proxy overload of
            // createSource, and the addresses in the connection details are not iterated.
            InetSocketAddress ta = _proxyAddress;

            _listener.clear();

            SSLContext sslContext = null;
            // The SSL context is built on every attempt and wired to _listener, so
            // serverCertificates() reflects this handshake.
            if (_connectionDetails.encrypt()) {
                sslContext = createContext(_connectionDetails
                        .allowUntrustedServer(), _listener);
            }

            NetworkConnection nc = null;
            try {
                if (ta == null) {

                    // error keeps only the first failure of this attempt, which is also the one
                    // stored with setLastFailReason.
                    Throwable error = null;
                    int nba = _connectionDetails.numberOfAddresses();

                    /*
                     * iterate over known addresses for server. skip those that
                     * have reached fail limit
                     */
                    int nbTried = 0;
                    long now = SystemClock.currentTimeMillis();
                    // First pass: addresses marked failed are skipped, the rest are tried in
                    // order, and the loop stops at the first that connects, clearing its fail
                    // time. Each failing address gets fail time now.
                    for (int i = 0; i < nba; i++) {
                        try {

                            if (_connectionDetails.failed(i)) {
                                continue;
                            }

                            nbTried++;

                            InetSocketAddress sa = _connectionDetails
                                    .socketAddress(i);

                            nc = _tl.createSource(sa.getAddress(), sa.getPort(),
                                    _connectionDetails.encrypt(), sslContext);

                            error = null;
                            _connectionDetails.clearFailTime(i);
                            break;

                        } catch (Throwable t) {
                            if (error == null) {
                                error = t;
                                _connectionDetails.setLastFailReason(error);
                            }
                            _connectionDetails.recordFailTime(i, now);
                        }
                    }

                    /*
                     * If not every address was tried, retry those that failed
                     * before this attempt.
                     */
                    if (nc == null) {
                        // The second pass runs only when the first skipped some addresses, and it
                        // hands the same now to failedBefore. With three addresses, where address
                        // 0 is marked failed and 1 and 2 refuse, nbTried is 2 against 3, so each
                        // address is checked again.
                        if (nbTried != nba) {
                            for (int i = 0; i < nba; i++) {
                                try {
                                    if (_connectionDetails.failedBefore(i, now)) {
                                        InetSocketAddress sa = _connectionDetails
                                                .socketAddress(i);
                                        nc = _tl.createSource(sa.getAddress(),
                                                sa.getPort(),
                                                _connectionDetails.encrypt(),
                                                sslContext);
                                        error = null;
                                        _connectionDetails.clearFailTime(i);
                                        break;
                                    }
                                } catch (Throwable t) {
                                    if (error == null) {
                                        error = t;
                                        _connectionDetails
                                                .setLastFailReason(error);
                                    }
                                    _connectionDetails.recordFailTime(i, now);
                                }
                            }
                        }

                        /*
                         * Report the last recorded failure if still not
                         * connected.
                         */
                        if (nc == null) {
                            // After both passes, the error to throw is replaced by
                            // lastFailReason(). With zero addresses neither loop runs, so the
                            // error comes only from there, or is an ExConnect without a cause when
                            // that is null.
                            error = _connectionDetails.lastFailReason();
                        }

                        if (error != null) {
                            throw error;
                        }

                        if (nc == null) {
                            throw new ExConnect(_connectionDetails, null);
                        }
                    }

                } else {

                    // Proxy path: the server's host name and port go to the transport together
                    // with the proxy address and credentials.
                    nc = _tl.createSource(_connectionDetails.hostName(),
                            _connectionDetails.port(), ta.getAddress(),
                            ta.getPort(), _proxyUser, _proxyPass,
                            _connectionDetails.encrypt(), sslContext);
                }
            } catch (TransportLayer.ExConnect ce) {
                // The rethrows above happen inside this try, so a TransportLayer.ExConnect from
                // either pass is also converted here into an ExConnect carrying its cause.
                throw new ExConnect(_connectionDetails, ce.getCause());
            } catch (Throwable t) {
                throw t;
            }

            /*
             * Apply the configured send/receive buffer sizes.
             */
            if (nc != null) {
                // The static sizes are read on each connect, so changes made through
                // setSendBufferSize or setReceiveBufferSize affect only later connections.
                nc.setSendBufferSize(RemoteServer.sendBufferSize());
                nc.setRecvBufferSize(receiveBufferSize());
            }

            // setConnection must run before _did is computed, because _did reads the address that
            // setConnection stores.
            _createNewConnection = false;
            _atime = SystemClock.currentTimeMillis();
            setConnection(nc);

            _did = (_connectedAddress == null) ? _connectionDetails.hostName()
                    : _connectedAddress.toString();

            return nc;
        }

        /**
         * Per-connection override acting on the current socket; the next reconnect reapplies the
         * static sizes.
         */
        @Override
        public int setSendBufferSize(int size) throws Throwable {
            return (_nc.setSendBufferSize(size));
        }

        @Override
        public int setRecvBufferSize(int size) throws Throwable {
            return (_nc.setRecvBufferSize(size));
        }

        @Override
        public int sendBufferSize() throws Throwable {
            return (_nc.sendBufferSize());
        }

        @Override
        public int recvBufferSize() throws Throwable {
            return (_nc.recvBufferSize());
        }

    }

    /**
     * Certificate sink for NotifyingTrustManagerProvider: it keeps a copy of the latest accepted
     * server chain and ignores client chains. Copying into a new array means later changes to the
     * caller's array do not show through.
     */
    private static class LastServerCertificateListener implements
            TrustManagerListener {

        private X509Certificate[] _certificates;

        public synchronized X509Certificate[] certificates() {

            return _certificates;
        }

        public synchronized void clear() {
            _certificates = null;
        }

        public synchronized void allowedServer(X509Certificate[] certificates,
                String authType) {

            _certificates = new X509Certificate[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                _certificates[i] = certificates[i];
            }
        }

        public void allowedClient(X509Certificate[] certificates,
                String authType) {
            /* nop */
        }
    }

    /**
     * HTTP transport factory; createHttps differs only by adding setEncrypt(true).
     */
    public static RemoteServer createHttp(int ipVersion, String host, int port) {

        ConnectionDetails details = new ConnectionSpec().setTransportType(
                TransportType.HTTP).setIpVersion(ipVersion).setHostName(host)
                .setPort(port).build();

        return new RemoteServer(details);
    }

    /**
     * Guards the one-time static setup in initializeNetwork and is shared by all instances.
     */
    private static boolean _initializedNetwork = false;

    private final ConnectionDetails _connectionDetails;

    /**
     * Transport used to open sockets: TcpTransportLayer.INSTANCE unless setTransportLayer replaces
     * it, which takes effect at the next connect.
     */
    private TransportLayer _tl;

    /**
     * _proxyHost decides usingProxy() and proxy(), while _proxyAddress decides how
     * establishConnection connects; both setProxyAddress overloads set the two fields together.
     */
    private String _proxyHost;

    private InetSocketAddress _proxyAddress;

    private String _proxyUser;

    private String _proxyPass;

    /**
     * When non-null, overrides the cookie from the connection details on HTTP sends.
     */
    private String _httpCookie = null;

    /**
     * When true, an unforced loadServices returns without making any request.
     */
    private boolean _loadedServices;

    /**
     * Static, so it applies to every instance; false switches unforced loads with no service name
     * to the name-only system.service.list.
     */
    private static boolean _loadFullServiceDefn = true;

    /**
     * Null until the first loadServices; service(), services() and checkExecutePreconditions test
     * this to detect that the catalogue was never loaded.
     */
    private Map<String, Service> _services = null;

    /**
     * Cached clustering threshold in bytes: null means ask the server on next use, and
     * Long.MAX_VALUE means never cluster.
     */
    private Long _minIoSize = null;

    /**
     * Process-wide sizes read by every new connection in establishConnection.
     */
    private static volatile int _sendBufferSize = DEFAULT_SEND_RECV_BUFFER_SIZE;

    private static volatile int _recvBufferSize = DEFAULT_SEND_RECV_BUFFER_SIZE;

    /**
     * Name of the server service that minSizeToCluster queries for the threshold.
     */
    private static final String CLUSTER_MIN_IO_SIZE = "cluster.min.io.size";

    public static int sendBufferSize() {
        return (_sendBufferSize);
    }

    public static void setSendBufferSize(int size) {
        _sendBufferSize = size;
    }

    public static int receiveBufferSize() {
        return (_recvBufferSize);
    }

    public static void setReceiveBufferSize(int size) {
        _recvBufferSize = size;
    }

    public static RemoteServer createHttps(int ipVersion, String host, int port) {

        ConnectionDetails details = new ConnectionSpec().setTransportType(
                TransportType.HTTP).setEncrypt(true).setIpVersion(ipVersion)
                .setHostName(host).setPort(port).build();

        return new RemoteServer(details);

    }

    public static RemoteServer create(ConnectionSpec spec) {

        return new RemoteServer(spec.build());

    }

    /**
     * Only the host name goes to the base class; the proxy starts cleared, and the static network
     * setup is triggered, which runs only once per class.
     */
    public RemoteServer(ConnectionDetails connectionDetails) {
        super(connectionDetails.hostName(), false);

        /* default is TcpTransportLayer layer */
        _tl = TcpTransportLayer.INSTANCE;
        _connectionDetails = connectionDetails;

        /* null proxy settings */
        _proxyHost = null;
        _proxyAddress = null;
        _proxyUser = null;
        _proxyPass = null;

        /* default settings */
        _loadedServices = false;

        /* initialize the network client components */
        initializeNetwork();
    }

    public RemoteServer(InetSocketAddress address, boolean useHttp,
            boolean encrypt) {

        this(new ConnectionSpec().setSocketAddress(address).setUseHttp(useHttp)
                .setEncrypt(encrypt).build());
    }

    public RemoteServer(String host, int port, boolean useHttp, boolean encrypt) {

        this(new ConnectionSpec().setHostName(host).setPort(port).setUseHttp(
                useHttp).setEncrypt(encrypt).build());
    }

    /**
     * Create a new RemoteServer object that uses the supplied protocol,
     * hostname/ip and port number.
     * 
     * @param proto
     *            - to use. Set to RemoteServer.IPV_ANY (0) to not specify.
     *            RemoteServer.IPV_4 (4) means that only ipv4 will be used, and
     *            RemoteServer.IPV_6 (6) means only ipv6 will be used.
     * @param host
     *            - Server name or IPV4 address.
     * @param port
     *            - Server port number.
     * @param useHttp
     *            - Connect to server using http protocol.
     * @param encrypt
     *            - Connect to server using https, if true.
     */
    public RemoteServer(int proto, String host, int port, boolean useHttp,
            boolean encrypt) {
        this(new ConnectionSpec().setHostName(host).setPort(port).setIpVersion(
                proto).setUseHttp(useHttp).setEncrypt(encrypt).build());

    }

    public void enableConnectionPooling() {
        super.setConnectionPooling(true);
    }

    public void disableConnectionPooling() {
        super.setConnectionPooling(false);
    }

    public TransportLayer transportLayer() {

        return _tl;
    }

    public void setTransportLayer(TransportLayer tl) {

        _tl = tl;
    }

    /**
     * Returns null when no proxy host is set; otherwise it builds a new ProxyDetails on each call
     * from the stored address and credentials.
     */
    public ProxyDetails proxy() {

        if (_proxyHost == null) {
            return null;
        }
        return new ProxyDetails(_proxyAddress, _proxyUser, _proxyPass);
    }

    /**
     * Null clears the address but keeps any stored user and password.
     */
    public void setProxy(ProxyDetails proxyDetails) {

        if (proxyDetails == null) {
            clearProxyAddress();
        } else {
            setProxyAddress(proxyDetails.socketAddress());
            setProxyUser(proxyDetails.userName(), proxyDetails.password());
        }
    }

    public boolean usingProxy() {

        if (_proxyHost == null) {
            return false;
        }

        return true;
    }

    public String proxyHost() {

        return _proxyHost;
    }

    public int proxyPort() {

        if (_proxyAddress == null) {
            return -1;
        }

        return _proxyAddress.getPort();
    }

    public InetSocketAddress proxyAddress() {

        return _proxyAddress;
    }

    /**
     * The host name comes from the address itself through getHostName, which may do a reverse
     * lookup when the address was given by IP.
     */
    public void setProxyAddress(InetSocketAddress address) {

        _proxyHost = address.getHostName();
        _proxyAddress = address;
    }

    /**
     * Resolves the host immediately through HostAddress.getByName, while proxyHost() keeps
     * returning the string as given.
     */
    public void setProxyAddress(String host, int port) throws Throwable {

        _proxyHost = host;
        _proxyAddress = new InetSocketAddress(HostAddress.getByName(host), port);
    }

    public void clearProxyAddress() {

        _proxyHost = null;
        _proxyAddress = null;
    }

    public String proxyUser() {

        return _proxyUser;
    }

    public String proxyPassword() {

        return _proxyPass;
    }

    public void setProxyUser(String user, String password) {

        _proxyUser = user;
        _proxyPass = password;
    }

    public void setHttpCookie(String cookie) {
        _httpCookie = cookie;
    }

    /**
     * Maps http to unencrypted and https to encrypted, case-insensitively, and fills in 80 or 443
     * when the URL has no port; an https URL without a port gives port 443 with encryption. Any
     * other protocol throws before the port is examined.
     */
    public static RemoteServer create(URL url) throws Throwable {

        String proto = url.getProtocol();
        boolean encrypt;
        if (proto.equalsIgnoreCase("http")) {
            encrypt = false;
        } else if (proto.equalsIgnoreCase("https")) {
            encrypt = true;
        } else {
            throw new Exception("Cannot determine protocol");
        }

        int port = url.getPort();
        if (port == -1) {
            if (proto.equalsIgnoreCase("http")) {
                port = DEFAULT_HTTP_PORT;
            } else if (proto.equalsIgnoreCase("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }

        ConnectionDetails connectionDetails = new ConnectionSpec().setHostName(
                url.getHost()).setPort(port).setEncrypt(encrypt).build();

        return new RemoteServer(connectionDetails);
    }

    public int port() {

        return _connectionDetails.port();
    }

    public boolean http() {

        return _connectionDetails.useHttp();
    }

    public boolean encrypt() {

        return _connectionDetails.encrypt();
    }

    public ConnectionDetails connectionDetails() {

        return _connectionDetails;
    }

    /**
     * Return the network address that this object would attempt to connect to
     * (depending upon the specified IPV and port number.
     */
    public synchronized InetSocketAddress address() throws Throwable {

        return _connectionDetails.socketAddress();
    }

    /**
     * Return the address that will be used to make the connection - this is
     * dependent upon the proxy configuration.
     */
    public InetSocketAddress connectAddress() throws Throwable {

        // The proxy takes precedence: when one is set, this is the proxy's address rather than the
        // server's.
        InetSocketAddress sa;
        if (_proxyAddress == null) {
            sa = connectionDetails().socketAddress();
        } else {
            sa = _proxyAddress;
        }

        return sa;
    }

    /**
     * Each call opens a new network session, because the Connection constructor connects at once.
     */
    protected ServerClient.Connection createConnection() throws Throwable {
        return new Connection();
    }

    /**
     * Throws until loadServices has created the map; returns null for a name the map lacks.
     */
    public Service service(String name) throws Throwable {

        if (_services == null) {
            throw new Exception(
                    "Programming error: to use the RemoteServer.services method,"
                            + " call RemoteServer.setCheckPreconditions(true) before connecting.");
        }

        return _services.get(name);
    }

    public Collection<Service> services() throws Throwable {

        if (_services == null) {
            throw new Exception(
                    "Programming error: to use the RemoteServer.services method,"
                            + " call RemoteServer.setCheckPreconditions(true) before connecting.");
        }

        return _services.values();
    }

    public static void setLoadFullServiceDefn(boolean full) {

        _loadFullServiceDefn = full;
    }

    public void loadServices(ServerClient.Connection c, boolean forceReload)
            throws Throwable {

        loadServices(c, null, forceReload);
    }

    /**
     * Fetches the catalogue with one request. The map is cleared first, so a failing request
     * leaves it empty while _loadedServices keeps its previous value.
     */
    public synchronized void loadServices(ServerClient.Connection c, String service,
            boolean forceReload) throws Throwable {

        if (!forceReload && _loadedServices) {
            return;
        }

        if (_services == null) {
            _services = new HashMap<String, Service>();
        }

        _services.clear();

        // Name-only mode: entries built with Service(String) have all counts zero and no
        // definition.
        if (!_loadFullServiceDefn && service == null) {
            XmlDoc.Element r = c.execute("system.service.list", null, null,
                    null);
            Collection<String> ses = r.values("service");
            if (ses != null) {
                for (String s : ses) {
                    Service svc = new Service(s);
                    _services.put(svc.name(), svc);
                }
            }
        } else {
            // Full mode: an optional service name narrows the reply, and reload is sent only on a
            // forced reload. When a name is given, the map ends up holding just that service.
            XmlStringWriter w = new XmlStringWriter();
            if (service != null) {
                w.add("service", service);
            }
            if (forceReload) {
                w.add("reload", true);
            }
            XmlDoc.Element r = c.execute("system.service.describe", w
                    .document(), null, null);
            Collection<XmlDoc.Element> ses = r.elements("service");
            if (ses != null) {
                for (XmlDoc.Element se : ses) {
                    Service svc = new Service(se);
                    _services.put(svc.name(), svc);
                }
            }
        }

        _loadedServices = true;
    }

    /**
     * No-op unless loaded; otherwise it empties the map but keeps it non-null, so service() then
     * returns null instead of throwing.
     */
    public synchronized void clearServices() {

        if (!_loadedServices) {
            return;
        }

        _loadedServices = false;

        _services.clear();
    }

    /**
     * Validates a request against its cached Service entry. Unknown services throw
     * ExServiceNotFound, except system.logon and system.service.describe, which pass unchecked.
     */
    private void checkExecutePreconditions(String service, String args,
            int nbInputs, int minOut, int maxOut) throws Throwable {

        if (_services == null) {
            throw new Exception(
                    "Programming error: to use the RemoteServer.checkExecutePreconditions method,"
                            + " call RemoteServer.setCheckPreconditions(true) before connecting.");
        }

        Service svc = _services.get(service);
        if (svc == null) {
            if (service.equals("system.logon")) {
                return; // don't throw exception at potential chicken-or-egg
                // problem
            } else if (service.equals("system.service.describe")) {
                return;
            } else {
                throw new ExServiceNotFound(service);
            }
        }

        // Zero inputs fail only when the service needs some; otherwise the count must lie within
        // min and max. With min 1 and max 3, both 0 and 4 inputs throw ExInputMismatch, while 2
        // passes.
        if (nbInputs == 0) {
            if (svc.minNumberOfInputs() > 0) {
                throw new ExInputMismatch(service, svc.minNumberOfInputs(), svc
                        .maxNumberOfInputs(), 0);
            }
        } else {
            if (nbInputs < svc.minNumberOfInputs()
                    || nbInputs > svc.maxNumberOfInputs()) {
                throw new ExInputMismatch(service, svc.minNumberOfInputs(), svc
                        .maxNumberOfInputs(), nbInputs);
            }
        }

        // The caller's minimum must be at least the service minimum, and a bounded caller maximum
        // must not exceed the service maximum; Integer.MAX_VALUE means unbounded. For a service
        // with 0 to 1 outputs, minOut 0 with maxOut 2 throws, while maxOut Integer.MAX_VALUE
        // passes.
        if (svc.minNumberOfOutputs() > minOut) {
            throw new ExOutputMismatch(service, svc.minNumberOfOutputs(), svc
                    .maxNumberOfOutputs(), minOut);
        }
        if (maxOut != Integer.MAX_VALUE
                && svc.maxNumberOfOutputs() < maxOut) {
            throw new ExOutputMismatch(service, svc.minNumberOfOutputs(), svc
                    .maxNumberOfOutputs(), maxOut);
        }

    }

    /**
     * Static and synchronized, so concurrent first constructions run the setup once. It sets the
     * HTTP service path and registers a "cluster" resource factory whose create returns null.
     */
    private static synchronized void initializeNetwork() {

        if (_initializedNetwork) {
            return;
        }

        Network.setHttpURL(HTTP_MFLUX_SVC_URL);

        ResourceRegistry.add("cluster",
                new ResourceFactory() {
                    public Resource create(XmlDoc.Element re) throws Throwable {
                        return (null);
                    }
                });

        _initializedNetwork = true;
    }

    /**
     * Builds an SSL context from the identity and trust repositories. The permissive wrapper is
     * added only when allowUntrustedServer is true, and the notifying wrapper is applied last, so
     * it is outermost and reports accepted chains to the listener.
     */
    private static SSLContext createContext(boolean allowUntrustedServer,
            TrustManagerListener listener) {

        KeyManagerProvider keyManagerProvider = SecurityRepositories
                .identityRepository();

        TrustManagerProvider trustManagerProvider = SecurityRepositories
                .trustRepository();

        if (allowUntrustedServer) {
            trustManagerProvider = new PermissiveTrustManagerProvider(
                    trustManagerProvider);
        }

        if (listener != null) {
            trustManagerProvider = new NotifyingTrustManagerProvider(
                    trustManagerProvider, listener);
        }

        SslContextFactory sslContextFactory = new SslContextFactory(
                keyManagerProvider, trustManagerProvider);

        return sslContextFactory.createContext();
    }

    /**
     * Pooled by default.
     */
    public static ServerClient.Connection connect(Configuration cfg)
            throws Throwable {

        return connect(cfg, true);
    }

    /**
     * Validates the configuration, maps its transport to a TransportType and builds a RemoteServer
     * with the optional proxy, then opens a connection. It logs in with a token when one is
     * present, otherwise with domain, user and password when all three are set. With neither, the
     * opened connection is returned without any login call.
     */
    public static ServerClient.Connection connect(Configuration cfg,
            boolean pooled) throws Throwable {

        /*
         * Establish server connection
         */
        Configuration.Transport tp = cfg.transport();
        if (tp == null) {
            throw new Exception(
                    "Transport has not been specified in connection configuration");
        }

        if (cfg.host() == null) {
            throw new Exception(
                    "Host has not been specified in connection configuration");
        }
        if (cfg.port() == -1) {
            throw new Exception(
                    "Port has not been specified in connection configuration");
        }

        // Plain HTTPS keeps the ConnectionSpec default for untrusted servers, while HTTPS_TRUSTED
        // and HTTPS_UNTRUSTED force it off or on. Any other transport value becomes TCPIP.
        boolean allowUntrustedServer = ConnectionSpec.DEFAULT_ALLOW_UNTRUSTED_SERVER;

        TransportType type;
        if (tp.equals(Configuration.Transport.HTTP)) {
            type = TransportType.HTTP;
        } else if (tp.equals(Configuration.Transport.HTTPS)) {
            type = TransportType.HTTPS;
        } else if (tp.equals(Configuration.Transport.HTTPS_TRUSTED)) {
            type = TransportType.HTTPS;
            allowUntrustedServer = false;
        } else if (tp.equals(Configuration.Transport.HTTPS_UNTRUSTED)) {
            type = TransportType.HTTPS;
            allowUntrustedServer = true;
        } else {
            type = TransportType.TCPIP;
        }

        ConnectionDetails connectionDetails = new ConnectionSpec().setHostName(
                cfg.host()).setPort(cfg.port()).setTransportType(type)
                .setAllowUntrustedServer(allowUntrustedServer).build();

        RemoteServer s = new RemoteServer(connectionDetails);

        s.setConnectionPooling(pooled);

        // Proxy credentials are applied only when a proxy host is given, and the proxy host is
        // resolved here through setProxyAddress.
        if (cfg.proxyHost() != null) {
            s.setProxyAddress(cfg.proxyHost(), cfg.proxyPort());
            if (cfg.proxyUser() != null) {
                s.setProxyUser(cfg.proxyUser(), cfg.proxyPassword());
            }
        }

        ServerClient.Connection cxn = s.open();

        /*
         * Now connect to server
         */
        if (cfg.token() == null) {
            if (cfg.domain() != null && cfg.user() != null
                    && cfg.password() != null) {
                cxn.connect(cfg.domain(), cfg.user(), cfg.password());
            }
        } else {
            cxn.connectWithToken(cfg.tokenApp(), cfg.token());
        }

        /*
         * Done
         */
        return cxn;
    }

    /**
     * Long.MAX_VALUE stops sendInputs from clustering, since no length exceeds it;
     * enableClusteredIo resets the field to null, so the next send asks the server again.
     */
    public synchronized void disableClusteredIo() {
        _minIoSize = Long.MAX_VALUE;
    }

    public synchronized void enableClusteredIo() {
        _minIoSize = null;
    }

    /**
     * Request options with feature discovery turned off, used by the threshold query in
     * minSizeToCluster.
     */
    private static class NoFeatureRequestOptions extends RequestOptions {
        public static final RequestOptions INSTANCE = new NoFeatureRequestOptions() {
            @Override
            public boolean determineSupportedFeatures() {
                return false;
            }
        };
    }

    /**
     * Queries the cluster.min.io.size service once and caches min-size from the reply. A missing
     * value or any failure caches Long.MAX_VALUE, which disables clustering until
     * enableClusteredIo.
     */
    private synchronized long minSizeToCluster(ServerClient.Connection cxn) throws Throwable {
        if (_minIoSize == null) {
            try {
                XmlStringWriter w = new XmlStringWriter();
                w.add("service", new String[] { "if-not-exists", "ignore",
                        "name", CLUSTER_MIN_IO_SIZE });
                XmlDoc.Element re = cxn.execute(null, "service.execute", w
                        .document(), null, null, NoFeatureRequestOptions.INSTANCE);
                _minIoSize = re.longValue("reply/response/min-size",
                        Long.MAX_VALUE);
            } catch (Throwable t) {
                _minIoSize = Long.MAX_VALUE;
            }
        }
        return _minIoSize;
    }

    @Override
    protected List<String> supportedOutputProtocols() {
        return SUPPORTED_FEATURES;
    }

    /**
     * Decides whether inputs go straight to a cluster node. It returns null unless at least one
     * input is longer than the threshold. With a threshold of 1000000 and inputs of 500 and
     * 2000000 bytes, both inputs go through createClusterIoJob, not only the large one.
     */
    @Override
    protected List<SentInput> sendInputs(ServerClient.Connection cxn, List<Input> inputs)
            throws Throwable {

        long minSize = minSizeToCluster(cxn);

        boolean haveMinSize = false;
        for (Input i : inputs) {
            if (i.length() > minSize) {
                haveMinSize = true;
                break;
            }
        }
        if (!haveMinSize) {
            return (null);
        }

        List<SentInput> sis = new ArrayList<SentInput>(inputs.size());
        for (Input i : inputs) {
            SentInput si = createClusterIoJob(cxn, i);
            if (si == null) {
                /*
                 * Failed, use receiver protocol instead...
                 */
                if (inputs.size() == 1) {
                    return (null);
                } else {
                    sis.add(new SentInput(0, null));
                }
            } else {
                sis.add(si);
            }
        }

        return (sis);
    }

    /**
     * Asks the main server for a cluster write job, then streams the input to the chosen node. It
     * returns null when the reply has no ticket (-1) or no node element, leaving the caller to
     * fall back.
     */
    private SentInput createClusterIoJob(ServerClient.Connection cxn, Input i)
            throws Throwable {

        /*
         * Create cluster io write job
         */
        XmlStringWriter w = new XmlStringWriter();
        w.add("cluster", true);
        if (i.store() != null) {
            w.add("store", i.store());
        }
        if (i.type() != null) {
            w.add("type", i.type());
        }
        if (i.typeExt() != null) {
            w.add("ext", i.typeExt());
        }

        // The input's own checksum is the fallback; a csum in the node's reply replaces it.
        Long csum = i.checkSum();

        XmlDoc.Element re = cxn.execute("server.io.job.create", w.document());
        long ticket = re.longValue("ticket", -1);
        if (ticket == -1) {
            return (null);
        }
        
        XmlDoc.Element ne = re.element("node");
        if (ne == null) {
            return (null);
        }

        /*
         * Connect to node and open a cluster io write session - this will block
         * until the object has been written (at which point we get a checksum).
         */
        String host = ne.value("host");
        int port = ne.intValue("port");
        boolean http = ne.booleanValue("http");
        boolean encrypt = ne.booleanValue("encrypt");
        long nodeTicket = ne.longValue("ticket");
        String token = ne.stringValue("token");

        // A separate server object for the node; the token from the job reply, set as the security
        // context, authorises the session there.
        RemoteServer rs = ClusterNodes.server(host, port, http, encrypt);
        ServerClient.Connection ccxn = rs.open();
        try {
            ccxn.setSecurityContext(new SecureToken(token));
            /*
             * Use progress monitor of local connection
             */
            ccxn.setProgressMonitor(cxn.progressMonitor());

            XmlStringWriter ww = new XmlStringWriter();
            ww.add("id", nodeTicket);
            ww.add("complete", true);
            // Asks the node to generate the checksum only when the input lacks one.
            if (!i.haveCheckSum()) {
                ww.add("gen-csum", true);
            }
    
            re = ccxn.execute("cluster.io.write", ww.document(), i, null);
        } finally {
            // Detaches the borrowed progress monitor before closing, so the node connection stops
            // reporting into the caller's monitor.
            ccxn.setProgressMonitor(null);
            ccxn.close();
        }
        XmlDoc.Element cse = re.element("csum");
        if (cse != null) {
            csum = cse.longValue();
        }

        // The main-server ticket, not the node ticket, identifies the sent input.
        return (new SentInput(ticket, csum));

    }

    /**
     * Only the cluster protocol is handled; outputs with any other protocol name are ignored here.
     */
    @Override
    protected void receiveOutput(String protocol, XmlDoc.Element re, Output output)
            throws Throwable {
        if (protocol.equalsIgnoreCase("cluster")) {
            receiveClusterOutput(re, output);
        }
    }

    /**
     * Fetches an output held on a cluster node. It connects with the node details from the reply,
     * authorises with its token, and streams the cluster.io.read result into out. The token is
     * released and the node connection closed even on failure.
     */
    private void receiveClusterOutput(XmlDoc.Element re, Output out)
            throws Throwable {
        XmlDoc.Element ne = re.element("node");
        String host = ne.value("host");
        int port = ne.intValue("port");
        boolean http = ne.booleanValue("http");
        boolean encrypt = ne.booleanValue("encrypt");
        long tid = ne.longValue("ticket");
        String token = ne.value("token");

        RemoteServer rs = ClusterNodes.server(host, port, http, encrypt);
        ServerClient.Connection cxn = rs.open();

        try {
            cxn.setSecurityContext(new SecureToken(token));
            /*
             * Open reader session on node and receive file, write into output.
             */
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", tid);
            w.add("complete", true);
            cxn.execute("cluster.io.read", w.document(), null, out);
        } finally {
            cxn.setSecurityContext(null); // release the token
            cxn.close();
        }
    }

}
