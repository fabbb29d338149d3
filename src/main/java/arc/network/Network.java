/*
 * Static helpers that read and write messages in three framings: the packetized native format,
 * DIME records, and native packets carried in an HTTP POST. Reading goes through next, nextDIME or
 * nextHttp, and nextHttp picks DIME or native parsing from the response Content-Type. Writing goes
 * through send, which writes a fixed-size header and the packet's UTF-8 type name, then its
 * content, using chunked framing when the length is unknown. sendHttp puts an HTTP header from
 * createHeader in front and needs setHttpURL to have been called first. packageSize works out the
 * byte count send writes, so it can be declared as the Content-Length.
 */
package arc.network;

import arc.http.ChunkedHttpOutputStream;
import arc.http.Http;
import arc.http.HttpInputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.io.DataIo;
import arc.io.DataStreamIo;
import arc.message.DimeInMessage;
import arc.message.DimeRecord;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.message.PacketizedInMessage;
import arc.network.transport.NetworkConnection;
import arc.streams.ChunkedOutputStream;
import arc.streams.NonCloseOutputStream;
import arc.streams.StreamCopy;
import arc.utils.CanAbort;
import arc.utils.ProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/** Static network module methods
 *
 */
public class Network
{

    public static final int MAGIC = -1407718278;
    /**
     * ping() writes this as a 4-byte unsigned int.
     */
    public static final int PING  = -1407652742;


    /** Construct a message from an input stream
     *
     *  @param in input stream that sends raw bytes
     *  @return a message constructed from the input stream
     */
    public static InMessage  next(InputStream in)
        throws Throwable
    {
        return new PacketizedInMessage(in);
    }


    public static InMessage  nextDIME(DataInputStream in)
        throws Throwable
    {
        return new DimeInMessage(in);
    }


    public static InMessage nextHttp(
        InputStream rcv
    ) throws Throwable {
        try {
            // A null parse result means the stream held no HTTP response and is reported as ExIO;
            // SSL and socket exceptions below are also rewrapped as ExIO.
            HttpRequest request = HttpParser.nextResponse(new HttpInputStream(rcv) );
            if (request == null) {
                throw new ExIO("No HTTP data available.");
            }
            if (!request.hasNext()) {
                throw new Exception("HTTP-SVC reply missing message content.");
            }
            InMessage  msg;
            // Content-Type decides the decoder: application/dime, in any letter case, is read as
            // DIME records, and any other value, including a missing header, is read as packetized
            // native messages.
            if ("application/dime".equalsIgnoreCase(request.controlValue("Content-Type"))) {
                msg = nextDIME(new DataInputStream(request.next()));
            } else {
                msg = next(request.next());
            }
            String connection = request.controlValue("Connection");
            // A missing Connection header is treated like close, so only an explicit value other
            // than close, such as keep-alive, keeps the connection open after the message runs.
            if (connection == null || connection.equalsIgnoreCase("close")) {
                msg.setCloseAfterExecute(true);
            }
            return msg;
        } catch (SSLException e) {
            throw new ExIO(e.getMessage());
        } catch (SocketException e) {
            throw new ExIO(e.getMessage());
        }
    }


    public static void  ping(DataOutputStream out)
        throws Throwable
    {
        DataStreamIo.writeUnsignedInt(out, PING);
    }


    public static long packageSize(OutMessage msg)
    {
        long size = 0;
        Iterator<Packet> it = msg.packets();
        while (it.hasNext()) {
            Packet p = it.next();
            // A single packet of unknown length (-1) makes the whole size unknown; sendHttp then
            // falls back to chunked encoding.
            if (p.length() == -1) return -1;
            // Fixed-size packet header
            size += PacketizedInMessage.PACKET_HEAD_SIZE;
            if (p.type() != null) {
                try {
                    // The type name is sent as UTF-8 after the header, so its encoded byte count
                    // is added. Example: two packets with type names of 10 and 0 bytes and 100 and
                    // 50 content bytes give 2*PACKET_HEAD_SIZE + 160.
                    size += p.type().getBytes("UTF-8").length;
                } catch(Throwable e) {

                }
            }
            size += p.length();
        }
        return size;
    }


    public static long dimePackageSize(OutMessage msg)
    {
        long size = 0;
        Iterator<Packet> it = msg.packets();
        while (it.hasNext()) {
            Packet p = it.next();
            String id = p.id();
            // Each record's framed size comes from DimeRecord.encodedSize; an unknown length is
            // passed on to it rather than ending the sum as in packageSize.
            size += DimeRecord.encodedSize(
                p.type(), id, p.length()
            );
        }
        return size;
    }


    public static void setHttpURL(String http)
    {
        // One static URL is shared by every sendHttp call, and sendHttp fails until it is set.
        _httpUrl = http;
    }


