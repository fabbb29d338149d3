package arc.mf.client;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class providing an event-based publish/subscribe mechanism on a server
 * event channel.
 * <P>
 * 
 * 
 */
public class EventChannel {

	public static final String EVENT_SUBSCRIBE = "event:subscribe";

	public static final String EVENT_UNSUBSCRIBE = "event:unsubscribe";

	private static final String EVENT_CHANNEL_PRIMARY = "ec:primary";

	private static final String EVENT_CHANNEL_SECONDARY = "ec:secondary";

	/**
	 * Convenience handler for event-based communications. Client code that
	 * wishes to receive events should implement this interface.
	 * <p>
	 * 
	 */
	public interface Processor {

		/**
		 * Process an incoming message. This implementation will be presented
		 * with a reference to the subscriber, the message type and the
		 * message.
		 * 
		 * @param sender
		 *            the subscriber who sent the message.
		 * @param messageType
		 *            the type of message being sent.
		 * @param message
		 *            the message receive string.
		 */
		void receive(Subscriber sender, String messageType, String message)
				throws Throwable;
	}

	/**
	 * An event subscriber.
	 * <p>
	 * 
	 */
	public static class Subscriber {

		private long _session;

		private String _domain;

		private String _user;

		private Subscriber(long session, String domain, String user) {
			_session = session;
			_domain = domain;
			_user = user;
		}

		/** The session id */
		public long sid() {
			return _session;
		}

		/** The domain for the subscriber */
		public String domain() {
			return _domain;
		}

		/** The user for the subscriber */
		public String user() {
			return _user;
		}

		// / Standard overrides for collections
		public int hashCode() {
			return (int) sid();
		}

