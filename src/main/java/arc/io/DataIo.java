/*
 * Static helpers that encode and decode primitives and strings in a byte array at a caller-given
 * index. Write methods return the index just past the bytes they wrote, so calls can be chained by
 * passing each result to the next. Read methods return only the value, so the caller must advance
 * the index by that type's size. Multi-byte values are big-endian unless the method ends in LE,
 * which reverses the byte order. Strings carry a two-byte big-endian length prefix, and no method
 * checks bounds, so a short buffer throws ArrayIndexOutOfBoundsException.
 */
package arc.io;

import java.nio.charset.Charset;

public class DataIo {

    /*
     * The encoding to be used for strings.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /*
     * Boolean and byte read/write.
     */
    private static final byte TRUE_BYTE = 1;
    private static final byte FALSE_BYTE = 0;

    /**
     * Writes a boolean as a byte to buffer at bidx.
     */
    public static int writeBooleanAsByte(byte[] buffer, int bidx, boolean value) {
        buffer[bidx++] = value ? TRUE_BYTE : FALSE_BYTE;
        return bidx;
    }

    /**
     * Reads a byte as a boolean from buffer at bidx.
     */
    public static boolean readByteAsBoolean(byte[] buffer, int bidx) {
        // Only the value 1 reads as true; bytes such as 2 or 0xFF read as false.
        return buffer[bidx] == TRUE_BYTE;
    }

    public static int writeByte(byte[] buffer, int bidx, byte b) {
        buffer[bidx++] = b;
        return bidx;
    }

    public static byte readByte(byte[] buffer, int bidx) {
        return buffer[bidx];
    }

    public static int writeUnsignedByte(byte[] buffer, int bidx, int b) {
        // Keeps the low 8 bits, so 300 is stored as 44 and -1 as 0xFF.
        buffer[bidx++] = (byte) (b & 0xff);
        return bidx;
    }

    public static int readUnsignedByte(byte[] buffer, int bidx) {
        return buffer[bidx] & 0xff;
    }

    public static int readUnsignedByte(byte value) {
        int b = value;
        // Maps negative bytes into 128..255, for example -1 becomes 255, giving the same result as
        // value & 0xff.
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    /*
     * Short read/write methods.
     */
    public static int writeShort(byte[] buffer, int bidx, short nb) {
        // High byte first: 0x1234 is written as 0x12 then 0x34.
        byte b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static int writeShortLE(byte[] buffer, int bidx, short nb) {
        // Low byte first: 0x1234 is written as 0x34 then 0x12.
        byte b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static short readShort(byte[] buffer, int bidx) {
        // The compound OR narrows back to short, so bytes 0xFF, 0xFE read as -2.
        short result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff) << 8;
        b = buffer[bidx];
        result |= (b & 0xff);
        return result;
    }

    public static short readShortLE(byte[] buffer, int bidx) {
        short result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff);
        b = buffer[bidx];
        result |= (b & 0xff) << 8;
        return result;
    }

    public static int writeUnsignedShort(byte[] buffer, int bidx, int nb) {
        // The cast keeps the low 16 bits, so 65535 is stored as 0xFF, 0xFF; larger values lose
        // their upper bits.
        short s = (short) nb;
        return writeShort(buffer, bidx, s);
    }

    public static int readUnsignedShort(byte[] buffer, int bidx) {
        // The result stays an int, so bytes 0xFF, 0xFE give 65534 here, where readShort gives -2.
        int result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff) << 8;
        b = buffer[bidx];
        result |= (b & 0xff);
        return result;
    }

