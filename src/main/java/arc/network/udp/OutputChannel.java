/*
 * Sends datagrams to the descriptor's address and port from a socket bound on the local host.
 * create builds the channel and registers it by name in Channel's shared registry; start must run
 * before send or consume, which both use the socket.
 */
package arc.network.udp;

import arc.utils.BufferPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class OutputChannel extends Channel implements ChannelConsumer {

	private DatagramSocket _s;
	private int _bufferSize;
	private ChannelOutputStream _os;
	private InetAddress _dstAddr;
	private int _dstPort;
	
	protected OutputChannel(ChannelDescriptor cd, int bufferSize) {
		super(cd);
		_bufferSize = bufferSize;
		_dstAddr = cd.address();
		_dstPort = cd.port();
	}
	
	public Direction direction() {
		return Direction.OUTPUT;
	}
	
	public boolean start() throws Throwable {
		if (_s == null) {
			// Port 0 lets the system pick a free local port, and a timeout of 0 means no receive
			// timeout.
			_s = createLocalSocket(InetAddress.getLocalHost(), 0, 0);
			return true;
		}
		return false;
	}
	
	public ChannelOutputStream output() {
		if (_os == null)
			_os = new ChannelOutputStream(this, _bufferSize);
		return _os;
	}
	
	public boolean stop() {
		// Clearing the reference first lets a later start open a new socket.
		_s = null;
		return closeSocket();
	}
	
	public static OutputChannel create(ChannelDescriptor cd, int bufferSize) {
		OutputChannel c = new OutputChannel(cd, bufferSize);
		addToChannels(c);
		return c;
	}
	
	public void consume(BufferPool.Buffer b) throws Throwable {
		try {
			send(b.array(), 0, b.length());
		} finally {
			// The buffer is discarded even when sending fails.
			b.discard();
		}
	}

	public void send(byte[] data, int off, int length) throws IOException {
		DatagramPacket dp = new DatagramPacket(data, off, length);
		dp.setAddress(_dstAddr);
		dp.setPort(_dstPort);
		_s.send(dp);
	}

	public void terminated() throws Throwable {
		stop();
	}
	
}