		public boolean equals(Object o) {
			if (o instanceof Subscriber) {
				Subscriber s = (Subscriber) o;
				if (s.sid() == sid()) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Creates a default event channel manager for the given server and given
	 * channel. This channel is not initially connected.
	 * 
	 * @param client
	 *            The server client
	 * @param channel
	 *            The event channel to subscribe to
	 */
	public EventChannel(ServerClient client, String channel) {
		_cxn = null;
		_client = client;
		_channel = channel;
		_w = new XmlStringWriter();
		_receiver = null;
	}

	/**
	 * Opens a primary connection with the given domain/user/password and
	 * subscribes it to the channel. If a Processor is given, a duplicate of
	 * the connection is handed to a receiver thread, which subscribes as a
	 * secondary and passes incoming events to the processor.
	 * <p>
	 * Implicitly calls {@link #disconnect()} before it creates the new
	 * connection.
	 * 
	 * @param domain
	 *            the domain
	 * @param user
	 *            the user identifier
	 * @param password
	 *            password
	 * @param p
	 *            user-level implementation of the Processor interface, used to
	 *            process incoming events, or null to receive nothing. This
	 *            should be a 'light' processor. If heavy-weight processing is
	 *            required, then the event should be passed on to a new thread.
	 * @return information about the subscriber
	 * @throws Throwable
	 */
	public Subscriber connect(String domain, String user, String password,
			Processor p) throws Throwable {
		disconnect();

		// Open the primary connection
		_cxn = _client.open();
		_cxn.connect(domain, user, password);

		// Subscribe this connection to the channel
		subscribe();

		// Set up the call back receiver mechanism. This is run in the
		// callback thread so it doesn't interfere with server commands
		if (p == null) {
			_receiver = null;
		} else {
			// Duplicate the connection for the receiver thread
			_receiver = new Receiver(this, _cxn.duplicate(false), _channel, p);
			Thread t = new Thread(_receiver);
			t.start();
		}
		return new Subscriber(_cxn.sid(), domain, user);
	}

	/**
	 * Publishes an event message on this channel. The channel must have been
	 * connected with connect() first.
	 * 
	 * @param type
	 *            message type.
	 * @param payload
	 *            message body.
	 */
	public void publish(String type, String payload) throws Throwable {
		if (_cxn == null) {
			throw new Exception(
					"Cannot publish - event channel not connected for publication");
		}

		_w.clear();
		_w.add("type", type);
		_w.add("channel", _channel);
		_w.add("payload", payload);
		_cxn.execute("event.publish", _w.document(), null, null);
	}

	/**
	 * Unsubscribe and close the primary connection, and stop the receiver.
	 * 
	 * @throws Throwable
	 */
	public void disconnect() throws Throwable {

		try {
			if (_cxn != null) {
				try {
					unsubscribe();
				} finally {
					_cxn.close();
					_cxn = null;
				}
			}
		} finally {
			if (_receiver != null) {
				_receiver.stop();
				_receiver = null;
			}
		}
	}

	/**
	 * Return the current active subscribers for this channel
	 * 
	 * @return a collection of subscribers
	 */
	public synchronized Collection currentSubscribers() throws Throwable {

		_w.clear();
		_w.add("channel", _channel);
		XmlDoc.Element r = _cxn.execute("event.channel.describe",
				_w.document(), null, null);
		Collection se = r.elements("channel/subscriber");
		if (se == null) {
			return null;
		}
		Collection cs = new Vector(se.size());
		for (Iterator it = se.iterator(); it.hasNext();) {
			XmlDoc.Element e = (XmlDoc.Element) it.next();
			String type = e.value("type");
			if (type == null || (!type.equals(EVENT_CHANNEL_SECONDARY))) {
				long session = e.longValue("session");
				String domain = e.value("domain");
				String user = e.value("user");
				cs.add(new Subscriber(session, domain, user));
			}
		}
		return cs;
	}

	// //
	// Private routines
	// //

	/*
	 * Send subscription message to Mediaflux for this caller. If this
	 * method returns then this connection is subscribed to the channel.
	 */
	private void subscribe() throws Throwable {

		_w.clear();
		_w.add("channel", _channel);
		_w.add("type", EVENT_CHANNEL_PRIMARY);
		_w.add("notify", "true");
		_cxn.execute("event.subscribe", _w.document(), null, null);
	}

	/*
	 * Send unsubscribe request to remote host
	 */
	private void unsubscribe() throws Throwable {

		_w.clear();
		_w.add("channel", _channel);
		_cxn.execute("event.unsubscribe", _w.document(), null, null);
	}

	/*
	 * Field data
	 */
	private ServerClient _client; // The client being used

	private String _channel; // The channel being used

	private ServerClient.Connection _cxn; // The connection to Mediaflux

	private XmlStringWriter _w;

	private Receiver _receiver;

	// /
	// Helper class for handling the callbacks. See EventChannel.Processor.
	// /
	private static class Receiver implements Runnable {

		public Receiver(EventChannel ec, ServerClient.Connection cxn,
				String channel, Processor p) {
			_ec = ec;
			_cxn = cxn;
			_channel = channel;
			_processor = p;
			_running = true;
		}

		public synchronized void stop() {

			if (_running) {
				_running = false;
				try {
					if (_cxn != null) {
						_cxn.close();
					}
				} catch (Throwable t) {
				}
				_cxn = null;
			}
		}

		// / The Runnable Interface, which will process the incoming events
		public void run() {

			boolean running;
			synchronized (this) {
				running = _running;
			}

			XmlStringWriter w = XmlWriter.Pool.get();
			try {

				// Communicate the subscription to Mediaflux from this connection
				w.add("channel", _channel);
				w.add("type", EVENT_CHANNEL_SECONDARY);
				w.add("notify", "false");
				_cxn.execute("event.subscribe", w.document(), null, null);
				w.clear();
				w.add("channel", _channel);

				// Process the callbacks
				while (running) {
					try {
						XmlDoc.Element r = _cxn.execute("event.next",
								w.document(), null, null).element("event");
						if (r != null) {
							String type = r.value("type");
							long sid = r.longValue("from/session");
							String domain = r.value("from/domain");
							String user = r.value("from/user");
							String message = r.value("payload");
							try {
								_processor.receive(new Subscriber(sid, domain,
										user), type, message);
							} catch (Throwable t) {
								// The processor's failure loses this event only;
								// the receiver goes on with the next.
								t.printStackTrace();
							}
						}

					} catch (InterruptedException e) {
						// Ignore interruptions and check whether to go on
					}
					// Go round again
					if (running) {
						synchronized (this) {
							running = _running;
						}
					}
				}

				// Final close of the socket
				try {
					synchronized (this) {
						if (_cxn != null) {
							_cxn.close();
							_cxn = null;
						}
					}
				} catch (Throwable t) {
				}

			} catch (Throwable t) {
				// Stack trace - too late to do anything else
				t.printStackTrace();

			} finally {
				XmlWriter.Pool.put(w);
			}
		}

		private EventChannel _ec;

		private ServerClient.Connection _cxn;

		private String _channel;

		private Processor _processor;

		private boolean _running;
	}

	// /
	// Helpers
	// /
	private Collection _subscribers = null;

}
