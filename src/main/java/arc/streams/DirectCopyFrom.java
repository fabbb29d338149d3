package arc.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * An output that copies from an input stream itself. StreamCopy hands it the input whole.
 */
public interface DirectCopyFrom {

    /**
     * Returns the number of bytes copied.
     */
    public long copyFrom(InputStream in) throws IOException;
}
