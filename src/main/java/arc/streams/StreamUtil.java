package arc.streams;

import arc.clock.SystemClock;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The StreamUtil class provides a set of functions to manipulate streams.
 * 
 */
public class StreamUtil {
	/**
	 * The Statistics class allows you to obtain statistics on the readFully
	 * operation.
	 * 
	 */
	public static class Statistics {
		/**
		 * Creates an instance of Statistics.
		 */
		public Statistics() {
		}

		/**
		 * Starts the statistics gathering operation.
		 */
		public void begin() {
			// Only the start time is reset. Read count and total keep growing if one instance is
			// reused.
			_startTime = SystemClock.nanoTime();
		}

		/**
		 * Gets the number of reads done by the readFully method.
		 * 
		 * @return The number of reads done.
		 */
		public int numberOfReads() {
			return _nbReads;
		}

		/**
		 * Gets the total amount (in bytes) of data read.
		 * 
		 * @return The total amount read.
		 */
		public long totalAmountRead() {
			return _total;
		}

		/**
		 * Gets the total amount of time spent to do the readFully.
		 * 
		 * @return The total amount of time spent in nanoseconds.
		 */
		public long totalTime() {
			return _totalTime;
		}

		/**
		 * Increments the number of reads by 1 and adds nbBytesRead to the
		 * amount of data read.
		 * 
		 * @param nbBytesRead
		 *            The number of bytes read in the last read.
		 */
		public void incNbReads(int nbBytesRead) {
			// Reads that returned zero bytes are counted too.
			_nbReads++;
			_total += nbBytesRead;
		}

		/**
		 * Stops the statistics gathering operation.
		 */
		public void end() {
			_totalTime = SystemClock.nanoTime() - _startTime;
		}

		private int _nbReads;

		private long _total;

		private long _startTime;

		private long _totalTime;
	}

	/**
	 * Fill the array with data from the input stream. This will read the full
	 * array, until the end of the array is reached. A java.io.IOException will
	 * be raised if the end of the stream is reached before the array can be completly
	 * filled.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @param data
	 *            The array to fill up.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 * @exception java.io.IOException
	 *                is thrown if it is the end of the stream
	 */
	public static void readFully(InputStream is, byte[] data) throws IOException {
		readFully(is, data, 0, data.length);
	}

	/**
	 * Fill length bytes of array data, starting at offset, with data from the
	 * input stream. This will read the full length bytes, until the end of the
	 * array is reached. A java.io.EOFException will be raised if the end of the
	 * stream is reached before the array can be completly filled.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @param data
	 *            The array to fill up.
	 * @param offset The offset in array to start reading.
	 * @param length The amount to read (in bytes)
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 * @exception java.io.IOException
	 *                is thrown if it is the end of the stream
	 */
	public static void readFully(InputStream is, byte[] data, int offset, int length) throws IOException {
		readFully(is, data, offset, length, true);
	}
	
	/**
	 * Fill length bytes of array data, starting at offset, with data from the
	 * input stream. This will read the full length bytes, until the end of the
	 * array is reached or the end of the stream is reached.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @param data
	 *            The array to fill up.
	 * @param offset The offset in array to start reading.
	 * @param length The amount to read (in bytes)
	 * @param throwEOFException
	 * 			  Pass true if an EOFException should be thrown if the array could not be filled
	 * 			  Pass false to simply return false if the array could not be filled
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 * @exception java.io.EOFException
	 *                is thrown if the end of the stream was reached
	 *                while reading
	 * @return	Returns true if the whole array was read, otherwise false
	 */
	public static boolean readFully(InputStream is, byte[] data, int offset, int length, boolean throwEOFException) throws IOException {
		int bytesRead = 0;
		
		int count;
		while (bytesRead < length) {
			// A read of zero bytes loops again. On early end of stream, data holds whatever was
			// read so far.
			count = is.read(data, offset + bytesRead, length - bytesRead);
			
			if (count < 0) {
				if (throwEOFException)
					throw new EOFException("Read " + bytesRead + "byte(s), when expected to read: " + length + " byte(s).");
				else
					return false;
			}
			
			bytesRead += count;
		}
		return true;
	}
	
	/**
	 * Fill length bytes of array data, starting at offset, with data from the
	 * input stream. This will read the full length bytes, until the end of the
	 * array is reached. A java.io.EOFException will be raised if the end of the
	 * stream is reached before the array can be completly filled. If the s
	 * parameter is not null, then it will collect statistics on the number of
	 * reads it had to do to fill up the array.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @param data
	 *            The array to fill up.
	 * @param offset
	 *            The offset in array to start reading.
	 * @param length
	 *            The amount to read (in bytes)
	 * @param s
	 *            A Statistics instance to collect statistics.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 * @exception java.io.IOException
	 *                is thrown if it is the end of the stream
	 */
	public static void readFully(InputStream is, byte[] data, int offset,
			int length, Statistics s) throws IOException {
		readFully(is, data, offset, length, true, s);
	}
	
