package arc.mf.client;

/**
 * Default server connection. Each thread holds its own reference-counted
 * connection to the server given by the shared ServerClient.
 * <p>
 * 
 */
public class DefaultServer {

	/** Thread local instance of a server connection to the default server */
	private static ThreadLocal SERVER_CONNECTION = new ThreadLocal();

	/** The current client */
	private static ServerClient _client;

	/**
	 * Set the ServerClient.
	 * 
	 * @param client
	 *            The ServerClient
	 */
	public synchronized static void setServerClient(ServerClient client) {
		_client = client;
	}

	/**
	 * Returns the current ServerClient.
	 * 
	 * @return The ServerClient.
	 */
	public synchronized static ServerClient serverClient() {
		return _client;
	}

	/**
	 * Returns a connection to the default server.
	 * 
	 * @return connection.
	 */
	public static ServerClient.Connection acquire(String sid) throws Throwable {
		return acquire(null, sid);
	}

	/**
	 * Returns a connection to the default server.
	 * 
	 * @return connection.
	 */
	public static ServerClient.Connection acquire(Object ctx, String sid)
			throws Throwable {
		if (_client == null) {
			throw new Exception(
					"ServerClient does not know whether the server is local or remote. DefaultServer.setServerClient() has not been called");
		}
		ServerClient.Connection cxn = (ServerClient.Connection) SERVER_CONNECTION
				.get();
		if (cxn == null) {
			cxn = _client.open();
			// No exception arose during connection. Keep the connection open
			// for the duration of the session
			SERVER_CONNECTION.set(cxn);
		}
		cxn.setContext(ctx);
		if (sid != null) {
			cxn.reconnect(sid);
		}
		cxn.incRc();
		return cxn;
	}

	/**
	 * Notify that we are finished with the server connection. If the reference
	 * count is at zero, the server connection will be closed.
	 * 
	 * @throws Throwable
	 */
	public static void release() throws Throwable {
		ServerClient.Connection cxn = (ServerClient.Connection) SERVER_CONNECTION
				.get();
		if (cxn == null) {
			return;
		}
		if (cxn.decRc() == 0) {
			SERVER_CONNECTION.set(null);
			cxn.close();
		}
	}

	/**
	 * Returns an output connection to the default server.
	 * 
	 * @return output connection
	 */
	public static ServerClient.Output output() throws Throwable {
		if (_client == null) {
			throw new Exception(
					"ServerClient does not know whether the server is local or remote. DefaultServer.setServerClient() has not been called");
		}
		return _client.createOutput();
	}
}
