package arc.mf.client.archive;

import arc.archive.ArchiveRegistry;
import arc.archive.tar.CompressedTarArchiveFactory;
import arc.archive.tar.TarArchiveFactory;

/**
 * The archive formats the client can read and write.
 */
public class Archive {

    /**
     * Registers every archive factory. May be called more than once.
     */
    public static void declareSupportForAllTypes() {
        ArchiveRegistry.register(new TarArchiveFactory());
        // Registered last, so application/x-gtar (listed by both) is read with gunzip.
        ArchiveRegistry.register(new CompressedTarArchiveFactory());
    }
}
