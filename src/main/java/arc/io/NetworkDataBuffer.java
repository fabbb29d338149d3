package arc.io;

import arc.utils.StringCompressor;

import java.io.OutputStream;
import java.nio.charset.Charset;

public class NetworkDataBuffer {
  public static final int BIG_ENDIAN = 1;
  public static final int LITTLE_ENDIAN = 2;
  public static final Charset UTF8 = Charset.forName("UTF-8");

  private byte[] _array;
  private int _position;
  private int _pmin;
  private int _length;
  private int _order;

  public static final long MIN_0_BYTE_NUMBER = 0;
  /**
   * 127 is the largest value that fits in the seven low bits of a one-byte header.
   */
  public static final long MAX_0_BYTE_NUMBER = 127;
  /**
   * Each MAX_n_BYTE_NUMBER is 2^(8n) - 1, the largest magnitude held by n payload bytes, and MAX_8
   * is Long.MAX_VALUE.
   */
  public static final long MAX_1_BYTE_NUMBER = 255L;
  public static final long MAX_2_BYTE_NUMBER = 65535L;
  public static final long MAX_3_BYTE_NUMBER = 16777215L;
  public static final long MAX_4_BYTE_NUMBER = 4294967295L;
  public static final long MAX_5_BYTE_NUMBER = 1099511627775L;
  public static final long MAX_6_BYTE_NUMBER = 281474976710655L;
  public static final long MAX_7_BYTE_NUMBER = 72057594037927935L;
  public static final long MAX_8_BYTE_NUMBER = Long.MAX_VALUE;

  public NetworkDataBuffer(int size) {
    _pmin     = _position = 0;
    // With size 0 the array stays null until the first write that calls ensure.
    if ( size == 0 )
      _array = null;
    else
      _array = new byte[size];
    _length   = size;
    _order   = BIG_ENDIAN;
  }

  public NetworkDataBuffer(byte[] array) {
    _pmin     = _position = 0;
    _array    = array;
    _length   = array.length;
    _order   = BIG_ENDIAN;
  }

  public NetworkDataBuffer(byte[] array, int off, int length) {
    // off is the region start, and positions are absolute indices into the array.
    _pmin     = off;
    _position = off;
    _array   = array;
    _length   = length;
    _order   = BIG_ENDIAN;
  }

  public NetworkDataBuffer duplicate() {
    // The copy shares the backing array, so writes through either buffer are seen by both. Only
    // the byte order is carried over, and the position starts at the region start.
    final NetworkDataBuffer db =
      new NetworkDataBuffer(_array, _pmin, _length);
    db.setByteOrder(byteOrder());
    return db;
  }

  /*
   *  clear() - Set position back to the start of the data.
   */
  public void clear() {
    _position = _pmin;
  }

  /*
   *  position() - Returns the buffer's current position.
   */
  public final int position() {
    return _position;
  }

  public int setPosition(int pos) {
    final int cpos = _position;
    _position = pos;
    return cpos;
  }

  public void decMinPosition(int delta) {
    // The region start moves back by delta while _length grows by the same amount, so the region
    // end _pmin + _length stays put.
    _pmin -= delta;
    _position -= delta;
    _length += delta;
  }

  public int capacity() {
    return _length;
  }

  /*
   *  length() - Returns the buffer's limit.
   */
  public final int length() {
    return _length;
  }

  public void setLength(int length) {
    _length = length;
  }

  public int dataOffset() {
    return _pmin;
  }

  /*
   *  dataLength() - Returns the length of data in the buffer.
   */
  public int dataLength() {
    return position() - _pmin;
  }

  /*
   *  hasData() - do we have valid data in the buffer
   */
  public boolean hasData() {
    if ( dataLength() == 0 )
      return false;
    return true;
  }

  /*
   *  ensure() - ensure that at least length bytes are available for subsequent operation.
   */
  public void ensure(int length) {
    // _length is counted from _pmin, so the region ends at _pmin + _length.
    final int available = _length - _position + _pmin;
    if ( available < length ) {
      final int size;
      // Small requests grow the array by a fixed 64 bytes, and larger ones by the request itself.
      // For example, a 100-byte buffer needing 10 more grows to 164, and one needing 200 grows to
      // 300.
      if ( length <= 64 )
        size = length()+64;
      else
        size = length() + length;
      final byte[] newArray = new byte[size];
      // A buffer built with size 0 has no array yet, so nothing is copied on the first growth.
      if ( _array != null )
        System.arraycopy(_array,_pmin,newArray,0,dataLength());
      _array = newArray;
      // The data is moved to the start of the new array, so absolute positions shift down by the
      // old _pmin, which becomes 0.
      _position -= _pmin;
      _pmin = 0;
      _length = size;
    }
  }

