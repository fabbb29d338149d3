package arc.message;

import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;
import arc.streams.StreamCopy;
import arc.streams.UnsizedInputStream;
import arc.utils.Compress;
import arc.xml.XmlStringWriter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Packet
 */
public class Packet {

    /**
     * Values returned by typeType(); DimeInMessage maps DIME formats onto them.
     */
    public static final int TYPE_MIME = 0x01;
    public static final int TYPE_URI = 0x02;

    /**
     * Constructor modes: COMPRESS deflates the given stream, DECOMPRESS inflates it, and any other
     * value leaves it unchanged.
     */
    public static final int MODE_UNCOMPRESSED = 0x01;
    public static final int MODE_COMPRESS = 0x02;
    public static final int MODE_DECOMPRESS = 0x03;

    public Packet(int typeType, String type) throws Throwable {
        this(typeType, type, null, MODE_UNCOMPRESSED);
    }

    public Packet(int typeType, String type, LongInputStream in)
            throws Throwable {
        this(typeType, type, in, MODE_UNCOMPRESSED);
    }

    public Packet(int typeType, String type, LongInputStream in, int cmode)
            throws Throwable {
        this(typeType, type, in, -1, cmode);
    }

    /**
     * A length of -1 is replaced by the length of the stream after any compression wrapper is
     * applied. With a null stream it stays -1.
     */
    public Packet(int typeType, String type, LongInputStream in, long length,
            int cmode) throws Throwable {
        switch (cmode) {
        case MODE_UNCOMPRESSED:
            break;
        case MODE_COMPRESS:
            in = Compress.deflate(in);
            break;
        case MODE_DECOMPRESS:
            // The inflater stops at the end of the deflated data, so discard() reads what is left
            // of the source (such as the end mark of its chunks).
            _source = in;
            in = new UnsizedInputStream(new InflaterInputStream(in));
            break;
        default:
            break;
        }
        _in = in;
        _length = length;
        if (_in != null) {
            // The type is also set on the stream, and typeExt() is answered by the stream.
            _in.setType(type);
            if (_length == -1) {
                _length = _in.length();
            }
        }
        _typet = typeType;
        _type = type;
        _meta = null;
        _id = null;
        _cmode = cmode;
        _characterEncoding = null;
    }

    public String id() {
        return _id;
    }

    public void setId(long id) {
        setId(String.valueOf(id));
    }

    public void setId(String id) {
        _id = id;
    }

    public int typeType() {
        return _typet;
    }

    public String type() {
        return _type;
    }

    public String typeExt() {
        if (_in == null) {
            return null;
        }
        return _in.typeExt();
    }

    public long length() {
        return _length;
    }

    public LongInputStream stream() throws Throwable {
        return _in;
    }

    public Object meta() {
        return _meta;
    }

    public void setMeta(Object meta) {
        _meta = meta;
    }

    public int compressMode() {
        return _cmode;
    }

    /**
     * Returns the character encoding to be used by this packet.
     * 
     * @return character encoding. Can be null.
     */
    public String characterEncoding() {
        return _characterEncoding;
    }

    public void setCharacterEncoding(String encoding) {
        _characterEncoding = encoding;
    }

    /**
     * Get packet type (for I/O).
     * 
     * @return Return packet type. Null if default
     */
    public String packetType() {
        return null;
    }

    /**
     * Get protocol for I/O.
     * 
     * @return Return protocol. Null if default
     */
    public String protocol() {
        return null;
    }

    /**
     * Can this packet be sent over the network w/o first converting itself to a
     * stream?
     * 
     * @return true if the stream can be transmitted; false otherwise.
     */
    public boolean transmissible() {
        return true;
    }

    /**
     * Unread data is drained before closing so that a shared input is left at the next packet. The
     * stream is then dropped, so a second discard() does nothing.
     */
    public void discard() throws Throwable {
        if (_in != null) {
            /*
             * In case the input stream has not been consumed, consume as much
             * data as required to clear the input stream.
             */
            consumeUnreadInputData();
            if (_source != null) {
                StreamCopy.copy(_source, new NullOutputStream());
            }
            _in.close();
            _in = null;
        }
    }

    protected void consumeUnreadInputData() throws Throwable {
        if (_in == null) {
            return;
        }
        try {
            // Reads to the end of the stream in chunks of up to 1024 bytes, waiting for data that
            // has not yet arrived.
            byte[] buffer = new byte[1024];
            while (true) {
                int nb = _in.read(buffer, 0, buffer.length);
                if (nb == -1) {
                    break;
                }
            }
        } catch (Throwable ex) {
            // Ignore these; can't do anything about these.
        }
    }

    /*
     * Do not close the stream used. Set the _in to null.
     */
    public void release() {
        // The stream is left open, and the caller becomes responsible for closing it.
        _in = null;
    }

    public void addCopyListener(PacketCopyListener pcl) {
        if (_pcl == null) {
            _pcl = new ArrayList<PacketCopyListener>(1);
        }
        _pcl.add(pcl);
    }

    protected void copied() {
        if (_pcl != null) {
            for (PacketCopyListener pcl : _pcl) {
                pcl.copied(this);
            }
        }
    }

    private void failedToCopy(Throwable t) {
        if (_pcl != null) {
            for (PacketCopyListener pcl : _pcl) {
                pcl.failed(this, t);
            }
        }
    }

    /**
     * Final so that every copy notifies listeners: copied() on success, or failed() on error
     * before rethrowing. Subclasses override doCopyTo() instead.
     */
    public final void copyTo(OutputStream os, StreamCopy.AbortCheck abortCheck)
            throws Throwable {
        try {
            doCopyTo(os, abortCheck);
            copied();
        } catch (Throwable t) {
            failedToCopy(t);
            throw t;
        }
    }

    protected void doCopyTo(OutputStream os, StreamCopy.AbortCheck abortCheck)
            throws Throwable {
        // Copies from the stream's current position.
        StreamCopy.copy(stream(), os, abortCheck);
    }

    public void save(XmlStringWriter w) throws Throwable {
        w.add("type", type());
        w.add("size", length());
    }

    /**
     * Returns null when the packet has no stream.
     */
    public ConversionToStream convertToStream(ConversionFileFactory factory)
            throws Throwable {
        // Default implementation. Accept the input stream as it is.
        LongInputStream is = stream();
        if (is == null)
            return null;
        return new ConversionToStream(is, false);
    }

    private String _id;
    private int _typet;
    private String _type;
    private LongInputStream _in;
    private LongInputStream _source;
    private long _length;
    private Object _meta;
    private int _cmode;
    private String _characterEncoding;
    private List<PacketCopyListener> _pcl;
}
