package arc.message;

import arc.streams.LongInputStream;
import arc.streams.StreamCopy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One DIME record (big-endian). A 12-byte header: version (5 bits), MB, ME and CF flags, TYPE_T
 * (4 bits) and 4 reserved bits, then the lengths of OPTIONS (16 bits), ID (16), TYPE (16) and
 * DATA (32). OPTIONS, ID, TYPE and DATA follow, each padded with zeros to a multiple of 4 bytes.
 * A chunked payload (CF set) goes on in the next record, whose TYPE_T is 0 (unchanged); the
 * last chunk has CF clear.
 * <p>
 * Reading: the constructor reads the header, options, ID and type, and leaves the stream at
 * the payload, which read() returns across all chunks.
 */
public class DimeRecord {

    public static class ExInvalidDIMEFormat extends IOException {
        public ExInvalidDIMEFormat(String msg) {
            super(msg);
        }
    }

    public static final int VERSION = 1;

    public static final int TYPE_UNCHANGED = 0;
    public static final int TYPE_MEDIA = 1;
    public static final int TYPE_URI = 2;
    public static final int TYPE_UNKNOWN = 3;
    public static final int TYPE_NONE = 4;

    private static final int HEADER_SIZE = 12;
    private static final int CHUNK_SIZE = 65536;

    public DimeRecord(DataInputStream in) throws IOException {
        _in = in;
        readHeader(true);
    }

    public boolean beginningOfMessage() {
        return _mb;
    }

    /**
     * The ME flag of the last chunk read.
     */
    public boolean endOfMessage() {
        return _me;
    }

    public int typeType() {
        return _typet;
    }

    public String type() {
        return _type;
    }

    public String id() {
        return _id;
    }

    /**
     * The payload length, or -1 for a chunked payload.
     */
    public long length() {
        return _length;
    }

    public long remaining() {
        if (_done) {
            return 0;
        }
        if (_length == -1) {
            return -1;
        }
        return _chunkRemain;
    }

    public int read() throws IOException {
        if (_done) {
            return -1;
        }
        int b = _in.read();
        if (b == -1) {
            throw new EOFException("End of stream within a DIME record");
        }
        if (--_chunkRemain == 0) {
            endOfChunk();
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (_done) {
            return -1;
        }
        if (len > _chunkRemain) {
            len = (int) _chunkRemain;
        }
        int nr = _in.read(b, off, len);
        if (nr == -1) {
            throw new EOFException("End of stream within a DIME record");
        }
        _chunkRemain -= nr;
        if (_chunkRemain == 0) {
            endOfChunk();
        }
        return nr;
    }

    /**
     * Skips the rest of the payload, leaving the stream at the next record.
     */
    public void discard() throws IOException {
        while (!_done) {
            skip(_chunkRemain);
            _chunkRemain = 0;
            endOfChunk();
        }
    }

    /**
     * The encoded size of an unchunked record with a payload of length bytes.
     */
    public static long encodedSize(String type, String id, long length) {
        return HEADER_SIZE + pad4(bytes(id).length) + pad4(bytes(type).length) + pad4(length);
    }

    /**
     * Writes a record with length bytes from in as its payload. A length of -1 (unknown) writes
     * in as chunks until it ends; the last chunk is empty.
     */
    public static void encode(DataOutputStream out, boolean first, boolean last, int typeType, String type, String id,
            LongInputStream in, long length) throws Throwable {
        if (length >= 0 && length <= 0xFFFFFFFFL) {
            writeHeader(out, first, last, false, typeType, bytes(type), bytes(id), length);
            StreamCopy.copy(in, out, length);
            writePadding(out, length);
            return;
        }
        byte[] buf = new byte[CHUNK_SIZE];
        boolean firstChunk = true;
        while (true) {
            int n = in.read(buf, 0, buf.length);
            boolean lastChunk = n == -1;
            if (lastChunk) {
                n = 0;
            }
            if (firstChunk) {
                writeHeader(out, first, last && lastChunk, !lastChunk, typeType, bytes(type), bytes(id), n);
            } else {
                writeHeader(out, false, last && lastChunk, !lastChunk, TYPE_UNCHANGED, EMPTY, EMPTY, n);
            }
            out.write(buf, 0, n);
            writePadding(out, n);
            if (lastChunk) {
                return;
            }
            firstChunk = false;
        }
    }

    private static void writeHeader(DataOutputStream out, boolean mb, boolean me, boolean cf, int typeType,
            byte[] type, byte[] id, long length) throws IOException {
        out.writeByte((VERSION << 3) | (mb ? 4 : 0) | (me ? 2 : 0) | (cf ? 1 : 0));
        out.writeByte(typeType << 4);
        out.writeShort(0);
        out.writeShort(id.length);
        out.writeShort(type.length);
        out.writeInt((int) length);
        out.write(id);
        writePadding(out, id.length);
        out.write(type);
        writePadding(out, type.length);
    }

    private static void writePadding(DataOutputStream out, long length) throws IOException {
        for (long i = length; i < pad4(length); i++) {
            out.write(0);
        }
    }

    private void readHeader(boolean first) throws IOException {
        int b0 = _in.readUnsignedByte();
        if ((b0 >>> 3) != VERSION) {
            throw new ExInvalidDIMEFormat("Unsupported DIME version: " + (b0 >>> 3));
        }
        boolean cf = (b0 & 1) != 0;
        int typet = _in.readUnsignedByte() >>> 4;
        int optLen = _in.readUnsignedShort();
        int idLen = _in.readUnsignedShort();
        int typeLen = _in.readUnsignedShort();
        long dataLen = _in.readInt() & 0xFFFFFFFFL;
        skip(pad4(optLen));
        String id = readString(idLen);
        String type = readString(typeLen);
        if (first) {
            _mb = (b0 & 4) != 0;
            _typet = typet;
            _id = id;
            _type = type;
            _length = cf ? -1 : dataLen;
        }
        _me = (b0 & 2) != 0;
        _cf = cf;
        _chunkRemain = dataLen;
        _pad = pad4(dataLen) - dataLen;
        if (dataLen == 0) {
            endOfChunk();
        }
    }

    /**
     * Skips the chunk's padding and, for a chunked payload, reads the next chunk's header.
     */
    private void endOfChunk() throws IOException {
        skip(_pad);
        _pad = 0;
        if (_cf) {
            readHeader(false);
        } else {
            _done = true;
        }
    }

    private String readString(int len) throws IOException {
        if (len == 0) {
            return null;
        }
        byte[] b = new byte[len];
        _in.readFully(b);
        skip(pad4(len) - len);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            int k = _in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (k <= 0) {
                // skipBytes gives 0 at end of stream.
                _in.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    private static long pad4(long n) {
        return (n + 3) & ~3L;
    }

    private static byte[] bytes(String s) {
        return s == null ? EMPTY : s.getBytes(StandardCharsets.UTF_8);
    }

    private static final byte[] EMPTY = new byte[0];

    private DataInputStream _in;
    private boolean _mb;
    private boolean _me;
    private boolean _cf;
    private int _typet;
    private String _type;
    private String _id;
    private long _length;
    private long _chunkRemain;
    private long _pad;
    private boolean _done;
}
