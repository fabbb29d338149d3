/*
 * Holds the protocol, source address, encryption state and socket of one connection, and keeps one
 * such context per thread in a ThreadLocal. Code reading context() sees what the same thread last
 * passed to setContext, or null if that thread never set one.
 */
package arc.network;

import java.net.InetAddress;
import java.net.Socket;

public class NetworkContext {

    private String _protocol;
    private InetAddress _source;
    private boolean _encrypted;
    private Socket _s;

    private static ThreadLocal<NetworkContext> _context = new ThreadLocal<NetworkContext>();

    public NetworkContext(String protocol, InetAddress source, boolean encrypted, Socket s) {
        _protocol = protocol;
        _source = source;
        _encrypted = encrypted;
        _s = s;
    }

    public static NetworkContext context() {
        return _context.get();
    }

    public static void setContext(NetworkContext ctx) {
        _context.set(ctx);
    }

    public String protocol() {
        return _protocol;
    }

    public InetAddress source() {
        return _source;
    }

    public boolean encrypted() {
        return _encrypted;
    }

    public Socket socket() {
        return _s;
    }

}
