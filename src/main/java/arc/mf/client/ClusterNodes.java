package arc.mf.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The cluster nodes a client has been sent to for I/O, one RemoteServer per node.
 */
public class ClusterNodes {

    private static Map<String, RemoteServer> _servers = new HashMap<String, RemoteServer>();

    public static synchronized RemoteServer server(String host, int port, boolean http,
            boolean encrypt) {

        String key = host + ":" + port + ":" + http + ":" + encrypt;
        RemoteServer rs = _servers.get(key);
        if (rs == null) {
            rs = new RemoteServer(host, port, http, encrypt);
            _servers.put(key, rs);
        }
        return rs;
    }
}
