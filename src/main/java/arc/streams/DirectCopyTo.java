package arc.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Additional interface for input streams that allows direct copy to
 * an output stream (usually more efficient implementation-wise such 
 * can avoid intervening buffers of data).
 * For example, for files on a local filesystem such may be done with 
 * the implementation using {@link java.nio.channels.FileChannel#transferTo}
 * 
 */
public interface DirectCopyTo {
  /**
   * Copy the entirety of the stream (implementer) to 
   * the given output stream until end of data.
   * @param to       Destination stream.
   * @return         Number of bytes copied.
   */
  public long copyTo(OutputStream to) throws IOException;
}
