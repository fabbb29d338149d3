package arc.mf.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for the details of a connection to a Mediaflux server.
 * 
 */
public class ConnectionSpec {

	/**
	 * If not specified, should we allow untrusted server connections?
	 */
	public static boolean DEFAULT_ALLOW_UNTRUSTED_SERVER = false;
	
	private List<InetAddress> _addresses;

	private String _hostName;

	private int _port;

	private int _ipVersion = 0;

	private boolean _useHttp = true;

	private String _httpCookie = null;

	private boolean _encrypt = false;

	private boolean _allowUntrustedServer = DEFAULT_ALLOW_UNTRUSTED_SERVER;

	public ConnectionSpec setAddress(InetAddress address) {
		_addresses = new ArrayList<InetAddress>(1);
		_addresses.add(address);
		return this;
	}

	public ConnectionSpec setAddresses(List<InetAddress> addresses) {
		_addresses = addresses;
		return this;
	}

	public ConnectionSpec setSocketAddress(InetSocketAddress socketAddress) {
		setAddress(socketAddress.getAddress());
		_port = socketAddress.getPort();
		return this;
	}

	public ConnectionSpec setHostName(String hostName) {
		_hostName = hostName;
		return this;
	}

	public ConnectionSpec setPort(int port) {
		assert port > 0 : "Not a valid port number";
		_port = port;
		return this;
	}

	public ConnectionSpec setIpVersion(int ipVersion) {
		_ipVersion = ipVersion;
		return this;
	}

	public ConnectionSpec setTransportType(TransportType transportType) {
		_useHttp = transportType.useHttp();
		_encrypt = transportType.encrypted();
		return this;
	}

	public ConnectionSpec setUseHttp(boolean useHttp) {
		_useHttp = useHttp;
		return this;
	}

	public ConnectionSpec setHttpCookie(String cookie) {
		_httpCookie = cookie;
		return this;
	}

	public ConnectionSpec setEncrypt(boolean encrypt) {
		_encrypt = encrypt;
		return this;
	}

	/**
	 * If set to true, connections to servers presenting a self-signed or
	 * untrusted certificate are allowed.
	 * 
	 * <b>DANGER: </b> When set to true, the application is vulnerable to a
	 * "man-in-the-middle" attack. Use with caution.
	 */
	public ConnectionSpec setAllowUntrustedServer(boolean trust) {
		_allowUntrustedServer = trust;
		return this;
	}

	public ConnectionDetails build() {
		if (_addresses == null && _hostName == null) {
			throw new RuntimeException(
					"One of address or hostname must be specified.");
		}
		if (_addresses != null && _hostName != null) {
			throw new RuntimeException(
					"Only one of address or hostname can be specified.");
		}
		return new ConnectionDetails(_addresses, _hostName, _port, _ipVersion,
				_useHttp, _httpCookie, _encrypt, _allowUntrustedServer);
	}

}
