package arc.archive.posix;

/**
 * Thread counts for an import; both default to one.
 */
public class PosixArchiveImportControls {

    /** number of parallel scanning threads */
    public int nbScanThreads = 1;
    
    /** number of parallel content archiving threads */
    public int nbProcessingThreads = 1;
}
