package arc.utils;

import java.io.File;

/**
 * Told when a failed operation left a file behind.
 */
public interface OperationOrphanListener {

    public void failed(String context, String op, File f, Throwable t);
}