    public static void sendHttp(
        String               host,
        int                  port,
        int                  proto,
        boolean              viaProxy,
        String               proxyUser,
        String               proxyPass,
        String               cookie,
        NetworkConnection    nc,
        OutMessage           msg,
        arc.utils.ProgressMonitor pm,
        StreamCopy.AbortCheck ac
    ) throws Throwable {
        if (nc == null) {
            throw new AssertionError("Network connection is null");
        }
        try {

            String url;
            // HTTP and HTTPS use the same URL path; the protocol only changes the scheme written
            // into the request line by createHeader.
            switch (proto) {
                case Http.PROTO_HTTP : {
                    url = _httpUrl;
                    break;
                }
                case Http.PROTO_HTTPS: {
                    url = _httpUrl;
                    break;
                }
                default: {
                    throw new Exception("Invalid HTTP protocol: " + proto);
                }
            }
            if (url == null) {
                throw new Exception(
                    "Cannot send messages via HTTP. HTTP URL not initialized."
                );
            }
            long size = packageSize(msg);
            // The connection is given the package size plus 128, or -1 when the size is unknown.
            OutputStream out =
                nc.output(size == -1 ? -1 : 128 + size);
            // The header is printed straight onto the connection's stream before any wrapping, so
            // it is never chunk-encoded.
            PrintStream ps = new PrintStream(out);
            String header = createHeader(
                proto, host, port, url, viaProxy, proxyUser, proxyPass, cookie, size
            );
            ps.print(header);
            // With an unknown size the header announced Transfer-Encoding: chunked, so the body is
            // wrapped in HTTP chunked encoding over a NonCloseOutputStream. Closing the wrapper
            // after send flushes the 1024-byte buffer into the chunked stream.
            if (size == -1) {
                out =
                    new BufferedOutputStream(
                        new ChunkedHttpOutputStream(
                            new NonCloseOutputStream(out)
                        ),
                        1024
                    );
            }
            send(nc, out, msg, pm, ac);
            if (size == -1) {
                out.close();
            }
        } catch (SSLException e) {
            throw new ExIO(e.getMessage(), e);
        } catch (SocketException e) {
            throw new ExIO(e.getMessage(), e);
        } catch (IOException e) {
            throw new ExIO(e.getMessage(), e);
        }
    }


    private static String createHeader(
        int     proto,
        String  host,
        int     port,
        String  url,
        boolean viaProxy,
        String  proxyUser,
        String  proxyPass,
        String  cookie,
        long    msgSize
    ) throws Throwable {
        String h = ("POST ");
        if (proto == Http.PROTO_HTTP) { h += ("http://"); }
        else { h += ("https://"); }
        // A host containing a colon is treated as an IPv6 literal and bracketed, so host ::1 with
        // port 80 appears as [::1]:80 in both the request line and the Host header.
        if (host.contains(":")) {
            host = "[" +host+ "]";
        }
        h += (host + ":" + port + url + " HTTP/1.1\r\n");
        h += ("Host: "+host + ":" + port+"\r\n");
        h += ("User-Agent: Mediaflux/3.0\r\n");
        h += ("Connection: keep-alive\r\n");
        h += ("Keep-Alive: 300\r\n");
        if (viaProxy) {
            h += ("Proxy-Connection: keep-alive\r\n");
            // Basic proxy credentials are added only when going through a proxy and a proxy user
            // is given.
            if (proxyUser != null) {
                h += (
                    "Proxy-Authorization: Basic " + Http.authorization(null, proxyUser, proxyPass) + "\r\n"
                );
            }
        }
        if (cookie != null) {
            h += ("Cookie: " + cookie + "\r\n");
        }
        h += ("Content-Type: application/mflux\r\n");
        // Only one of chunked encoding or Content-Length is declared, matching the body wrapping
        // sendHttp chooses from the same size.
        if (msgSize == -1) {
            h += ("Transfer-Encoding: chunked\r\n");
        } else {
            h += ("Content-Length: " + msgSize + "\r\n");
        }
        h += ("\r\n");

        return h;
    }


    public static void send(NetworkConnection nc, OutMessage msg, StreamCopy.AbortCheck ac)
        throws Throwable
    {
        long size = packageSize(msg);
        // The connection gets the computed size, which is -1 if any packet length is unknown.
        send(nc, nc.output(size), msg, null, ac);
    }


    public static void send(OutputStream os, OutMessage msg) throws Throwable {
        // With no connection and no progress monitor, every packet takes the plain transmit path.
        send(null, os, msg, null, null);
    }

    /**
     * Implements both CanAbort and StreamCopy.AbortCheck over one volatile flag, so an abort() on
     * one thread is seen by a copy on another that calls hasBeenAborted.
     */
    private static class IoAbortCheck implements CanAbort, StreamCopy.AbortCheck {

        public IoAbortCheck(long btc) {
            _btc = btc;
        }

        public long bytesToCopyBeforeChecking() {
            return _btc;
        }

