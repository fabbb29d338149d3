package arc.message;

import arc.streams.LongInputStream;

/**
 * A packet's content as a stream. temporary is true when the stream reads a spool file made for
 * the conversion.
 */
public class ConversionToStream {

    public ConversionToStream(LongInputStream in, boolean temporary) {
        _in = in;
        _temporary = temporary;
    }

    private LongInputStream _in;
    private boolean _temporary;
}
