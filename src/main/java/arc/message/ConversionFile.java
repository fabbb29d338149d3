package arc.message;

import java.io.File;

/**
 * A file from a ConversionFileFactory that a packet spools its content into.
 */
public interface ConversionFile {

    public File file();

    /**
     * Called when the packet no longer needs the file.
     */
    public void discard() throws Throwable;
}
