/*
 * Checked exception for store headers with wrong magic or version.
 */
package arc.archive.posix;

import java.io.IOException;

public class ExInvalidPosixArchive extends IOException {

    public ExInvalidPosixArchive(String msg) {
        super(msg);
    }
}