  /*
   *  available() - Returns the number of bytes that can be read before reaching limit.
   */
  public int available() {
    return _length - _position + _pmin;
  }

  /*
   *  byteOrder() - Returns the byte order used while writing to the buffer.
   *                This value is initially BIG_ENDIAN.
   */
  public int byteOrder() {
    return _order;
  }

  /*
   *  setByteOrder() - set byte order
   */
  public void setByteOrder(int order) {
    _order = order;
  }

  /*
   *  skipBytes() - Skip nb bytes
   */
  public void skipBytes(int nb) {
    _position += nb;
  }

  public void skipBytes(long nb) {
    // The sum is truncated to int.
    _position = (int)(_position + nb);
  }

  public byte[] data() {
    return _array;
  }

  public byte[] copyOfData() {
    final byte[] b = new byte[dataLength()];
    System.arraycopy(data(),_pmin,b,0,b.length);
    return b;
  }

  /**
   * min and max are absolute indices into the backing array, with max exclusive.
   */
  public byte[] copyOfRange(int min, int max) {
    final int length = max - min;
    final byte[] b = new byte[length];
    System.arraycopy(data(),min,b,0,length);
    return b;
  }

  public void setArray(byte[] a,int off,int length) {
    _array = a;
    _pmin = off;
    _position = off;
    _length = length;
  }

  /** Read a byte from the buffer */
  public byte getByte() {
    return _array[_position++];
  }

  /** Read a byte from the buffer */
  public int getUnsignedByte() {
    // A negative byte is shifted up by 256 to give 128..255.
    int b = _array[_position++];
    if ( b < 0 )
      return b + 256;
    return b;
  }

  /** Write a byte to the buffer */
  public void putByte(int b) {
    putUnsignedByte(b);
  }

  /** Write a byte to the buffer */
  public void putUnsignedByte(int b) {
    ensure(1);
    _array[_position++] = (byte)b;
  }

  /** Read a short (2 bytes) from the buffer */
  public short getShort() {
    // Values 32768..65535 wrap to negative shorts.
    return (short)getUnsignedShort();
  }

