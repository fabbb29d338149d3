package arc.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class which represents a InputStream with an optional length which
 * needs to be known in advance and cannot be counted from the input. For
 * example, beginning at the current position (where 0 is the beginning of the
 * stream), a normal disk file stored in the file system has size N. Such a
 * stream knows both the size and the number of bytes remaining.
 * 
 * This class provides other optional information such as the <type/> of the
 * stream, the modification time of the stream and optionally a checksum of the
 * content of the stream. Derived classes may provide this information.
 */
public abstract class LongInputStream extends InputStream {

	/**
	 * Is the stream for a sized stream. Default implementation returns 'true'.
	 * 
	 * @return true if returning application knows the size of the stream before
	 *         reading.
	 */
	public boolean isSizedStream() {
		return true;
	}

	/**
	 * Does the stream have any data in it at all? Default implementation returns
	 * 'true', unless this is a sized stream of length zero.
	 */
	public boolean hasData() {
		// Only a sized stream of length zero counts as empty; an unsized stream always reports
		// data, even if the first read returns -1.
		if (isSizedStream()) {
			if (length() == 0)
				return false;
		}
		return true;
	}

	/**
	 * Default implementation of the available method. If more then two billion
	 * bytes remain, it returns Integer.MAX_VALUE, else it returns remaining() as
	 * an integer, or 0 when remaining() is unknown.
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		long r = remaining();
		// InputStream.available() returns an int, so larger counts are clamped. It is never
		// negative: an unknown remaining() of -1 gives 0.
		if (r > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else if (r < 0) {
			return 0;
		} else {
			return (int) r;
		}
	}

	/**
	 * The number of bytes remaining in the stream. (-1 means unknown)
	 * 
	 * @return number of bytes remaining to be read from the stream or -1 for
	 *         unknown number.
	 */
	public abstract long remaining();

	/**
	 * Length of the stream.
	 * 
	 * @return length of the stream
	 */
	public abstract long length();

	/**
	 * Can arbitrary seeks be performed on the stream. Default implementation
	 * returns false.
	 * 
	 * @see arc.streams.LongInputStream#seek
	 */
	public boolean canSeek() {
		return false;
	}

	/**
	 * Can the stream be duplicated? Default implementation returns 'false'.
	 */
	public boolean canDuplicate() {
		return false;
	}

	/**
	 * Create a duplicate of this stream. Default implementation throws an
	 * exception.
	 * 
	 * @see LongInputStream#canDuplicate
	 */
	public LongInputStream duplicate() throws Throwable {
		// Callers should check canDuplicate() first. The default always throws.
		throw new Exception("Cannot duplicate stream");
	}

	/**
	 * Seek to an arbitrary position in the stream.
	 * 
	 * @param pos
	 *            0 based position to seek to.
	 * @return an updated position - where the stream is after the seek
	 */
	public long seek(long pos) throws IOException {
		// Only subclasses that return true from canSeek() replace this. SizedInputStream.seek
		// depends on that pairing.
		throw new IOException("Seeking not supported");
	}

	/**
	 * Current position in the stream. Default implementation returns -1.
	 * 
	 * @return current position
	 */
	public long position() throws IOException {
		// -1 means the position is unknown. SizedInputStream.seek rejects a negative position from
		// the stream it wraps.
		return -1;
	}

	/**
	 * Time when the source backing this stream was last modified.
	 * 
	 * @return time in milliseconds when the underlying data was modified
	 */
	public long modificationTime() {
		// This is -1 until setModificationTime is called.
		return _modTime;
	}

	/**
	 * Define the modification time of the stream.
	 * 
	 * @param time
	 *            modification time for this stream in milliseconds
	 */
	public void setModificationTime(long time) {
		_modTime = time;
	}

	/**
	 * The type of this stream, as previously set.
	 * 
	 * @return type of this stream, or null if not set
	 */
	public String type() {
		return _type;
	}

	/**
	 * Set the type of this stream so that code downstream can make decisions about
	 * the source of the stream.
	 * 
	 * @see arc.streams.LongInputStream#type
	 */
	public void setType(String type) {
		_type = type;
	}

	/**
	 * Is a checksum available for the data stream or not. If yes, it can be
	 * retrieved using the 'checkSum' method. Default implementation returns true
	 * only if a checksum has been set.
	 * 
	 * @see arc.streams.LongInputStream#checkSum
	 */
	public boolean hasCheckSum() {
		// This only reflects a value given to setCheckSum. A subclass that computes checkSum()
		// itself must also override this method.
		if (_csum == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checksum for the data present in the stream. Default implementation returns
	 * the value set, or null. Just because a stream didn't return a checksum does
	 * not mean one could not be calculated.
	 * 
	 * @see LongInputStream#hasCheckSum()
	 */
	public Long checkSum() throws Throwable {
		return _csum;
	}

	/**
	 * Set the checksum value.
	 * 
	 * @see arc.streams.LongInputStream#checkSum
	 */
	public void setCheckSum(Long csum) {
		_csum = csum;
	}

	/**
	 * The type extension of the stream, e.g. "html" for a stream sourced from an
	 * HTML file.
	 */
	public String typeExt() {
		return _typeExt;
	}

	/**
	 * Set type extension.
	 * 
	 * @see arc.streams.LongInputStream#typeExt
	 */
	public void setTypeExt(String ext) {
		_typeExt = ext;
	}

	/**
	 * Override: NOOP by default.
	 */
	public void setDiscardOnRead() throws Throwable {
	}

	/**
	 * Discard the content of the stream by reading to the end of the stream.
	 * Calling 'discard' does not destroy the underlying stream, it just means that
	 * all the content has been read from the stream. This method ensures that all
	 * of the input data has been read; it simply discards it.
	 * 
	 * @see arc.streams.LongInputStream#setDiscardOnRead
	 */
	public void discard() throws Throwable {
		// skip() may skip fewer bytes than asked, so the loop runs until available() reaches zero,
		// or until the data ends before the declared size (skip gives 0 and read gives -1).
		// When remaining() is -1, available() is 0 and nothing is skipped.
		while (available() > 0) {
			if ((skip(available()) == 0) && (read() == -1)) {
				break;
			}
		}
	}

	/**
	 * Is this stream sourced from a local disk file; if true, then a File object
	 * can be retrieved directly using the file method.
	 * 
	 * @return is the stream directly backed by a local disk file or not.
	 * @see arc.streams.LongInputStream#file()
	 */
	public boolean isSourcedLocally() {
		return false;
	}

	/**
	 * This is null unless a subclass that is sourced locally overrides it.
	 */
	public File file() {
		return null;
	}

	/**
	 * This is a no-op by default. Wrappers such as SizedInputStream pass it on to the stream they
	 * wrap.
	 */
	public void setDeleteOnClose(boolean delete) {
	}

	/**
	 * Get any IO performance hints associated with this stream. This facility
	 * allows the producer to indicate to consumers how the IO might best be
	 * performed, e.g. through read-ahead, IO parallelism etc.
	 * 
	 * @return performance hints of this stream, or null if none.
	 */
	public IoPerformanceHints performanceHints() {
		return _phs;
	}

	public void setPerformanceHints(IoPerformanceHints phs) {
		_phs = phs;
	}

	public String store() {
		return _store;
	}

	public void setStore(String store) {
		_store = store;
	}

	private long _modTime = -1;
	private String _type = null;
	private String _typeExt = null;
	private String _source = null;
	private Long _csum = null;
	private String _store = null;
	private IoPerformanceHints _phs = null;
}
