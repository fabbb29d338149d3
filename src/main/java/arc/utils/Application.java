package arc.utils;

import java.io.File;

/**
 * Settings of the running application.
 */
public class Application {

    /**
     * The directory for the application's temporary files: the JVM's
     * <code>java.io.tmpdir</code>.
     */
    public static File tmpDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
