package arc.network;

import java.net.InetAddress;

/**
 * Network helpers.
 */
public class NetworkUtil {

    /**
     * This machine's loopback address.
     */
    public static InetAddress loopbackAddress() {

        return InetAddress.getLoopbackAddress();
    }
}
