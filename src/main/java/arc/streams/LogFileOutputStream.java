package arc.streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
  * LogFileOutputStream allows two files to be used as one file. If either
  * file exceeds the limit, then that file is flushed and the other file
  * will be used. A LogFileInputStream can be used to read in the contents
  * of the two files in the correct order.
  */
public class LogFileOutputStream extends OutputStream {

	// Instance data
	private File _fileA;
	private File _fileB;
	private long _maxlen;
	
	private File _current;
	private long _length;
	private OutputStream _os;
	
	/** This is the constructor for the LogFileOutputStream class
	  * 
	  * @param fileA the first logging file to use
	  * @param fileB the second logging file to use
	  * @param maxLength the max length of each log file
	  */
	public LogFileOutputStream(File fileA, File fileB, long maxLength) throws IOException {
		super();
		_fileA = fileA;
		_fileB = fileB;
		_maxlen = maxLength;
		_os = null;
		setInitialFile();
	}

	/** This method updates the max length of log files
	  * 
	  * @param maxLength the new max length for this writer
	  */
	public synchronized void setMaxLength(long maxLength) {
		// The new limit is checked only at the next flush.
		_maxlen = maxLength;
	}
	
	/** This method closes down the writer and closes the current log file
	  */
	public void close() throws IOException {
		StreamMonitor.close(this, _current);
		_os.close();
	}
	
	/** This method flushes are writer and then switches files when the current
	  * one is to large
	  */
	public synchronized void flush() throws IOException {
		_os.flush();
		// Size is checked only on flush, so a file can exceed _maxlen by whatever was written
		// since the last flush.
		if (_length >= _maxlen) {
			swapFiles();
		}
	}
	
	/** This method writes the bytes to the current output stream
	  * 
	  * @param bytes add these bytes wherever the stream is currently writing
	  */
	public synchronized void write(byte bytes[]) throws IOException {
		_os.write(bytes);
		// _length starts from the existing file size when appending and counts every byte handed
		// to _os.
		_length += bytes.length;
	}
	
	/** This method writes the bytes to the current output stream
	  * 
	  * @param bytes add these bytes wherever the stream is currently writing
	  * @param off offset into the bytes array
	  * @param len max number of bytes to write
	  */
	public synchronized void write(byte bytes[], int off, int len) throws IOException {
		_os.write(bytes, off, len);
		_length += len;
	}
	
	/** This method writes the bytes to the current output stream
	  * 
	  * @param ch write this character to the stream
	  */
	public synchronized void write(int ch) throws IOException {
		_os.write(ch);
		_length++;
	}
	
	/** This method selects the most recently modified log file and opens it
	  * for appending
	  */
	private void setInitialFile() throws IOException {
		if (_fileB.exists()) {
			// The newer file is appended to; on equal times fileB is chosen.
			if (_fileA.lastModified() > _fileB.lastModified()) {
				_current = _fileA;
			} else {
				_current = _fileB;
			}
		} else {
			_current = _fileA;
		}

		// Determine if it is time to swap files
		if (_current.length() >= _maxlen) {
			// A file already at the limit is not reused: the other file is truncated and used. _os
			// is still null, so swapFiles closes nothing.
			swapFiles();
		} else {
			_length = _current.length();
			// Append mode keeps the existing log content.
			_os = new FileOutputStream(_current.getAbsolutePath(), true);
			StreamMonitor.open(this, _current);
		}
	}
	
	/** This method swaps to the other log file, truncating it
	  */
	private void swapFiles() throws IOException {
		if (_os != null) {
			StreamMonitor.close(this, _current);
			_os.close();
		}
		
		// Swap the current stream and reset the length
		if (_current == _fileA) {
			_current = _fileB;
		} else {
			_current = _fileA;
		}
		_length = 0;
		// false truncates the other file, so its previous content is lost and at most two files'
		// worth of log is kept.
		_os = new FileOutputStream(_current.getAbsolutePath(), false);
		StreamMonitor.open(this, _current);
	}
}
