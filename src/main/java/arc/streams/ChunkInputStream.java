package arc.streams;

import arc.io.DataIo;

import java.io.IOException;
import java.io.InputStream;

/**
  * This InputStream wraps another InputStream and encodes the balance of the
  * input with 4 bytes up-front. The 4 bytes contain the number of bytes of
  * data that will follow. That count may only represent the number of bytes
  * that are available.
  */
public class ChunkInputStream extends InputStream {

    // Instance data
    private InputStream _is;
    private boolean _eos;
    private byte _oneByte[];

    /**
      * This is the constructor for the ChunkInputStream class
      *
      * @param is input stream to chunk
      */
    public ChunkInputStream(InputStream is) {

        // Prepare the input stream
        _is = is;
        _eos = false;
        _oneByte = null;
    }

    /**
      * This method returns 1 as the available count is unknown
      *
      * @return 0 at end of stream, otherwise 1 because the count is unknown
      */
    public int available() {

        // Depend on end of stream
        if (_eos) {
            // Reports 1 until end of stream so callers that poll available keep calling read.
            return(0);
        } else {
            return(1);
        }
    }

    /**
      * This method is not implemented for this stream
      *
      * @throws IOException always
      */
    public int read() throws IOException {

        // Only the array form of read produces the framed output.
        throw new IOException("Not implemented");
    }

    /**
      * This method reads the next bytes from the input stream, preceded by
      * a 4 byte count
      *
      * @param b the byte array to read data into
      * @param off offset in the byte array to write data into
      * @param length max number of bytes to read
      * @return the number of bytes read or -1 on end of stream
      */
    public int read(byte b[], int off, int length) throws IOException {

        int size;

        // Depend on being pre-processed
        if (_eos) {
            return(-1);
        }

        // Read the data. This is something of a crude way to get this
        // done but will suffice for the moment. Note, the first four
        // bytes are reserved in order to return that information
        size = _is.read(b, off+4, length-4);
        // The count is written before the end check, so end of stream yields one last 4-byte frame
        // holding -1, and the next call returns -1. A read of 100 bytes returns 104.
        DataIo.writeInt(b, off, size);
        if (size == -1) {
            _eos = true;
            return(4);
        }
        return(size + 4);
    }
}
