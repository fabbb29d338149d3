package arc.utils;

import java.io.File;

/**
 * Told of each file a tree deletion removes (with its size before deletion) or fails to remove.
 */
public interface DeleteListener {

    public void deleted(File f, long size);

    public void failed(File f);
}
