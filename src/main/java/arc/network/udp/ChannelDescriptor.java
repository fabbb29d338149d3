/*
 * Holds the identity of a UDP channel: name, address and port are fixed at construction, while
 * application, type and description are set afterward, and setType and setDescription return the
 * descriptor so calls can chain. Equality and hashing use only name, type, address and port, so
 * two descriptors differing only in application or description are equal, which is what
 * Channel.equals relies on.
 */
package arc.network.udp;

import arc.utils.ObjectUtil;
import arc.utils.StringUtil;

import java.net.InetAddress;
import java.util.Objects;

public class ChannelDescriptor {

	private String _name;
	private String _app;
	private String _type;
	private String _description;
	private InetAddress _address;
	private int _port;
	
	public ChannelDescriptor(String name, InetAddress address, int port) {
		_name		= name;
		_address	= address;
		_port		= port;
	}
	
	public String name() {
		return _name;
	}

	public String application() {
		return _app;
	}
	
	public void setApplication(String app) {
		_app = app;
	}
	
	public String type() {
		return _type;
	}
	
	public ChannelDescriptor setType(String type) {
		_type = type;
		return this;
	}
	
	public String description() {
		return _description;
	}
	
	public ChannelDescriptor setDescription(String description) {
		_description = description;
		return this;
	}
	
	public InetAddress address() {
		return _address;
	}
	
	/**
	 * The address must be non-null, or this call throws NullPointerException.
	 */
	public boolean isMulticastAddress() {
		return _address.isMulticastAddress();
	}
	
	public int port() {
		return _port;
	}
	
	public boolean equals(Object o) {
		if (o instanceof ChannelDescriptor)
			return equals((ChannelDescriptor)o);
		return false;
	}
	
	/**
	 * o must be non-null; the Object overload reaches this only after instanceof, which rejects
	 * null.
	 */
	public boolean equals(ChannelDescriptor o) {
		if (!StringUtil.equals(_name, o._name))
			return false;
		if (!StringUtil.equals(_type, o._type))
			return false;
		if (!ObjectUtil.equals(_address, o._address))
			return false;
		if (_port != o._port)
			return false;
		return true;
	}
	
	/**
	 * Built from the same fields as equals.
	 */
	public int hashCode() {
		return Objects.hash(_name, _type, _address, _port);
	}
}
