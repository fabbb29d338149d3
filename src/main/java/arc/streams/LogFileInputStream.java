package arc.streams;

import java.io.File;
import java.io.IOException;

/**
  * LogFileInputStream is used to read the contents of two files as one file.
  * The older file is read first. If the second log does not exist, then only
  * one file is read from.
  */
public class LogFileInputStream extends LongSeekableStream {

	// Instance data
	private File _fileA;
	private File _fileB;
	private LongInputStream _in;
	private boolean _firstFile;
	
	/** This is the constructor for the LogFileInputStream
	  * 
	  * @param fileA the first logging file 
	  * @param fileB the second logging file
	  */
	public LogFileInputStream(File fileA, File fileB) throws Throwable {
		super();
		
		// Prepare the two log files for parsing
		if (fileB.exists()) {
			// The older file becomes _fileA and is read first; on equal times fileA is read first,
			// as LogFileOutputStream then writes to fileB.
			if (fileA.lastModified() <= fileB.lastModified()) {
				_fileA = fileA;
				_fileB = fileB;
			} else {
				_fileA = fileB;
				_fileB = fileA;
			}
		} else {
			// With no second file only fileA is read, so it must exist.
			_fileA = fileA;
			_fileB = fileB;
		}
		_in = new LongFileInputStream(_fileA);
		_firstFile = true;
	}
	
	/** This method closes down all input
	  */
	public void close() throws IOException {
		if (_in != null) {
			_in.close();
		}
	}
	
	/** This method reads the next bytes moving on to the second file when
	  * the end of the first file is detected
	  * 
	  * @param data the data is placed here
	  * @param off offset into the data array
	  * @param length max number of bytes to read
	  * @return the number of bytes read or -1 on end of stream
	  */
	public int read(byte data[], int off, int length) throws IOException {

		int r;
		int more;
		
		// Depends on the input stream
		if (_in == null) {
			return(-1);
		}
		r = _in.read(data, off, length);
		// A short read moves on to the second file. Its bytes are placed after what the first file
		// supplied, e.g. length 100 with 30 from the first reads up to 70 more at off + 30.
		if (r < length) {
			// Attempt to open the next file
			if (openNextFile()) {
				// Determine if we have a length carry bit for the first read
				if (r == -1) {
					r = 0;
				}
				more = _in.read(data, off + r, (length - r));
				if (more != -1) {
					r += more;
				} else if (r == 0) {
					// -1 only when neither file supplied any bytes.
					r = -1;
				}
			}
		}
		return(r);
	}
	
	/** This method reads a single byte moving on to the second file when the
	  * end of file occurs on the first file
	  * 
	  * @return the next byte read from the file(s)
	  */
	public int read() throws IOException {

		int r;
		
		r = _in.read();
		if (r == -1) {
			// Attempt to open the next file
			if (openNextFile()) {
				r = _in.read();
			}
		}
		return(r);
	}

	/** This method returns the number of bytes remaining in this stream
	  * 
	  * @return -1 as the remaining count is not known
	  */
	public long remaining() {

		return(-1);
	}

	/** This method returnd the length of the log. This value is the sum of
	  * both files' lengths
	  * 
	  * @return length of the log file set in bytes
	  */
	public long length() {
	
		long length = 0;
		
		if (_fileA.exists()) {
			// Sizes are taken at call time, so the total changes while a writer is appending.
			length += _fileA.length();
		}
		if (_fileB.exists()) {
			length += _fileB.length();
		}
		return(length);
	}

	/** This method seeks to a given point in the log. If the seek goes
	  * past the end of the first file, then that file will be closed and the
	  * second file will be used.
	  * 
	  * @return the new current point in the log
	  */
	public long seek(long to) throws IOException {

		long pos;
		
		// Depends on open streams
		if (_in == null) {
			throw new IOException("The log has no data");
		}
		
		// Figure out which file this logger is going to be working with
		if (to > _fileA.length()) {
			// Positions past the first file map into the second, e.g. first file 1000 bytes and
			// seek 1500 gives offset 500 there. A position equal to the first file's length stays
			// in the first file.
			to -= _fileA.length();
			// Seeking exactly to the end of the second file is allowed.
			if ((_fileB.exists() == false) || (to <= _fileB.length()) == false) {
				throw new IOException("Attempt to seek past end of log");
			}
			// The file is reopened only when the seek crosses to the other file.
			if (_firstFile) {
				openFile(_fileB);
			}
			pos = _in.seek(to);
			return(_fileA.length() + pos);
		} else {
			if (_firstFile == false) {
				openFile(_fileA);
			}
			pos = _in.seek(to);
			return(pos);
		}
	}

	/** This method opens the next logging file if possible
	  * 
	  * @return true if the next file was opened
	  */
	private boolean openNextFile() throws IOException {

		// Once on the second file, its end is the end of the log, so it is opened at most once per
		// pass.
		if (_firstFile == false) {
			return(false);
		}
		if (_fileB.exists() == false) {
			return(false);
		}
		openFile(_fileB);
		return(true);
	}
	
	/** This method changes the underlying file being read from
	  * 
	  * @param file the log file to start reading from
	  */
	private void openFile(File file) throws IOException {
	
		// Close the old stream
		_in.close();

		// Open a new log file
		try {
			_in = new LongFileInputStream(file);
		} catch (Throwable t) {
			throw new IOException(t.getMessage());
		}
		// _firstFile tracks which file _in reads; seek and openNextFile rely on it.
		if (file.equals(_fileA)) {
			_firstFile = true;
		} else {
			_firstFile = false;
		}
	}
}
