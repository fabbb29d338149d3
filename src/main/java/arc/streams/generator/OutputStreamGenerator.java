package arc.streams.generator;

import arc.streams.StreamCopy;

import java.io.OutputStream;

/**
 * Produces content by writing it to a stream.
 */
public interface OutputStreamGenerator {

    /**
     * Writes the content to os. The abort check may be null.
     */
    public void generate(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable;

    /**
     * The MIME type of the content, or null.
     */
    public String type();

    /**
     * The length of the content, or -1 if not known.
     */
    public long length();

    /**
     * The check sum of the content, or null if none.
     */
    public Long checkSum();

    public void close() throws Throwable;
}