	/**
	 * Fill length bytes of array data, starting at offset, with data from the
	 * input stream. This will read the full length bytes, until the end of the
	 * array is reached or if the end of the stream is reached before the array
	 * can be completly filled. If the s parameter is not null, then it will
	 * collect statistics on the number of reads it had to do to fill up the
	 * array.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @param data
	 *            The array to fill up.
	 * @param offset
	 *            The offset in array to start reading.
	 * @param length
	 *            The amount to read (in bytes)
	 * @param throwEOFException
	 * 			  Pass true if an EOFException should be thrown if the array could not be filled
	 * 			  Pass false to simply return false if the array could not be filled
	 * @param s
	 *            A Statistics instance to collect statistics.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 * @exception java.io.IOException
	 *                is thrown if it is the end of the stream
	 * @return 	  Returns true if the whole array was read, otherwise false
	 */
	public static boolean readFully(InputStream is, byte[] data, int offset,
			int length, boolean throwEOFException, Statistics s) throws IOException {
		// A zero length returns true without reading.
		int count;
		int bytesRead = 0;

		if (s != null) {
			s.begin();
		}
		try {
			while (bytesRead < length) {
				count = is.read(data, offset + bytesRead, length - bytesRead);
				
				if (count < 0) {
					if (throwEOFException)
						throw new EOFException();
					else
						return false;
				}
				bytesRead += count;
				if (s != null)
					s.incNbReads(count);
			}
		} finally {
			if (s != null) {
				// Runs in finally, so totalTime is set even when EOFException is thrown.
				s.end();
			}
		}
		return true;
	}

	/**
	 * Skip the given amount of bytes of the given input stream.
	 * 
	 * @param is
	 *            The input stream to skip bytes from.
	 * @param n
	 *            The number of bytes to skip
	 * @exception java.io.EOFException
	 *                if the stream ends before n bytes are skipped.
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public static void skipFully(InputStream is, long n) throws IOException {
		long amount;

		// A value of n of zero or less skips nothing.
		while (n > 0) {
			amount = is.skip(n);
			// skip may return 0 before the end too, so a read tells the end apart.
			if (amount <= 0) {
				if (is.read() == -1) {
					throw new EOFException();
				}
				amount = 1;
			}
			n -= amount;
		}
	}

	/**
	 * Returns the offset of the byte sequence.
	 * 
	 * @param is
	 *            The input stream to search in.
	 * @param seq
	 *            The byte sequence to look for.
	 * @param before
	 *            The maximum number of bytes allowed to be searched.
	 * @return The offset where the sequence starts or -1
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public static long offsetOf(InputStream is, byte[] seq, long before) throws IOException {
		// seq must not be empty. Reading goes through a 4096-byte buffer, so bytes past the match
		// may already have been consumed from is.
		int count;
		long offset = 0;
		int bidx = 0;
		byte bb[] = new byte[1];

		is = new BufferedInputStream(is, 4096);
		while (true) {
			count = is.read(bb, 0, 1);
			
			if (count == -1) {
				return -1;
			}
			offset++;
			if (seq[bidx] == bb[0]) {
				bidx++;
				if (bidx == seq.length) {
					// The start offset is returned. Example: a 3-byte sequence whose last byte is
					// byte 10 gives 7.
					return offset - seq.length;
				}
			} else if (bidx > 0) {
				// Restart at the longest prefix of seq that ends with this byte, so "ab" is found
				// in "aab".
				int n = bidx;
				bidx = 0;
				for (int k = n; k > 0; k--) {
					if ((seq[k - 1] == bb[0]) && Arrays.equals(seq, n - k + 1, n, seq, 0, k - 1)) {
						bidx = k;
						break;
					}
				}
			}
			// before counts bytes consumed, and reaching it without a match gives -1.
			if (offset >= before) {
				return -1;
			}
		}
	}

	/**
	 * Read until the end of the stream (as returned by the read()), or until
	 * length bytes have been read.
	 * 
	 * @param data
	 *            The array to fill up.
	 * @param is
	 *            The input stream to read from.
	 * @param offset
	 *            The offset in array to start reading.
	 * @param length
	 *            The amount to read (in bytes)
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public static int readToLength(InputStream is, byte[] data, int offset, int length) throws IOException {
		int count;
		int bytesRead = 0;

		while (bytesRead < length) {
			count = is.read(data, offset + bytesRead, length - bytesRead);
			// -1 is returned only when end of stream comes before any byte. Otherwise the byte
			// count is returned, and it may be less than length.
			if (count < 0) {
				if (bytesRead == 0) {
					return count;
				}
				return bytesRead;
			}
			bytesRead += count;
		}
		return bytesRead;
	}
}
