package arc.streams;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects the bytes written; value() gives them as a UTF-8 string.
 */
public class StringOutputStream extends ByteArrayOutputStream {

    public StringOutputStream(int size) {
        super(size);
    }

    public String value() {
        return toString(StandardCharsets.UTF_8);
    }
}
