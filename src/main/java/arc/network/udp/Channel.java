package arc.network.udp;

import arc.clock.SystemClock;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.utils.ObjectUtil;
import arc.utils.Predicate;
import arc.utils.StringUtil;
import arc.utils.Transform;
import arc.xml.XmlDoc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of UDP channels. Every created channel is held in a static registry keyed by name, and
 * several channels can share one name.
 */
public abstract class Channel {
	
	public enum Direction {INPUT, OUTPUT};
	
	private ChannelDescriptor _cd;
	private DatagramSocket _socket;
	private Long _startTime;
	private ChannelStatusListener _statusListener;
	
	/**
	 * The TreeMap keeps names sorted, so channels() lists channels in name order. Access is
	 * guarded by synchronizing on this map.
	 */
	private static Map<String,List<Channel>> _channels =
			new TreeMap<String,List<Channel>>();
	
	public Channel(ChannelDescriptor cd) {
		_cd = cd;
	}
	
	public abstract Direction direction();
	
	public String type() {
		return _cd.type();
	}
	
	/**
	 * Get the name of the channel.
	 * 
	 * @return Name of channel
	 */
	public String name() {
		return _cd.name();
	}
	
	/**
	 * Get the name of the application attached to the channel.
	 * 
	 * @return Application name.
	 */
	public String application() {
		return _cd.application();
	}
	
	/**
	 * Get the IP address of the channel. If the channel is multicast, then the
	 * address will be a multicast IP address.
	 * 
	 * @return IP address of the channel.
	 */
	public InetAddress address() {
		return _cd.address();
	}
	
	/**
	 * Get the port number of the channel.
	 * 
	 * @return Port number of the channel.
	 */
	public int port() {
		return _cd.port();
	}
	
	public ChannelDescriptor descriptor() {
		return _cd;
	}
	
	public boolean isMulticast() {
		return _cd.isMulticastAddress();
	}
	
	public ChannelStatistics statistics() {
		// Default behavior is to return null. Derived classes may override.
		return null;
	}
	
	/**
	 * Set the channel's listener. This listener will be used as the callback
	 * mechanism by the server to obtain information about the channels state 
	 * which is provided as an XML document.
	 * 
	 * @param listener The status listener.
	 */
	public void setChannelStatusListener(ChannelStatusListener listener) {
		_statusListener = listener;
	}
	
	/**
	 * Callback method to obtain the channel's "status" in the form of an XML
	 * document, as provided by the status listener.
	 * 
	 * @return Channel status, or null if no status listener has been set.
	 */
	public XmlDoc.Element status() {
		if (_statusListener == null)
			return null;
		return _statusListener.status();
	}
	
	/**
	 * Equality is decided by the descriptors alone. removeFromChannels therefore removes the first
	 * equal entry, which may be another instance with an equal descriptor.
	 */
	public boolean equals(Object o) {
		if (o instanceof Channel)
			return ObjectUtil.equals(_cd, ((Channel)o)._cd);
		return false;
	}
	
	/**
	 * A channel counts as started while it holds a socket. closeSocket returns it to not started.
	 */
	synchronized public boolean started() {
		if (_socket == null)
			return false;
		return true;
	}
	
	public Long startTime() {
		return _startTime;
	}
	
	public abstract boolean start() throws Throwable;
	
	public abstract boolean stop();
	
	/**
	 * A channel holds only one socket, and a second call throws until closeSocket runs. Multicast
	 * joins the group on a socket bound to the port on all interfaces, while unicast binds to the
	 * exact address.
	 */
	protected synchronized DatagramSocket createLocalSocket(
			InetAddress address, int port, int timeout) 
	throws Throwable {
		if (_socket != null)
			throw new AssertionError("Network (UDP) channel (name="+name()+") already started");
		if (address.isMulticastAddress()) {
			MulticastSocket ms = new MulticastSocket(port);
			ms.setReuseAddress(true);
			ms.joinGroup(address);
			_socket = ms;
		} else {
			InetSocketAddress sa = new InetSocketAddress(address, port);
			// Created unbound so that reuse can be set before bind.
			_socket = new DatagramSocket(null);
			try {
				_socket.setReuseAddress(true);
				_socket.bind(sa);
			} catch (Throwable t) {
				// A socket that could not be bound is closed, and the channel stays not started.
				closeSocket();
				throw t;
			}
		}
		// A timeout of 0 makes receives block forever.
		_socket.setSoTimeout(timeout);
		_startTime = SystemClock.currentTimeMillis();
		return _socket;
	}
	
