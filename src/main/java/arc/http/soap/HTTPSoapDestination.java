/*
 * Sends a SOAP message as an HTTP POST over a new TCP connection, using TLS when asked, and
 * returns the root of the XML reply. An instance holds one fixed endpoint (protocol, host, port,
 * path and namespace) plus optional authentication, and its send passes these to the static send,
 * which can also be called directly. The static send renders the message for the namespace and
 * encodes it as UTF-8. It then writes a hand-built request header followed by the body, reads one
 * HTTP response, and parses that response's body as XML. The connection is closed whether or not
 * this succeeds.
 */
package arc.http.soap;

import arc.http.Http;
import arc.http.HttpInputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public class HTTPSoapDestination implements SOAPDestination {

    public enum Protocol {
        HTTP, HTTPS
    }

    private Protocol _p;
    private String _host;
    private int _port;
    private String _path;
    private String _ns;
    private HTTPSOAPAuthentication _auth;

    public HTTPSoapDestination(String host, int port, String path, String ns) {
        this(Protocol.HTTP, host, port, path, ns);
    }

    public HTTPSoapDestination(Protocol p, String host, int port, String path, String ns) {
        _p = p;
        _host = host;
        _port = port;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        _path = path;
        _ns = ns;
    }

    /**
     * Null means no authentication lines are added to the header. The field is read on every send,
     * so a change affects the next request.
     */
    public void setAuthentication(HTTPSOAPAuthentication auth) {
        _auth = auth;
    }

    @Override
    public XmlDoc.Element send(SOAPMessage msg) throws Throwable {
        return send(_p, _host, _port, _path, _auth, _ns, msg);
    }
    
    public static XmlDoc.Element send(Protocol p, String host, int port, String path,
            HTTPSOAPAuthentication auth, String ns, SOAPMessage msg) throws Throwable {
        String m = msg.generate(ns);
        // Content-Length comes from this byte array, not from the string, so multi-byte characters
        // are counted as the bytes actually sent.
        byte[] data = m.getBytes("utf-8");
        boolean secure = false;
        SSLContext sctx = null;
        // HTTPS uses the JVM's default SSLContext; for HTTP the context stays null and the
        // connection is not secure.
        if (p.equals(Protocol.HTTPS)) {
            secure = true;
            sctx = SSLContext.getDefault();
        }
        InetAddress addr = InetAddress.getByName(host);
        NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(addr, port, secure, sctx);
        try {
            OutputStream os = nc.output(Long.MAX_VALUE);

            String header = createHeader(p, host, port, path, auth, false, null, null, null,
                    data.length);
            os.write(header.getBytes());
            os.write(data);
            os.flush();

            // Only the first response is read, and its body is decoded as UTF-8 before XML
            // parsing.
            HttpRequest hr = HttpParser.nextResponse(new HttpInputStream(nc.input()));
            LongInputStream is = hr.next();
            XmlDoc xd = new XmlDoc();
            xd.parse(new InputStreamReader(is, "UTF-8"));
            return xd.root();
        } finally {
            // Runs on success and on any write, read or parse failure, so each call opens and
            // releases exactly one connection.
            nc.close();
        }
    }

    /**
     * The request line carries an absolute URI (scheme, host, port and path), and a Host line
     * repeats host and port. The header ends with an empty line that separates it from the body.
     * Called from send with viaProxy false and a null cookie, so only the authentication and
     * content lines vary there.
     */
    private static String createHeader(Protocol proto, String host, int port, String url,
            HTTPSOAPAuthentication auth, boolean viaProxy, String proxyUser, String proxyPass,
            String cookie, long msgSize) throws Throwable {

        String h = "POST ";

        switch (proto) {
        case HTTP:
            h += "http://";
            break;
        case HTTPS:
            h += "https://";
            break;
        default:
            break;
        }
        h += host + ":" + port + url;
        h += " HTTP/1.1\r\n";
        h += "Host: " + host + ":" + port + "\r\n";

        if (viaProxy) {
            h += "Proxy-Connection: keep-alive\r\n";
            if (proxyUser != null) {
                h += "Proxy-Authorization: Basic "
                        + Http.authorization(null, proxyUser, proxyPass) + "\r\n";
            }
        }
        if (cookie != null) {
            h += "Cookie: " + cookie + "\r\n";
        }
        if (auth != null) {
            // The text from headerFields gets a single CRLF after it and sits just before
            // Content-Type.
            h += auth.headerFields() + "\r\n";
        }

        h += "Content-Type: text/xml; charset=\"utf-8\"\r\n";
        h += "Content-Length: " + msgSize + "\r\n";
        h += "\r\n";

        return h;
    }
}
