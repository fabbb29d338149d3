/*
 * Reads a message as a series of framed packets from one input stream. Each packet starts with a
 * 16-byte header giving the protocol version, flags, body length, a count of packets still to come
 * and the length of a UTF-8 type name that follows the header. The body is then read either as
 * exactly the given number of bytes or, when the length is -1, as chunked data, and a set flag bit
 * makes the packet inflate its content. Every header is read from wherever the shared stream
 * currently stands, so each packet must be consumed or discarded before next() is called again.
 */
package arc.message;

import arc.io.DataIo;
import arc.network.ExEOS;
import arc.streams.ChunkedInputStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.ProgressMonitor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PacketizedInMessage implements InMessage {

    public PacketizedInMessage(InputStream is) {
        _is = new NonCloseInputStream(is);
        _remaining = -1;
        _meta = null;
        _head = new byte[PACKET_HEAD_SIZE];
        _cp = null;
        _pm = null;
    }

    public boolean hasNext() {
        // A value of -1 means no header has been read yet, so at least one packet is expected.
        if (_remaining == -1) {
            return true;
        }
        // The count comes from the last header read. Headers carrying 2, 1 and 0 give three
        // packets, and hasNext() is false after the third.
        if (_remaining > 0) {
            return true;
        }
        return false;
    }

    public Packet next() throws Throwable {
        if (!hasNext()) {
            return null;
        }
        readPacketHeader();
        int bidx = 0;
        // The header layout is a protocol byte, a flags byte, an 8-byte length, a 4-byte count and
        // a 2-byte type-name length, giving 1 + 1 + 8 + 4 + 2 = 16 bytes.
        byte proto = DataIo.readByte(_head, bidx);
        bidx++;
        if (proto != NETWORK_PROTOCOL) {
            throw new Exception(
                    "Unsupported network protocol version ("
                            + proto
                            + ") received from server.");
        }
        byte flags = DataIo.readByte(_head, bidx);
        bidx++;
        long length = DataIo.readLong(_head, bidx);
        bidx += 8;
        _remaining = DataIo.readInt(_head, bidx);
        bidx += 4;
        int tlen = DataIo.readShort(_head, bidx);
        bidx += 2;
        String mimeType;
        // A type-name length of 0 gives TYPE_UNKNOWN.
        if (tlen == 0) {
            mimeType = TYPE_UNKNOWN;
        } else {
            byte[] mimeBytes;
            // The header has already been decoded, so its buffer is reused for type names of up to
            // 16 bytes; longer names get their own array.
            if (tlen <= _head.length) {
                mimeBytes = _head;
            } else {
                mimeBytes = new byte[tlen];
            }
            readFromStream(mimeBytes, tlen);
            mimeType = new String(mimeBytes, 0, tlen, "UTF-8");
        }
        LongInputStream is;
        // A length of -1 marks a body of unknown size that is sent in chunks.
        if (length == -1) {
            is = new UnsizedInputStream(new ChunkedInputStream(_is));
        } else {
            is = new SizedInputStream(_is, length);
        }
        if (_pm != null) {
            is = new ProgressMonitoredInputStream(_pm, is, true);
        }
        int mode = Packet.MODE_UNCOMPRESSED;
        // Only bit 0x01 of the flags is examined; when it is set, the packet inflates the body as
        // it is read.
        if ((flags & 0x01) == 0x01) {
            mode = Packet.MODE_DECOMPRESS;
        }
        Packet pp = new Packet(Packet.TYPE_MIME, mimeType, is, mode);
        if (_meta != null) {
            pp.setMeta(_meta.get(_metaIdx++));
            if (_metaIdx == _meta.size()) {
                _meta = null;
            }
        }
        // The packet is remembered so that discard() can drain one the caller left partly read.
        _cp = pp;
        return pp;
    }

    private void readPacketHeader() throws Throwable {
        readFromStream(_head, PACKET_HEAD_SIZE);
    }

    private void readFromStream(byte[] buffer, int length) throws Throwable {
        int off = 0;
        // Loops because a read may return fewer bytes than asked for; a 16-byte header arriving as
        // 10 and then 6 bytes takes two passes. Reaching the end of the stream before the buffer
        // is full throws ExEOS.
        while (off < length) {
            int remaining = length - off;
            int nr = _is.read(buffer, off, remaining);
            if (nr == -1) {
                throw new ExEOS();
            }
            off += nr;
        }
    }

    public void associateMetaWithPackets(Collection meta) throws Throwable {
        // Copies the collection. Entries are attached to packets from next() in order and dropped
        // once all have been used, after which meta(i) returns null.
        _meta = new ArrayList(meta);
        _metaIdx = 0;
    }

    public Object meta(int i) throws Throwable {
        if (_meta != null && i < _meta.size()) {
            return _meta.get(i);
        } else {
            return null;
        }
    }

    /**
     * Ignored, because the count comes from the packet headers.
     */
    public void setNbOfPackets(int nb) {
    }

    public int nbOfPackets() {
        // Returns -1 before the first header has been read.
        return _remaining;
    }

    public void setCloseAfterExecute(boolean close) {
        _close = close;
    }

    public boolean closeAfterExecute() {
        return _close;
    }

    public void discard() throws Throwable {
        // The current packet is drained first so that next() finds the following header at the
        // stream position. The loop then reads and discards packets until a header's count reaches
        // 0.
        if (_cp != null) {
            _cp.discard();
        }
        Packet pp = next();
        while (pp != null) {
            pp.discard();
            pp = next();
        }
    }

    public void setIoMonitor(ProgressMonitor pm) {
        _pm = pm;
    }

    /**
     * The protocol version a header must carry; any other value makes next() throw.
     */
    public static final byte NETWORK_PROTOCOL = 1;
    /**
     * The size of the fixed header that precedes each type name and body.
     */
    public static final int PACKET_HEAD_SIZE = 16;

    private InputStream _is;
    private int _remaining;
    private List _meta;
    private int _metaIdx;
    private byte[] _head;
    private boolean _close = false;
    private Packet _cp;
    private ProgressMonitor _pm;

    /**
     * Standard mime type for xml documents.
     */
    public static final String TYPE_XML = "text/xml";

    /**
     * Standard mime type for unknown data.
     */
    public static final String TYPE_UNKNOWN = "content/unknown";

}
