package arc.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Big-endian values written to streams, in the byte order of DataIo.
 */
public class DataStreamIo {

    public static void writeUnsignedInt(OutputStream out, long nb) throws IOException {
        byte[] b = new byte[4];
        DataIo.writeUnsignedInt(b, 0, nb);
        out.write(b);
    }
}
