package arc.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP chunked body: each chunk is preceded by a line holding its size in hex, and a
 * chunk of size zero ends the stream.
 */
public class ChunkedInputStream extends InputStream {

	// Instance data
	private InputStream _is;
	private StringBuffer _line;
	private long _remainInChunk;
	private boolean _eos;
	
	/** This is the constructor for the ChunkedInputStream class
	  * 
	  * @param is stream to read a chunked input from
	  */
	public ChunkedInputStream(InputStream is) {
		super();
		_is = is;
		_remainInChunk = 0;
		_line = new StringBuffer();
		_eos = false;
	}
	
	/** This method returns the next byte of chunk data from the chunked
	  * input stream
	  * 
	  * @return the next byte value or -1 on end of stream
	  */
	public int read() throws IOException {

		int v;
		
		// Queue to the current chunk
		queueToChunk();

		// Depends on end-of-stream
		if (_eos) {
			return(-1);
		}
		
		// Read the character
		v = _is.read();
		if (v == -1) {
			return(-1);
		}
		// Counts down the bytes left in the current chunk; at zero the next read parses a new size
		// line.
		_remainInChunk--;
		return(v);
	}
	
	/** This method queues the input stream such that the next read is within
	  * a chunk. It reads the chunk size line and ignores anything that
	  * follows the size on that line.
	  */
	private void queueToChunk() throws IOException {

		String line;
		String size;
		int idx;
		
		try {
			// Depends on end-of-stream
			if (_eos) {
				return;
			}

			// Depends on next read from the input stream not being with a chunk
			if (_remainInChunk != 0) {
				return;
			}
			
			// Read the next line. This is the size of the chunk
			line = readLine(_is);
			// Empty lines are skipped, so only a non-empty line is parsed as the size.
			while (line == null) {
				line = readLine(_is);
			}
			
			// Process to throw away excessive string data (in order to get
			// the size of the chunk, we only need to look at the beggining.
			idx = line.indexOf(' ');
			if (idx == -1) {
				size = line;
			} else {
				// Only the text before the first space is parsed, e.g. "1a ext" gives 0x1a = 26
				// bytes.
				size = line.substring(0, idx);
			}
			
			// Parse the size of the chunk
			_remainInChunk = Long.parseLong(size, 16);
			// A zero-size chunk is the last; after it read returns -1 without touching the
			// underlying stream.
			if (_remainInChunk == 0) {
				_eos = true;
			}
		} catch (Throwable t) {
			// Any failure, including a size line that is not hex, reaches the caller as an
			// IOException carrying only the message.
			throw new IOException("Failed with chunked input stream: " + 
								  t.getLocalizedMessage());
		}
	}

	/** This method reads a line from the given InputStream
	  * 
	  * @param in the input stream to read from
	  * @return a line in the input stream or null if the line is empty. This
	  *         method is used to decide the size of chunks. End of stream throws EOFException.
	  */
	private String readLine(InputStream in) throws Throwable {

		String line;
		
		_line.setLength(0);
		HttpInputStream.moveToNextLine(in, _line, true);
		line = _line.toString();
		if (line.length() == 0) {
			return(null);
		}
		return(line);
	}
}
