/*
 * Creates a ConversionFile sized for a given content length.
 */
package arc.message;

public interface ConversionFileFactory {
	public ConversionFile create(long len) throws Throwable;
}
