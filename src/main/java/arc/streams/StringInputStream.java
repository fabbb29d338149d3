package arc.streams;

import java.io.IOException;

/**
 * The StringInputStream class allows you to create a LongInputStream
 * stream out of a string.
 * 
 */
public class StringInputStream extends LongInputStream {
	public static final String UTF_8_ENCODING = "UTF-8";
	public static final String DEFAULT_ENCODING = UTF_8_ENCODING;
	
	/**
	 * Creates an instance of StringInputStream abstracting
	 * the given string.
	 * 
	 * @param s The string to abstract.
	 */
	public StringInputStream(String s) {
		try {
			// The text is encoded with UTF-8, and remaining() reports the encoded byte count, not
			// the character count.
			_data = s.getBytes(DEFAULT_ENCODING);
			_idx = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Creates an instance of StringInputStream abstracting
	 * the given string.
	 * 
	 * @param s The string to abstract.
	 * @throws Throwable
	 */
	public StringInputStream(String s,String encoding) throws Throwable {
		_data = s.getBytes(encoding);
			_idx = 0;
	}
	
	/**
	 * Decodes with the platform default charset, not the encoding given at creation.
	 */
	public String value() {
		return new String(_data);
	}

	/**
	 * Reads bytes.
	 * 
	 * @param data
	 *            The array to fill up.
	 * @param off
	 *            The offset in array to start reading.
	 * @param length
	 *            The amount to read (in bytes)
	 * @return the number of bytes read or -1 if there are no more bytes.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public int read(byte[] data, int off, int length) throws IOException {
		int rem = _data.length - _idx;
		int size = length;

		// A request of zero bytes returns 0 even when no bytes remain, and -1 only when a positive
		// request finds nothing left.
		if (size > rem) {
			if (rem == 0) {
				return -1;
			}
			size = rem;
		}
		System.arraycopy(_data, _idx, data, off, size);
		_idx += size;
		return size;
	}

	/**
	 * Reads next byte.
	 * 
	 * @return the next byte read (eg. between 0 and 255) or -1 if there are not
	 *         more bytes.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public int read() throws IOException {
		if (_idx == _data.length) {
			return -1;
		}
		// The mask keeps results in 0..255 so -1 stays free to mean end of data.
		return _data[_idx++] & 0xFF;
	}

	/**
	 * Gets the length of data that was in the array passed in at creation.
	 * 
	 * @return The length of the data
	 */
	public long length() {
		return _data.length;
	}

	/**
	 * Gets the remaining data to be read in bytes.
	 * 
	 * @return Remaining data as long.
	 */
	public long remaining() {
		// StreamCopy uses this as the copy length for LongInputStream sources.
		return _data.length - _idx;
	}

	private byte[] _data;

	private int _idx;
}
