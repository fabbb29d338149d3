package arc.utils;

import arc.streams.LongInputStream;
import arc.streams.UnsizedInputStream;

import java.util.zip.DeflaterInputStream;

/**
 * Compression of streams.
 */
public class Compress {

    /**
     * Returns a stream of the zlib-deflated content of in (what InflaterInputStream reads). Its
     * length is unknown (-1).
     */
    public static LongInputStream deflate(LongInputStream in) throws Throwable {
        return new UnsizedInputStream(new DeflaterInputStream(in));
    }
}
