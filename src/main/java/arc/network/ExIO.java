package arc.network;

import java.io.IOException;

/**
 * A network I/O failure: the connection broke or the peer sent nothing usable.
 */
public class ExIO extends IOException {

    public ExIO(String msg) {
        super(msg);
    }

    public ExIO(String msg, Throwable cause) {
        super(msg, cause);
    }
}
