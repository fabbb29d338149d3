/*
 * Pools ServerClient connections as a stack of wrapper Connection objects. createConnection pops a
 * pooled wrapper or wraps a fresh client connection, then applies the pool's current security
 * context. A wrapper forwards messaging, buffer and identity calls to its inner connection. Shut
 * down without releasing resources while its inner connection is active, it pushes itself back
 * onto the pool. Shut down with release, it shuts its inner connection down as well and, when
 * discarding, drops it so later connection() calls throw. shutdown() empties the pool and shuts
 * down each inner connection with release and discard.
 */
package arc.mf.client;

import arc.message.InMessage;
import arc.message.OutMessage;
import arc.utils.ProgressMonitor;

import java.util.Stack;

/**
 * Manages a connection pool via ServerClient.
 * 
 *
 */
public class ServerConnectionPool {

    private ServerClient _client;

    private SecureContext _ctx;

    private Stack<ServerClient.Connection> _connections;

    public ServerConnectionPool(ServerClient client, SecureContext ctx) {
        _client = client;
        _ctx = ctx;
        _connections = new Stack<ServerClient.Connection>();
    }

    /**
     * Affects only connections handed out after this call, since the context is applied in
     * createConnection.
     */
    public synchronized void setSecurityContext(SecureContext ctx) {
        _ctx = ctx;
    }

    public ServerClient client() {
        return _client;
    }

    /**
     * Create a new connection, or re-use a pooled connection if one is
     * available.
     */
    public synchronized ServerClient.Connection createConnection()
            throws Throwable {
        ServerClient.Connection cxn;
        if (_connections.isEmpty()) {
            cxn = _client.createConnection();
            cxn = new Connection(this, cxn);
        } else {
            // Last in, first out: the most recently released wrapper is reused first.
            cxn = _connections.pop();
        }
        // Applied on reuse too, so a pooled connection picks up a context changed by
        // setSecurityContext since it was released.
        cxn.setSecurityContext(_ctx);
        return cxn;
    }

    public synchronized void shutdown() throws Throwable {
        while (!_connections.isEmpty()) {
            // Every stacked entry is a wrapper, because only wrappers are pushed in release, so
            // the cast holds.
            Connection cxn = (Connection) _connections.pop();
            cxn.connection().shutdown(true, true);
        }
    }

    /**
     * Reached from a wrapper's shutdown without resource release; an inactive connection is
     * dropped instead of pooled.
     */
    private synchronized void release(ServerClient.Connection cxn) {
        if (!cxn.active()) {
            // inactive connections are not pooled
            return;
        }
        _connections.push(cxn);
    }

    public static class Connection extends ServerClient.Connection {

        private ServerConnectionPool _pool;

        private ServerClient.Connection _cxn;

        public Connection(ServerConnectionPool pool, ServerClient.Connection cxn) {
            super(pool.client());
            _pool = pool;
            _cxn = cxn;
        }

        /**
         * Throws once discard() has cleared the inner connection, so forwarded messaging calls
         * fail after a discarding shutdown.
         */
        public synchronized ServerClient.Connection connection()
                throws Throwable {
            if (_cxn == null) {
                throw new Exception("Connection has been discarded");
            }
            return _cxn;
        }

        @Override
        protected InMessage receive(int timeoutInMilliSeconds) throws Throwable {
            return connection().receive(timeoutInMilliSeconds);
        }

        @Override
        protected void send(OutMessage request, ProgressMonitor pm)
                throws Throwable {
            connection().send(request, pm);
        }

        @Override
        protected void handle(NetworkProtocolHandler nph) throws Throwable {
            connection().handle(nph);
        }

        @Override
        protected void postConnect(ServerClient.Connection cxn, boolean reconnect)
                throws Throwable {
            // Passes this wrapper, not the given cxn, so the inner connection's post-connect work
            // is tied to the wrapper handed out by the pool.
            connection().postConnect(this, reconnect);
        }

        @Override
        public void refreshCachedData(ServerClient.Connection cxn)
                throws Throwable {
            _cxn.refreshCachedData(this);
        }

        private synchronized void discard() {
            _cxn = null;
        }

        @Override
        protected void shutdown(boolean releaseResources, boolean discard)
                throws Throwable {
            // The superclass shutdown runs first, before the inner connection is shut down or the
            // wrapper is pooled.
            super.shutdown(releaseResources, discard);
            if (releaseResources) {
                _cxn.shutdown(true, discard);
                if (discard) {
                    discard();
                }
            } else {
                // Here the inner connection stays open and the wrapper returns to the pool for
                // reuse by createConnection.
                if (_cxn.active()) {
                    _pool.release(this);
                }
            }
        }

        /**
         * Set the size of the send buffer associated with this connection.
         * 
         * @return Actual size set.
         */
        @Override
        public int setSendBufferSize(int size) throws Throwable {
            // Returns the inner connection's actual size, which may differ from the one asked for.
            return _cxn.setSendBufferSize(size);
        }

        /**
         * Set the size of the receive buffer associated with this connection.
         * 
         * @return Actual size set.
         */
        @Override
        public int setRecvBufferSize(int size) throws Throwable {
            return _cxn.setRecvBufferSize(size);
        }

        @Override
        public int sendBufferSize() throws Throwable {
            return _cxn.sendBufferSize();
        }

        @Override
        public int recvBufferSize() throws Throwable {
            return _cxn.recvBufferSize();
        }

        @Override
        public String destinationID() {
            return _cxn.destinationID();
        }
    }

}
