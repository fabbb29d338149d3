package arc.mf.client;

import arc.clock.SystemClock;
import arc.utils.DataSize;
import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Pings the server, connected through the given server connection (cxn).
 * Returns the size echoed, and the roundtrip time.
 */
public class ConnectionPinger implements
		ClientTask<XmlDoc.Element> {

	private final long _size;
	private final int _sendBufferSize;
	private final int _numberOfThreads;
	private final boolean _cluster;

	/**
	 * Constructs an instance of the ConnectionPinger.
	 * 
	 * @param size
	 *            The size, in bytes, of the args (transported over and back again).
	 * @param sendBufferSize 
	 * 			  Set the size of the underlying socket send buffer. Ignored if set to -1.
	 * @param numberOfThreads
	 *            Number of threads to be used (for bulk transports)
	 * @param cluster
	 *            Only interesting if cxn is a RemoteServer: if true, the ping
	 *            is sent through a RemoteServerCluster built on the
	 *            connection.
	 */
	public ConnectionPinger(long size, int sendBufferSize, int numberOfThreads, boolean cluster) {
		_size = size;
		_sendBufferSize = sendBufferSize;
		_numberOfThreads = numberOfThreads;
		_cluster = cluster;
	}

	/**
	 * Sends a ping of size _size to the underlying transport connection via the
	 * ServerClient.Connection cxn. Returns the size echoed, and the roundtrip
	 * time.
	 */
	public XmlDoc.Element execute(ServerClient.Connection connection)
			throws Throwable {
		int prevSendBufferSize = connection.sendBufferSize();
		if (_numberOfThreads == 1) {
			if (_sendBufferSize != -1) {
				int size = connection.setSendBufferSize(_sendBufferSize);
				if (size != _sendBufferSize) {
					System.out.println("Warning: Send buffer size requested: " + _sendBufferSize + ", but set to: "
							+ size);
				}
			}
			try {
				return convertToPingElement(doPing(connection, _size, _cluster), true);
			} finally {
				if(_sendBufferSize != -1) {
					connection.setSendBufferSize(prevSendBufferSize);
				}
			}
		}

		// //////////////////////////////////////////////////////////////////////////
		// ////// multi-threaded version
		// //////////////////////////////////////////////////////////////////////////
		//
		// each thread pings an equal share of the total size
		long psize = _size / _numberOfThreads;
		List<ServerClient.Connection> connections = new ArrayList<ServerClient.Connection>(_numberOfThreads);
		try {
			List<PingTask> tasks = new ArrayList<PingTask>(_numberOfThreads);
			for (int i = 0; i < _numberOfThreads; i++) {
				ServerClient.Connection cx = connection.duplicate(true);
				if (_sendBufferSize != -1) {
					cx.setSendBufferSize(_sendBufferSize);
				}
				connections.add(cx);
				PingTask task = new PingTask(cx, psize, _cluster);
				tasks.add(task);
				// The task waits for its start signal before pinging.
				Thread thread = new Thread(task);
				thread.start();
			}
			XmlDoc.Element re = new XmlDoc.Element("pings");
			re.add(new XmlDoc.Attribute("nb-threads", String
					.valueOf(_numberOfThreads)));

			long total = 0;
			long t1 = SystemClock.currentTimeMillis();
			for (PingTask task : tasks) {
				task.start();
			}
			for (PingTask task : tasks) {
				XmlDoc.Element pr = task.result();
				total += pr.longValue("size/@bytes");
				re.add(convertToPingElement(pr, false));
			}
			long t2 = SystemClock.currentTimeMillis();
			long tms = t2 - t1;
			double secs = tms / 1000.0;
			XmlDoc.Element te = new XmlDoc.Element("total", String
					.valueOf(total));
			te.add(new XmlDoc.Attribute("units", "bytes"));
			re.add(te);
			te = new XmlDoc.Element("time", String.valueOf(secs));
			te.add(new XmlDoc.Attribute("units", "seconds"));
			re.add(te);
			te = new XmlDoc.Element("rate", DataSize.bytesToUnitSizePerSecond(
					total, secs));
			te.add(new XmlDoc.Attribute("units", DataSize.bytesToUnitsPerSecond(
					total, secs)));
			re.add(te);
			return re;
		} finally {
			for (ServerClient.Connection cxn : connections) {
				if(prevSendBufferSize != -1) {
					cxn.setSendBufferSize(prevSendBufferSize);
				}
				cxn.close(false);
			}
		}
	}

	/**
	 * Convert a ping element from the server output into a "ping" element
	 * carrying the controller or cluster-node identifier (as an element or as
	 * an attribute) followed by the elements of the server output.
	 */
	private XmlDoc.Element convertToPingElement(XmlDoc.Element pr,
			boolean addAsElements) {

		// Create a new ping element to accomodate the node identifier
		XmlDoc.Element pe = new XmlDoc.Element("ping");

		// If the data came from a controller, add the node id.
		XmlDoc.Attribute cna = pr.attribute("controller");
		if (cna == null) {
			// Try the cluster-node attribute instead
			cna = pr.attribute("cluster-node");
			if (cna != null) {
				if (addAsElements) {
					pe.add(new XmlDoc.Element(cna.name(), cna.value()));
				} else {
					pe.add(cna);
				}
			}
		} else {
			if (addAsElements) {
				pe.add(new XmlDoc.Element(cna.name(), cna.value()));
			} else {
				pe.add(cna);
			}
		}
		pe.addAll(pr.elements());
		return pe;
	}

	private static XmlDoc.Element doPing(ServerClient.Connection connection,
			long size, boolean cluster) throws Throwable {

		long start = SystemClock.currentTimeMillis();
		XmlDoc.Element r;
		if (cluster) {
			ServerClient sc = connection.client();
			if (sc instanceof RemoteServer) {
				RemoteServerCluster c = new RemoteServerCluster(connection);
				r = c.ping(size);
			} else {
				r = connection.ping(size);
			}
		} else {
			r = connection.ping(size);
		}
		long end = SystemClock.currentTimeMillis();
		long pingDuration = end - start;
		double secs = pingDuration / 1000.0;
		XmlDoc.Element timeElement = new XmlDoc.Element("call-time", String
				.valueOf(secs));
		timeElement.add(new XmlDoc.Attribute("units", "seconds"));
		r.add(timeElement);
		return r;
	}

	private static class PingTask implements Runnable {
		private ServerClient.Connection _connection;
		private long _size;
		private boolean _cluster;
		private Throwable _error;
		private XmlDoc.Element _result;
		private boolean _started;
		private boolean _completed;

		public PingTask(ServerClient.Connection connection, long size,
				boolean cluster) {
			_connection = connection;
			_size = size;
			_cluster = cluster;
			_error = null;
			_result = null;
			_started = false;
			_completed = false;
		}

		public synchronized void start() {
			if (!_started) {
				_started = true;
				notify();
			}
		}

		public synchronized void waitToComplete() throws Throwable {
			while (!_completed) {
				try {
					wait();
				} catch (Throwable t) {
				}
			}
			if (_error != null) {
				throw _error;
			}
		}

		public XmlDoc.Element result() throws Throwable {
			start();
			waitToComplete();
			return _result;
		}

		public synchronized void run() {
			try {
				// wait for start signal
				while (!_started) {
					try {
						wait();
					} catch (Throwable t) {
					}
				}
				_result = doPing(_connection, _size, _cluster);
			} catch (Throwable t) {
				_error = t;
			} finally {
				_completed = true;
				notify();
			}
		}
	}

}