        public boolean hasBeenAborted() {
            return _aborted;
        }

        public void abort() throws Throwable {
            _aborted = true;
        }

        private long _btc;
        private volatile boolean _aborted = false;
    }


    public static void send(
        NetworkConnection        nc,
        OutputStream             out,
        OutMessage               msg,
        arc.utils.ProgressMonitor pm,
        StreamCopy.AbortCheck ac
    ) throws Throwable {
        try {
            byte[] head = new byte[PacketizedInMessage.PACKET_HEAD_SIZE];
            // remaining counts the packets still to follow: a three-packet message writes 2, 1 and
            // 0 into the headers, so the final packet carries 0.
            int remaining = msg.numberOfPackets() - 1;
            int nb = 0;
            Iterator<Packet> it = msg.packets();
            while (it.hasNext()) {
                Packet p = it.next();
                byte  flags = 0;
                // Bit 0 of flags marks a compressed packet; no other bit is set here.
                if (p.compressMode() == Packet.MODE_COMPRESS)
                    flags |= 1;
                long length = p.length();
                byte[] typeBytes;
                if (p.type() == null) {
                    typeBytes = null;
                } else {
                    typeBytes = p.type().getBytes("UTF-8");
                }
                // Header: version, flags, length, remaining packets, type length
                int bidx = 0;
                bidx = DataIo.writeByte (head, bidx, PacketizedInMessage.NETWORK_PROTOCOL);
                bidx = DataIo.writeByte (head, bidx, flags);
                bidx = DataIo.writeLong (head, bidx, length);
                bidx = DataIo.writeInt  (head, bidx, remaining--);
                if (typeBytes == null) {
                    bidx = DataIo.writeShort(head, bidx, (short)0);
                } else {
                    bidx = DataIo.writeShort(head, bidx, (short)typeBytes.length);
                }
                // The header buffer is reused for every packet, and each field is rewritten before
                // the buffer goes out.
                out.write(head, 0, PacketizedInMessage.PACKET_HEAD_SIZE);
                if (typeBytes != null) {
                    out.write(typeBytes, 0, typeBytes.length);
                }
                // Progress is tracked only from the second packet on, and only when both a monitor
                // and a connection exist; the flush sends buffered header bytes before the monitor
                // is attached.
                if (nb >= 1 && pm != null && nc != null) {
                    out.flush();
                    nc.setOutputProgressMonitor(pm, length, true);
                    try {
                        transmit(out, p, length, ac);
                    } finally {
                        nc.clearOutputProgressMonitor();
                        // The monitor is cleared and ended even when transmit throws.
                        if (pm != null) pm.end(0);
                    }
                } else {
                    transmit(out, p, length, ac);
                }
                // Each packet is discarded as soon as it is sent, and msg.discard in finally runs
                // even when sending fails.
                p.discard();
                nb++;
            }
            out.flush();
        } finally {
            msg.discard();
        }
    }

    private static void transmit(OutputStream os, Packet p, long length, StreamCopy.AbortCheck ac) throws Throwable {
        // An unknown length (-1) was written into the header, so the content is framed with
        // ChunkedOutputStream. Closing the wrapper in finally flushes its 1024-byte buffer, while
        // NonCloseOutputStream stands between it and the shared stream.
        if (length == -1) {
            os =
                new BufferedOutputStream(
                    new ChunkedOutputStream(
                        new NonCloseOutputStream(os)
                    ), 1024
                );
            try {
                p.copyTo(os, ac);
            } finally {
                os.close();
            }
        } else {
            p.copyTo(os, ac);
        }
    }


    public static void sendAsDIME(DataOutputStream out, OutMessage msg)
        throws Throwable
    {
        try {
            boolean first = true;
            Iterator<Packet> it = msg.packets();
            while (it.hasNext()) {
                Packet p  = it.next();
                boolean last;
                // last is true only for the final packet and first only for the first one; they
                // are passed to DIME as the message-begin and message-end flags.
                if (it.hasNext())
                    last = false;
                else
                    last = true;
                String id = p.id();
                int dimeType;
                // MIME-typed packets become media-type records, and every other type kind is
                // written as a URI-type record.
                if (p.typeType() == Packet.TYPE_MIME)
                    dimeType = DimeRecord.TYPE_MEDIA;
                else
                    dimeType = DimeRecord.TYPE_URI;
                DimeRecord.encode(
                    out,
                    first,
                    last,
                    dimeType,
                    p.type(),
                    id,
                    p.stream(),
                    p.length()
                );
                first = false;
            }
            out.flush();
        } catch (SocketException e) {
            // Only socket errors are rewrapped as ExIO; the message is discarded whatever the
            // outcome.
            throw new ExIO(e.getMessage());
        } finally {
            msg.discard();
        }
    }

    // STATIC ATTRIBUTES

    private static String _httpUrl = null;
}
