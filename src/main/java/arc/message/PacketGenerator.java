package arc.message;

import arc.streams.StreamCopy;

import java.io.OutputStream;

/**
 * Produces packet content on demand, writing it to the given stream.
 */
public interface PacketGenerator {
    public void generate(OutputStream os, StreamCopy.AbortCheck abortCheck)
            throws Throwable;

    /**
     * Return the check sum of the stream. A null return indicates that no
     * check sum is available.
     * 
     * @return Check sum of the data. Null if not available.
     */
    public Long checkSum();
}
