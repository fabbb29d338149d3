package arc.streams;

import java.io.OutputStream;

/**
 * Base class of the project's output streams over large (long-addressed) sinks.
 */
public abstract class LongOutputStream extends OutputStream {
}