    public static int readUnsignedShortLE(byte[] buffer, int bidx) {
        int result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff);
        b = buffer[bidx];
        result |= (b & 0xff) << 8;
        return result;
    }

    public static int writeInt(byte[] buffer, int bidx, long nb) {
        // Only the low 32 bits of the long are written, so this and writeUnsignedInt produce
        // identical bytes; 4294967295 is written as four 0xFF bytes.
        byte b;
        b = (byte) ((nb >> 24) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 16) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static int writeIntLE(byte[] buffer, int bidx, long nb) {
        byte b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 16) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 24) & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static int readInt(byte[] buffer, int bidx) {
        // The top byte lands in the sign bit, so four 0xFF bytes read as -1.
        int result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff) << 24;
        b = buffer[bidx++];
        result |= (b & 0xff) << 16;
        b = buffer[bidx++];
        result |= (b & 0xff) << 8;
        b = buffer[bidx];
        result |= (b & 0xff);
        return result;
    }

    public static int readIntLE(byte[] buffer, int bidx) {
        int result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff);
        b = buffer[bidx++];
        result |= (b & 0xff) << 8;
        b = buffer[bidx++];
        result |= (b & 0xff) << 16;
        b = buffer[bidx];
        result |= (b & 0xff) << 24;
        return result;
    }

    public static long readUnsignedIntLE(byte[] buffer, int bidx) {
        // The last byte is widened to long before its 24-bit shift, so 0xFF there adds 4278190080
        // instead of turning the result negative; the lower shifts stay positive within int.
        long result = 0;
        byte b = 0;
        b = buffer[bidx++];
        result = (b & 0xff);
        b = buffer[bidx++];
        result |= (b & 0xff) << 8;
        b = buffer[bidx++];
        result |= (b & 0xff) << 16;
        b = buffer[bidx];
        result |= ((long) (b & 0xff)) << 24;
        return result;
    }

    public static int writeUnsignedInt(byte[] buffer, int bidx, long nb) {
        byte b;
        b = (byte) ((nb >> 24) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 16) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static long readUnsignedInt(byte[] data, int bidx) {
        // The first byte is widened to long for the same reason, so four 0xFF bytes read as
        // 4294967295.
        long result = 0;
        int b;
        b = data[bidx++];
        result |= ((long) (b & 0xff)) << 24;
        b = data[bidx++];
        result |= (b & 0xff) << 16;
        b = data[bidx++];
        result |= (b & 0xff) << 8;
        b = data[bidx];
        result |= (b & 0xff);
        return result;
    }

    public static int writeLong(byte[] buffer, int bidx, long nb) {
        byte b;
        b = (byte) ((nb >> 56) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 48) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 40) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 32) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 24) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 16) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static int writeLongLE(byte[] buffer, int bidx, long nb) {
        byte b;
        b = (byte) (nb & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 8) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 16) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 24) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 32) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 40) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 48) & 0xff);
        buffer[bidx++] = b;
        b = (byte) ((nb >> 56) & 0xff);
        buffer[bidx++] = b;
        return bidx;
    }

    public static long readLong(byte[] buffer, int bidx) {
        // Every byte is widened to long before shifting, because an int shift count is taken
        // modulo 32 and a shift of 32 or more would wrap.
        long result = 0;
        int b;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 56;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 48;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 40;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 32;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 24;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 16;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 8;
        b = buffer[bidx];
        result |= ((long) (b & 0xff));
        return result;
    }

    public static long readLongLE(byte[] buffer, int bidx) {
        long result = 0;
        int b;
        b = buffer[bidx++];
        result |= (b & 0xff);
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 8;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 16;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 24;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 32;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 40;
        b = buffer[bidx++];
        result |= ((long) (b & 0xff)) << 48;
        b = buffer[bidx];
        result |= ((long) (b & 0xff)) << 56;
        return result;
    }

    /*
     * String read/write methods.
     */
    public static int writeStringAscii(byte[] buffer, int bidx, String s) {
        // The prefix is the char count as a signed 16-bit value, and each char is stored as its
        // low 8 bits, so the call writes 2 + length bytes.
        writeShort(buffer, bidx, (short) s.length());
        // The return value of writeShort is not used, so the index is advanced past the prefix
        // here.
        bidx += 2;
        for (int i = 0; i < s.length(); i++) {
            buffer[bidx++] = (byte) s.charAt(i);
        }
        return bidx;
    }

    public static int stringLengthAscii(byte[] buffer, int bidx) {
        // Reads the prefix as a signed short.
        return DataIo.readShort(buffer, bidx);
    }

    public static String readStringAscii(byte[] buffer, int bidx) {
        int len = stringLengthAscii(buffer, bidx);
        bidx += 2;
        return readRawStringAscii(buffer, bidx, len);
    }

    private static String readRawStringAscii(byte[] buffer, int bidx, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) buffer[bidx++];
        }
        return new String(chars);
    }

    public static int writeStringUTF(byte[] buffer, int bidx, String s) {
        // Null is stored as the prefix -1 with no body bytes, and readStringUTF turns it back into
        // null; an empty string stores prefix 0 and reads back as "".
        if (s == null) {
            writeShort(buffer, bidx, (short) -1);
            bidx += 2;
            return bidx;
        }

        byte[] utfBytes = getUTFBytes(s);
        // The prefix is the UTF-8 byte count, not the char count: "é" is one char but two bytes,
        // so the prefix is 2 and the index moves on by 4.
        writeShort(buffer, bidx, (short) utfBytes.length);
        bidx += 2;
        System.arraycopy(utfBytes, 0, buffer, bidx, utfBytes.length);
        bidx += utfBytes.length;
        return bidx;
    }

    public static int stringLengthUTF(byte[] buffer, int bidx) {
        return DataIo.readShort(buffer, bidx);
    }

    public static String readStringUTF(byte[] buffer, int bidx) {

        int len = stringLengthUTF(buffer, bidx);
        bidx += 2;

        // The prefix must be checked before decoding, because -1 marks null rather than a length.
        if (len == -1) {
            return null;
        }

        return new String(buffer, bidx, len, UTF_8);
    }

    public static int stringLengthUTF(String s) {
        // Gives the body size without the two-byte prefix, so a buffer needs 2 plus this value; a
        // null argument throws NullPointerException.
        return getUTFBytes(s).length;
    }

    private static byte[] getUTFBytes(String s) {
        return s.getBytes(UTF_8);
    }

    /*
     * Floating point and double read/write. Do not have to
     * handle endian because readInt and readLong take care
     * of it.
     */
    public static float readFloat(byte[] buffer, int bidx) {
        // The stored int bits are reinterpreted as an IEEE 754 float, so byte order follows
        // readInt.
        int ib = readInt(buffer, bidx);
        return Float.intBitsToFloat(ib);
    }

    public static float readFloatLE(byte[] buffer, int bidx) {
        int ib = readIntLE(buffer, bidx);
        return Float.intBitsToFloat(ib);
    }

    public static double readDouble(byte[] buffer, int bidx) {
        long lb = readLong(buffer, bidx);
        return Double.longBitsToDouble(lb);
    }

    public static double readDoubleLE(byte[] buffer, int bidx) {
        long lb = readLongLE(buffer, bidx);
        return Double.longBitsToDouble(lb);
    }

    /*
     * Misc utilities.
     */
    public static boolean[] readByteAsBooleanArray(byte b) {
        // Returns 8 flags for a single byte, least significant bit first: 0x05 gives true, false,
        // true, then five false.
        return readByteAsBooleanArray(new byte[] { b }, 0, 8);
    }

    public static boolean[] readByteAsBooleanArray(byte[] bytes) {
        return readByteAsBooleanArray(bytes, 0, bytes.length * 8);
    }

    public static boolean[] readByteAsBooleanArray(byte b, int offset, int length) {
        return readByteAsBooleanArray(new byte[] { b }, offset, length);
    }

    /**
     * Bits are numbered across the whole array, least significant bit first within each byte and
     * bytes in array order. Only positions offset through offset + length - 1 are copied to the
     * result. For byte 0x05 with offset 1 and length 2, positions 1 and 2 give false, true. If the
     * range runs past the last bit, the trailing entries stay false.
     */
    public static boolean[] readByteAsBooleanArray(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        }
        int i = 0, j = 0;
        boolean[] bools = new boolean[length];
        for (byte b : bytes) {
            // The mask takes the values 0x01, 0x02 and so on up to 0x80, stopping at 0x100 after
            // eight steps.
            for (int mask = 0x1; mask != 0x100; mask <<= 1) {
                if (i >= offset && i <= offset + (length - 1)) {
                    bools[j] = (b & mask) != 0;
                    j++;
                }
                i++;
            }
        }
        return bools;
    }

    /**
     * Copies the source array data into the buffer. Returns the new buffer index.
     */
    public static int writeByteArray(byte[] buffer, int bidx, byte[] data) {
        return writeByteArray(buffer, bidx, data, 0, data.length);
    }

    /**
     * Copies the source array data into the buffer. Returns the new buffer index.
     */
    public static int writeByteArray(byte[] buffer, int bidx, byte[] data, int off, int length) {
        // System.arraycopy throws if the source range or the target range runs past its array, and
        // in that case nothing is copied.
        System.arraycopy(data, off, buffer, bidx, length);
        return (bidx + length);
    }

}