  /** Read a short (2 bytes) from the buffer */
  public int getUnsignedShort() {
    int result;
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = _array[_position++];
      // Each byte is masked with 0xFF because array elements sign-extend when widened to int.
      result  = (b & 0xFF)<<8;
      b = _array[_position++];
      result |= (b & 0xFF);
    }
    else {
      b = _array[_position++];
      result  = (b & 0xFF);
      b = _array[_position++];
      result |= ((b & 0xFF)<<8);
    }
    return result;
  }

  /** Write a short (2 bytes) to the buffer */
  public void putShort(int s) {
    putUnsignedShort(s);
  }

  /** Write a short (2 bytes) to the buffer */
  public void putUnsignedShort(int nb) {
    ensure(2);
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = (nb >> 8) & 0xff;
      _array[_position++] = (byte)b;
      b = nb & 0xff;
      _array[_position++] = (byte)b;
    }
    else {
      b = nb & 0xff;
      _array[_position++] = (byte)b;
      b = (nb >> 8) & 0xff;
      _array[_position++] = (byte)b;
    }
  }

  /** Read an int (4 bytes) from the buffer */
  public int getInt() {
    return (int)getUnsignedInt();
  }

  /** Read Unsigned int from the buffer */
  public long getUnsignedInt() {
    long result;
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = _array[_position++];
      // The top byte is widened to long before shifting, because an int shifted by 24 would go
      // negative and sign-extend when OR-ed into the long. The lower bytes stay below bit 31 and
      // can be shifted as ints.
      result  = ((long)(b & 0xFF))<<24;
      b = _array[_position++];
      result |= (b & 0xFF)<<16;
      b = _array[_position++];
      result |= (b & 0xFF)<<8;
      b = _array[_position++];
      result |= (b & 0xFF);
    }
    else {
      b = _array[_position++];
      result  = (b & 0xFF);
      b = _array[_position++];
      result |= (b & 0xFF)<<8;
      b = _array[_position++];
      // Bytes shifted by 16 or less stay below bit 31, so the int shifts here cannot set the
      // long's sign.
      result |= (b & 0xFF)<<16;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<24;
    }
    return result;
  }

  /**
   * The static BE helpers always read big-endian, whatever byteOrder is set on any buffer.
   */
  public static int getIntBE(byte[] array,int pos) {
    return (int)getUnsignedIntBE(array,pos);
  }

  public static long getUnsignedIntBE(byte[] array,int pos) {
    long result;
    int b;
    b = array[pos++];
    result  = ((long)(b & 0xFF))<<24;
    b = array[pos++];
    result |= (b & 0xFF)<<16;
    b = array[pos++];
    result |= (b & 0xFF)<<8;
    b = array[pos++];
    result |= (b & 0xFF);
    return result;
  }

  /** Write an int (4 bytes) to the buffer */
  public void putInt(int nb) {
    putUnsignedInt(nb);
  }

  /** Write an int (4 bytes) to the buffer */
  public void putUnsignedInt(long nb) {
    ensure(4);
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = (int)((nb >> 24) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 16) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 8) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)(nb & 0xff);
      _array[_position++] = (byte)b;
    }
    else {
      b = (int)(nb & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 8) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 16) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 24) & 0xff);
      _array[_position++] = (byte)b;
    }
  }

  /** Read a long (8 bytes) from the buffer */
  public long getLong() {
    long result;
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = _array[_position++];
      result  = ((long)(b & 0xFF))<<56;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<48;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<40;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<32;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<24;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<16;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<8;
      b = _array[_position++];
      result |= ((long)(b & 0xFF));
    }
    else {
      b = _array[_position++];
      result  = (b & 0xFF);
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<8;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<16;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<24;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<32;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<40;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<48;
      b = _array[_position++];
      result |= ((long)(b & 0xFF))<<56;
    }
    return result;
  }

  public static long getLongBE(byte[] array,int pos) {
    long result;
    int b;

    b = array[pos++];
    result  = ((long)(b & 0xFF))<<56;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<48;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<40;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<32;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<24;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<16;
    b = array[pos++];
    result |= ((long)(b & 0xFF))<<8;
    b = array[pos++];
    result |= ((long)(b & 0xFF));

    return result;
  }

  /** Write a long (8 bytes) to the buffer */
  public void putLong(long nb) {
    ensure(8);
    int b;
    if ( byteOrder() == BIG_ENDIAN ) {
      b = (int)((nb >> 56) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 48) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 40) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 32) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 24) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 16) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 8) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)(nb & 0xff);
      _array[_position++] = (byte)b;
    }
    else {
      b = (int)(nb & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 8) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 16) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 24) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 32) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 40) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 48) & 0xff);
      _array[_position++] = (byte)b;
      b = (int)((nb >> 56) & 0xff);
      _array[_position++] = (byte)b;
    }
  }

  /** Read a float (4 bytes) from the buffer */
  public float getFloat() {
    // The float's bits follow the buffer's byte order through getInt.
    final int ii = getInt();
    return Float.intBitsToFloat(ii);
  }

  /** Get a big-endian float (4 bytes) from the array */
  public static float getFloatBE(byte[] data,int pos) {
    final int ii = getIntBE(data,pos);
    return Float.intBitsToFloat(ii);
  }

  /** Write a float (4 bytes) to the buffer */
  public void putFloat(float f) {
    final int ii = Float.floatToIntBits(f);
    putInt(ii);
  }

  /** Read a double (8 bytes) from the buffer */
  public double getDouble() {
    final long ll = getLong();
    return Double.longBitsToDouble(ll);
  }

  /** Get a big-endian double (8 bytes) from the array */
  public static double getDoubleBE(byte[] data,int pos) {
    final long ll = getLongBE(data,pos);
    return Double.longBitsToDouble(ll);
  }

  /** Write a double (8 bytes) to the buffer */
  public void putDouble(double d) {
    final long ll = Double.doubleToLongBits(d);
    putLong(ll);
  }

  /** Read from the buffer to fill up the array b */
  public void get(byte[] b) {
    // If fewer bytes remain, System.arraycopy throws before the position moves.
    System.arraycopy(_array,_position,b,0,b.length);
    _position += b.length;
  }

  /** Read from the buffer to fill up the array b */
  public void get(byte[] b,int off,int length) {
    System.arraycopy(_array,_position,b,off,length);
    _position += length;
  }

  /** Fill the buffer with an array b */
  public void put(byte[] b) {
    ensure(b.length);
    System.arraycopy(b,0,_array,_position,b.length);
    _position += b.length;
  }

  /** Fill the buffer with an array b */
  public void put(byte[] b,int off,int length) {
    ensure(length);
    System.arraycopy(b,off,_array,_position,length);
    _position += length;
  }

  /** Fill the buffer with nb bytes set to value */
  public void set(int nb,byte value) {
    // This does not call ensure, so the caller must already have room for nb bytes.
    for ( int i=0; i<nb; i++ )
      _array[_position++] = value;
  }

  /** Fill the buffer with nb bytes set to value */
  public void set(int nb,int value) {
    for ( int i=0; i<nb; i++ )
      _array[_position++] = (byte)value;
  }

  /** Write a string to the buffer */
  public void put(String s) throws Throwable {
    if ( s == null ) {
      ensure(4);
      putCompressedInt(0);
    }
    else {
      // An empty string and null both write length 0, and getString returns null for both.
      final byte[] sb = s.getBytes(UTF8);
      ensure(sb.length+4);
      putCompressedInt(sb.length);
      put(sb);
    }
  }

  /** Read a string from the buffer */
  public String getString() throws Throwable {
    final int len = getCompressedInt();
    // A zero length always reads back as null, never as "".
    if ( len == 0 )
      return null;

    // A negative or oversized length from the stream throws here, before an array of that size is
    // allocated.
    checkReadable(len);
    final byte[] sb = new byte[len];
    get(sb);
    return new String(sb,UTF8);
  }

  /** Write a compressed string to the buffer */
  public void putCompressed(String s) throws Throwable {
    this.putCompressed(s,6);
  }

  /** Write a compressed string to the buffer */
  public void putCompressed(String s,int level) throws Throwable {
    if ( s == null ) {
      ensure(4);
      putHighlyCompressedInt(0);
    }
    else {
      final byte[] cb = StringCompressor.compress(s,level);
      ensure(4+cb.length);
      putHighlyCompressedInt(cb.length);
      put(cb);
    }
  }

  /** Get a compressed string from the buffer */
  public String getCompressedString() throws Throwable {
    final int len = getHighlyCompressedInt();
    if ( len == 0 )
      return null;

    checkReadable(len);
    // The decompressor reads straight from the backing array, and the position is moved past the
    // bytes afterwards.
    final String s = StringCompressor.decompress(_array,_position,len);
    _position += len;
    return s;
  }

  public int sizeofCompressedNumber() {
    return sizeofCompressedNumber(_array,_position);
  }

  /** Check that len bytes can be read from the current position */
  private void checkReadable(int len) {
    // The check is against the whole backing array from the current position.
    if ( len < 0 || _array == null || len > _array.length - _position )
      throw new IndexOutOfBoundsException("Invalid length: " + len);
  }

  /** Length of a compressed number */
  public static int sizeofCompressedNumber(byte[] array,int pos) {
    // The header alone gives the total length without decoding. The single-byte form is 1,
    // otherwise it is the low six bits plus the header byte.
    final byte b = array[pos];
    if ( (b & 0x80) == 0x80 )
      return 1;
    final byte size = (byte)(b & 0x3f);
    return size+1;
  }

  /** Length of a highly compressed number */
  public int sizeofHighlyCompressedNumber() {
    // The low three bits store size minus one, so the payload is (b & 7) + 1 bytes, plus one for
    // the header.
    final byte b = _array[_position];
    if ( (b & 0x80) == 0x80 )
      return 1;
    final byte size = (byte)((b & 7) + 1);
    return size+1;
  }

  /** Put a compressed short to the buffer */
  public void putCompressedShort(short nb) {
    // A negative short widened to long keeps bit 15 set, which is the sign tested here.
    this.putCompressedNumber(nb,32768L);
  }

  /** Put a compressed short to the buffer */
  public void putHighlyCompressedShort(short nb) {
    putHighlyCompressedNumber(nb,32768L);
  }

  /** Put a compressed int to the buffer */
  public void putCompressedInt(int nb) {
    this.putCompressedNumber(nb,Integer.MIN_VALUE);
  }

  /** Put a compressed int to the buffer */
  public void putHighlyCompressedInt(int nb) {
    putHighlyCompressedNumber(nb,Integer.MIN_VALUE);
  }

  /** Put a compressed long to the buffer */
  public void putCompressedLong(long nb) {
    this.putCompressedNumber(nb,Long.MIN_VALUE);
  }

  /** Put a compressed long to the buffer */
  public void putHighlyCompressedLong(long nb) {
    putHighlyCompressedNumber(nb,Long.MIN_VALUE);
  }

  /** Put a compressed number to the buffer */
  public void putCompressedNumber(long nb,long signbit) {
    if ( nb >= 0 && nb <= MAX_0_BYTE_NUMBER ) {
      ensure(1);
      int b = (int)nb;
      b |= 0x80;
      _array[_position++] = (byte)b;
    }
    else {
      int b = 0;
      // The sign is tested on signbit rather than on nb < 0, so a negative short passed as a long
      // is caught by bit 15. A negative int widened to long has every high bit set and matches its
      // mask as well.
      if ( (nb & signbit) == signbit ) {
        b = 0x40;
        nb = -nb;
      }

      final byte size;
      if ( nb <= MAX_1_BYTE_NUMBER )
        size = 1;
      else if ( nb <= MAX_2_BYTE_NUMBER )
        size = 2;
      else if ( nb <= MAX_3_BYTE_NUMBER )
        size = 3;
      else if ( nb <= MAX_4_BYTE_NUMBER )
        size = 4;
      else if ( nb <= MAX_5_BYTE_NUMBER )
        size = 5;
      else if ( nb <= MAX_6_BYTE_NUMBER )
        size = 6;
      else if ( nb <= MAX_7_BYTE_NUMBER )
        size = 7;
      else
        size = 8;

      b |= size;
      ensure(size+1);
      _array[_position++] = (byte)b;

      // The fall-through is deliberate. Each case writes one byte and drops to the next lower one,
      // and case 2 breaks so the last byte is written once after the switch. Size 1 matches no
      // case and writes only that last byte.
      switch (size) {
        case 8 : b = (int)((nb >> 56) & 0xffL); _array[_position++] = (byte)b;
        case 7 : b = (int)((nb >> 48) & 0xffL); _array[_position++] = (byte)b;
        case 6 : b = (int)((nb >> 40) & 0xffL); _array[_position++] = (byte)b;
        case 5 : b = (int)((nb >> 32) & 0xffL); _array[_position++] = (byte)b;
        case 4 : b = (int)((nb >> 24) & 0xffL); _array[_position++] = (byte)b;
        case 3 : b = (int)((nb >> 16) & 0xffL); _array[_position++] = (byte)b;
        case 2 : b = (int)((nb >> 8) & 0xffL); _array[_position++] = (byte)b; break;
      }
      b = (int)(nb & 0xffL); _array[_position++] = (byte)b;
    }
  }

  public static int sizeOfHighlyCompressedNumber(int nb) {
    return sizeOfHighlyCompressedNumber(nb,Integer.MIN_VALUE);
  }

  public static int sizeOfHighlyCompressedNumber(long nb) {
    return sizeOfHighlyCompressedNumber(nb,Long.MIN_VALUE);
  }

  /**
   * This must choose sizes exactly as putHighlyCompressedNumber does, or precomputed lengths will
   * disagree with the bytes written.
   */
  private static int sizeOfHighlyCompressedNumber(long nb,long signbit) {
    if ( nb >= 0 && nb <= MAX_0_BYTE_NUMBER )
      return 1;

    if ( (nb & signbit) == signbit )
      nb = -nb;

    nb >>= 3;

    final byte size;
    if ( nb <= MAX_1_BYTE_NUMBER )
      size = 1;
    else if ( nb <= MAX_2_BYTE_NUMBER )
      size = 2;
    else if ( nb <= MAX_3_BYTE_NUMBER )
      size = 3;
    else if ( nb <= MAX_4_BYTE_NUMBER )
      size = 4;
    else if ( nb <= MAX_5_BYTE_NUMBER )
      size = 5;
    else if ( nb <= MAX_6_BYTE_NUMBER )
      size = 6;
    else if ( nb <= MAX_7_BYTE_NUMBER )
      size = 7;
    else
      size = 8;

    // payload bytes plus the header byte
    return size+1;
  }

  /** Put a compressed number to the buffer */
  public void putHighlyCompressedNumber(long nb,long signbit) {
    if ( nb >= 0 && nb <= MAX_0_BYTE_NUMBER ) {
      ensure(1);
      int b = (int)nb;
      b |= 0x80;
      _array[_position++] = (byte)b;
    }
    else {
      int b = 0;
      if ( (nb & signbit) == signbit ) {
        b = 0x40;
        nb = -nb;
      }
      // The low three bits move into the header, so payload sizes are chosen on the shifted
      // magnitude.
      final int lnb = (int)(nb & 7L);
      nb >>= 3;

      final byte size;
      if ( nb <= MAX_1_BYTE_NUMBER )
        size = 1;
      else if ( nb <= MAX_2_BYTE_NUMBER )
        size = 2;
      else if ( nb <= MAX_3_BYTE_NUMBER )
        size = 3;
      else if ( nb <= MAX_4_BYTE_NUMBER )
        size = 4;
      else if ( nb <= MAX_5_BYTE_NUMBER )
        size = 5;
      else if ( nb <= MAX_6_BYTE_NUMBER )
        size = 6;
      else if ( nb <= MAX_7_BYTE_NUMBER )
        size = 7;
      else
        size = 8;

      b |= (lnb << 3);
      b |= (size-1);
      ensure(size+1);
      _array[_position++] = (byte)b;

      switch (size) {
        case 8 : b = (int)((nb >> 56) & 0xffL); _array[_position++] = (byte)b;
        case 7 : b = (int)((nb >> 48) & 0xffL); _array[_position++] = (byte)b;
        case 6 : b = (int)((nb >> 40) & 0xffL); _array[_position++] = (byte)b;
        case 5 : b = (int)((nb >> 32) & 0xffL); _array[_position++] = (byte)b;
        case 4 : b = (int)((nb >> 24) & 0xffL); _array[_position++] = (byte)b;
        case 3 : b = (int)((nb >> 16) & 0xffL); _array[_position++] = (byte)b;
        case 2 : b = (int)((nb >> 8) & 0xffL); _array[_position++] = (byte)b; break;
      }
      b = (int)(nb & 0xffL); _array[_position++] = (byte)b;
    }
  }

  /** Get a Compressed Number from the buffer */
  public short getCompressedShort() {
    return (short)getCompressedNumber();
  }

  /** Get a Compressed Number from the array */
  public static short getCompressedShort(byte[] array,int pos) {
    return (short)getCompressedNumber(array,pos);
  }

  /** Get a HighlyCompressed Number from the buffer */
  public short getHighlyCompressedShort() {
    return (short)getHighlyCompressedNumber();
  }

  /** Get a Compressed Number from the buffer */
  public int getCompressedInt() {
    return (int)getCompressedNumber();
  }

  /** Get a Compressed Number from the array */
  public static int getCompressedInt(byte[] array,int pos) {
    return (int)getCompressedNumber(array,pos);
  }

  /** Get a HighlyCompressed Number from the buffer */
  public int getHighlyCompressedInt() {
    return (int)getHighlyCompressedNumber();
  }

  /** Get a HighlyCompressed Number from the array */
  public static int getHighlyCompressedInt(byte[] array,int pos) {
    return (int)getHighlyCompressedNumber(array,pos);
  }

  /** Get a Compressed Number from the buffer */
  public long getCompressedLong() {
    return getCompressedNumber();
  }

  /** Get a Compressed Number from the array */
  public static long getCompressedLong(byte[] array,int pos) {
    return getCompressedNumber(array,pos);
  }

  /** Get a HighlyCompressed Number from the buffer */
  public long getHighlyCompressedLong() {
    return getHighlyCompressedNumber();
  }

  /** Get a Compressed Number from the buffer */
  public long getCompressedNumber() {
    // The byte is sign-extended, but masking with 0x7f still gives 0..127.
    int b = _array[_position++];
    if ( (b & 0x80) == 0x80 )
      return b & 0x7f;

    final boolean negative = (b & 0x40) == 0x40;

    // A size outside 2..8 matches no case, so only the single trailing payload byte is read.
    final byte size = (byte)(b & 0x3f);
    long result = 0;
    switch (size) {
      case 8: b = _array[_position++]; result |= ((long)(b & 0xff)) << 56;
      case 7: b = _array[_position++]; result |= ((long)(b & 0xff)) << 48;
      case 6: b = _array[_position++]; result |= ((long)(b & 0xff)) << 40;
      case 5: b = _array[_position++]; result |= ((long)(b & 0xff)) << 32;
      case 4: b = _array[_position++]; result |= ((long)(b & 0xff)) << 24;
      case 3: b = _array[_position++]; result |= ((long)(b & 0xff)) << 16;
      case 2: b = _array[_position++]; result |= ((long)(b & 0xff)) << 8;
    }
    b = _array[_position++]; result |= ((long)(b & 0xff));
    if ( negative )
      result = -result;
    return result;
  }

  public static long getCompressedNumber(byte[] array, int pos) {
    int b = array[pos++];
    if ( (b & 0x80) == 0x80 )
      return b & 0x7f;

    final boolean negative = (b & 0x40) == 0x40;

    final byte size = (byte)(b & 0x3f);
    long result = 0;
    switch (size) {
      case 8: b = array[pos++]; result |= ((long)(b & 0xff)) << 56;
      case 7: b = array[pos++]; result |= ((long)(b & 0xff)) << 48;
      case 6: b = array[pos++]; result |= ((long)(b & 0xff)) << 40;
      case 5: b = array[pos++]; result |= ((long)(b & 0xff)) << 32;
      case 4: b = array[pos++]; result |= ((long)(b & 0xff)) << 24;
      case 3: b = array[pos++]; result |= ((long)(b & 0xff)) << 16;
      case 2: b = array[pos++]; result |= ((long)(b & 0xff)) << 8;
    }
    b = array[pos++]; result |= ((long)(b & 0xff));
    if ( negative )
      result = -result;
    return result;
  }

  /** Get a HighlyCompressed Number from the buffer */
  public long getHighlyCompressedNumber() {
    int b = _array[_position++];
    if ( (b & 0x80) == 0x80 )
      return b & 0x7f;

    final boolean negative = (b & 0x40) == 0x40;

    final int lnb = (b >> 3) & 7;
    final byte size = (byte)((b & 7) + 1);
    long result = 0;
    switch (size) {
      case 8: b = _array[_position++]; result |= ((long)(b & 0xff)) << 56;
      case 7: b = _array[_position++]; result |= ((long)(b & 0xff)) << 48;
      case 6: b = _array[_position++]; result |= ((long)(b & 0xff)) << 40;
      case 5: b = _array[_position++]; result |= ((long)(b & 0xff)) << 32;
      case 4: b = _array[_position++]; result |= ((long)(b & 0xff)) << 24;
      case 3: b = _array[_position++]; result |= ((long)(b & 0xff)) << 16;
      case 2: b = _array[_position++]; result |= ((long)(b & 0xff)) << 8;
    }
    b = _array[_position++]; result |= ((long)(b & 0xff));
    // Undoes the writer's >> 3: the payload is shifted back and the three header bits are restored
    // before the sign is applied.
    result <<= 3;
    result |= lnb;
    if ( negative )
      result = -result;
    return result;
  }

  /** Get a HighlyCompressed Number from the array */
  public static long getHighlyCompressedNumber(byte[] array,int position) {
    int b = array[position++];
    if ( (b & 0x80) == 0x80 )
      return b & 0x7f;

    final boolean negative = (b & 0x40) == 0x40;

    final int lnb = (b >> 3) & 7;
    final byte size = (byte)((b & 7) + 1);
    long result = 0;
    switch (size) {
      case 8: b = array[position++]; result |= ((long)(b & 0xff)) << 56;
      case 7: b = array[position++]; result |= ((long)(b & 0xff)) << 48;
      case 6: b = array[position++]; result |= ((long)(b & 0xff)) << 40;
      case 5: b = array[position++]; result |= ((long)(b & 0xff)) << 32;
      case 4: b = array[position++]; result |= ((long)(b & 0xff)) << 24;
      case 3: b = array[position++]; result |= ((long)(b & 0xff)) << 16;
      case 2: b = array[position++]; result |= ((long)(b & 0xff)) << 8;
    }
    b = array[position++]; result |= ((long)(b & 0xff));
    result <<= 3;
    result |= lnb;
    if ( negative )
      result = -result;
    return result;
  }

  /** Write Compressed Eight Bytes */
  public void putCompressedEightBytes(byte[] b,int off) {
    // The bitmap has bit i set when byte off+i is non-zero, and only the non-zero bytes follow.
    // For example, {0,5,0,0,0,0,0,7} becomes 0x82 0x05 0x07.
    byte bm = 0;
    int nb = 0;
    for ( int i=0; i<8; i++ )
      if ( b[off+i] != 0 ) {
        bm |= (1<<i);
        nb++;
      }

    ensure(1+nb);
    _array[_position++] = bm;
    if ( nb > 0 ) {
      for ( int i=0; i<8; i++ ) {
        final byte v = b[off+i];
        if ( v != 0 )
          _array[_position++] = v;
      }
    }
  }

  /** Read Compressed Eight Bytes */
  public void getCompressedEightBytes(byte[] b,int off) {
    final byte bm = _array[_position++];

    for ( int i=0; i<8; i++ ) {
      final int mask = 1<<i;
      // bm sign-extends when bit 7 is set, but each mask tests a single bit, so the result is
      // unaffected.
      if ( (bm & mask) == mask )
        b[off++] = _array[_position++];
      else
        b[off++] = 0;
    }
  }

  /** Skip compressed numbers*/
  public void skipCompressedNumbers(int nb) {
    // These sizes follow the plain compressed format, so they are wrong for highly compressed
    // numbers.
    for ( int i=0; i<nb; i++ ) {
      final int len = sizeofCompressedNumber();
      skipBytes(len);
    }
  }

  /** Skip compressed numbers and return the number of bytes skipped */
  public int bytesOfCompressedNumbers(int nb) {
    int total = 0;
    for ( int i=0; i<nb; i++ ) {
      final int len = sizeofCompressedNumber();
      total += len;
      skipBytes(len);
    }
    return total;
  }

  /* Increment Position */
  public void incPosition(int len) {
    setPosition(position()+len);
  }

  /*
   *  Write buffer into output stream
   */
  public void send(OutputStream os) throws Throwable {
    os.write(_array, _pmin, dataLength());
  }

  public static long getCompressedLong(NetworkDataBuffer db, int off, int i) {
    return getCompressedLong(db._array,off,i);
  }

  /**
   * This returns the i-th number, counting from 0, after skipping the i numbers before it from
   * off. For example, i = 2 skips two headers and their payloads.
   */
  public static long getCompressedLong(byte[] array, int off, int i) {
    for ( int j=0; j<i; j++ ) {
      final int ps = sizeofCompressedNumber(array,off);
      off += ps;
    }

    return getCompressedLong(array,off);
  }

  public static int getCompressedInt(NetworkDataBuffer db, int off, int i) {
    return getCompressedInt(db._array,off,i);
  }

  public static int getCompressedInt(byte[] array, int off, int i) {
    for ( int j=0; j<i; j++ ) {
      final int ps = sizeofCompressedNumber(array,off);
      off += ps;
    }

    return getCompressedInt(array,off);
  }

  public static short getCompressedShort(NetworkDataBuffer db, int off, int i) {
    return getCompressedShort(db._array,off,i);
  }

  public static short getCompressedShort(byte[] array, int off, int i) {
    for ( int j=0; j<i; j++ ) {
      final int ps = sizeofCompressedNumber(array,off);
      off += ps;
    }

    return getCompressedShort(array,off);
  }

  public static byte getByte(byte[] array,int off,int i) {
    return array[off+i];
  }

  public void addPadding(int padding) {
    // Space is reserved before moving, and the skipped bytes keep whatever the array already held
    // (zero in a freshly grown array).
    ensure(padding);
    incPosition(padding);
  }
}
