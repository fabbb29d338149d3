package arc.network;

import java.io.EOFException;

/**
 * The stream ended in the middle of a message.
 */
public class ExEOS extends EOFException {

    public ExEOS() {
        super("Unexpected end of stream");
    }
}
