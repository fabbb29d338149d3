/*
 * Walks a file hierarchy with the scanner and records each directory, regular file and symbolic
 * link into a PosixArchive. When a directory is begun, its record offset is stored on the
 * directory node as application data and later used as the parent id for its entries. The top
 * directory gets parent id 0, which the archive links to no parent. Regular files are added with
 * their size reserved and then closed at once, so they do not keep the archive's open file count
 * raised.
 */
package arc.archive.posix;

import arc.file.posix.POSIXFileAttributes;
import arc.file.vfs.VirtualDirectory;
import arc.file.vfs.VirtualNode;
import arc.file.vfs.scan.ScanProcessor;
import arc.file.vfs.scan.ScanStatistics;
import arc.file.vfs.scan.Scanner;
import arc.file.vfs.scan.ScannerConfig;
import arc.utils.ListUtil;

import java.nio.file.attribute.BasicFileAttributes;

public class PosixArchiveImport {

    private static class PosixScanProcessor implements ScanProcessor {
        
        private PosixArchive _pa;
        private PosixArchiveImportControls _ic;
        
        public PosixScanProcessor(PosixArchive pa, PosixArchiveImportControls ic) {
            _pa = pa;
        }
        
        @Override
        public void begin(VirtualDirectory d) throws Throwable {
            VirtualDirectory pd = (VirtualDirectory) d.parent();
            long pid;
            if (pd == null) {
                pid = 0L;
            } else {
                // Unboxing the parent's stored offset assumes begin already ran for that parent;
                // otherwise the application data is not the expected Long.
                pid = ((Long) pd.applicationData()).longValue();
            }
            BasicFileAttributes ba = d.basicAttributes();
            POSIXFileAttributes pa = d.posixAttributes();
            long did = _pa.beginDirectory(pid, d.name(), pa.uid(), 
                    pa.gid(), pa.permissionBits(), ba.lastModifiedTime().toMillis());
            d.setApplicationData(Long.valueOf(did));            
        }

        @Override
        public boolean process(VirtualNode rn, VirtualNode n) throws Throwable {
            VirtualDirectory pd = (VirtualDirectory) n.parent();
            long pid;
            if (pd == null) {
                pid = 0L;
            } else {
                pid = ((Long) pd.applicationData()).longValue();
            }
            BasicFileAttributes ba = n.basicAttributes();
            POSIXFileAttributes pa = n.posixAttributes();
            // Node types other than regular files and symbolic links are skipped and get no
            // record.
            if (ba.isRegularFile()) {
                PosixArchiveRegularFile rf = _pa.addFile(pid, n.name(), pa.uid(), pa.gid(),
                        pa.permissionBits(), ba.lastModifiedTime().toMillis(),
                        ba.size());
                loadFile(rf, n.uri());
            } else if (ba.isSymbolicLink()) {
                _pa.addSymlink(pid, n.name(), pa.uid(), pa.gid(),
                        pa.permissionBits(), ba.lastModifiedTime().toMillis(),
                        pa.symbolicLinkTarget());
            }
            return true;
        }

        @Override
        public void end(VirtualDirectory d, Throwable error) throws Throwable {
            // Lets the archive drop its last-child tracking for this directory once all its
            // entries have been added.
            _pa.endDirectory(((Long) d.applicationData()).longValue());
        }

        public void waitToComplete() throws Throwable {
            _pa.waitToComplete();
        }
    }
    
    /** Load an entire UFS hierarchy into the given posix archive.
     * 
     * @param url UFS hierarchy location.
     * @param pa target posix archive
     * @param ic import controls
     * @return import statistics
     * @throws Throwable 
     */
    public static ScanStatistics load(String url, PosixArchive pa, PosixArchiveImportControls ic) throws Throwable {
        ScannerConfig sc = new ScannerConfig();
        sc.paths = ListUtil.list(url);
        ScanStatistics ss = new ScanStatistics();
        Scanner.scan(null, sc, ss, null, new PosixScanProcessor(pa, ic));
        return ss;
    }
    
    private static void loadFile(PosixArchiveRegularFile rf, String url) throws Throwable {
        rf.close();
    }
}
