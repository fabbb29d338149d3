package arc.streams;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A data input stream that StreamCopy can copy from for a given length.
 */
public class LongDataInputStream extends DataInputStream {

    public LongDataInputStream(InputStream in) {
        super(in);
    }
}
