package arc.http;

/**
 * Base of the HTTP input and output streams.
 */
public abstract class HttpStream {
}
