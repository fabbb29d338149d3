package arc.streams;

/**
 * How a producer would like its data read or written: asynchronous I/O with double buffering
 * above a threshold (-1 = none), the I/O size multiple, and the largest single I/O.
 */
public class IoPerformanceHints {

    public boolean asyncIO = false;
    public long doubleBufferThreshold = -1;
    public int preferredIoMultiple = 512;
    public long maxIoSize = Long.MAX_VALUE;

    public boolean haveDoubleBufferedThreshold() {
        return doubleBufferThreshold != -1;
    }
}