	protected synchronized boolean closeSocket() {
		if (_socket == null)
			return false;
		_socket.close();
		_socket = null;
		_startTime = null;
		return true;
	}
	
	/**
	 * Matches a channel of any type.
	 */
	public static boolean exists(String name) {
		return exists(null, name);
	}
	
	public static boolean exists(String type, String name) {
		synchronized (_channels) {
			List<Channel> cs = _channels.get(name);
			if (cs == null)
				return false;
			if (type == null)
				return true;
			for (Channel c : cs)
				if (StringUtil.equals(type, c.type()))
					return true;
			return false;
		}
	}
	
	public static boolean exists(ChannelFilter f) {
		synchronized (_channels) {
			for (List<Channel> cs : _channels.values())
				for (Channel c : cs)
					if (f.matches(c))
						return true; 
			return false;
		}
	}
	
	/**
	 * A null address or port matches any value.
	 */
	public static boolean exists(String type, String name, InetAddress address, Integer port) {
		boolean exists = false;
		List<Channel> channels = channels(type, name, address, port);
		if (!CollectionUtil.isEmpty(channels)) {
			exists = true;
		}
		return exists;
	}

	public static List<Channel> channels() {
		return channels(null, null);
	}
	
	public static List<Channel> channels(String name) {
		return channels(null, name);
	}
	
	public static List<Channel> channels(String type, String name, final InetAddress ia, final Integer port) {
		// This may return null, which is passed straight back.
		List<Channel> cs = channels(type, name);
		if (cs == null) {
			return cs;
		}
		if (ia == null && port == null) {
			return cs;
		}
		return Transform.filter(
				cs, 
				new Predicate<Channel>() {

					@Override
					public boolean eval(Channel c) throws Throwable {
						if (ia != null) {
							if (!c.descriptor().address().equals(ia)) {
								return false;
							}
						}
						if (port != null) {
							// port is an Integer. Comparing it with an int unboxes it, so the
							// values are compared numerically.
							if(c.descriptor().port() != port) {
								return false;
							}
						}
						return true;
					}
		});
	}

	public void destroy() throws Throwable {
		stop();
		removeFromChannels(this);
	}

	/**
	 * Returns a new list when both arguments are null and a copy for a name alone. With both a
	 * type and a name, ccs stays null when nothing matches.
	 */
	public static List<Channel> channels(String type, String name) {
		synchronized (_channels) {
			List<Channel> ccs = null;
			if (type == null && name == null) {
				// All channels: Get them all.
				ccs = new ArrayList<Channel>(_channels.size());
				for (List<Channel> cs : _channels.values())
					ccs.addAll(cs);
			} else if (type == null) {
				// Only all channels with the given name (they have different types).
				List<Channel> cs = _channels.get(name);
				ccs = ListUtil.copyOf(cs);
			} else if (name != null) {
				// Only channels of the given type that have the given name
				List<Channel> cs = _channels.get(name);
				if (cs != null) {
					for (Channel c : cs)
						if (StringUtil.equals(type, c.type()))
							ccs = ListUtil.addTo(ccs, c);
				}
			}
			return ccs;
		}
	}
	
	public static List<Channel> channels(ChannelFilter f) {
		synchronized (_channels) {
			List<Channel> ccs = null;
			for (List<Channel> cs : _channels.values())
				for (Channel c : cs)
					if (f.matches(c))
						ccs = ListUtil.addTo(ccs, c);
			return ccs;
		}
	}
	
	protected static void addToChannels(Channel c) {
		String name = c.name();
		// Unnamed channels are never registered, and never removed either.
		if (name == null)
			return;
		synchronized (_channels) {
			List<Channel> cs = _channels.get(name);
			if (cs == null) {
				cs = new ArrayList(1);
				_channels.put(name, cs);
			}
			cs.add(c);
		}
	}
	
	protected static void removeFromChannels(Channel c) {
		String name = c.name();
		if (name == null)
			return;
		synchronized (_channels) {
			List<Channel> cs = _channels.get(name);
			if (cs == null) {
				return;
			}
			cs.remove(c);
			// Empty lists are dropped, so exists(name) turns false once the last channel with that
			// name is removed.
			if (cs.isEmpty()) {
				_channels.remove(name);
			}
		}
	}

}
