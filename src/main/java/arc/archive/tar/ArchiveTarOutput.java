/*
 * Writes a tar archive, optionally gzip-compressed, one entry at a time: begin opens an entry, the
 * caller writes its bytes to stream(), end closes it, and close writes the archive trailer.
 */
package arc.archive.tar;

import arc.clock.SystemClock;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.OutputStream;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class ArchiveTarOutput extends arc.archive.ArchiveOutput {

    public static final String MIME_TYPE = "application/x-tar";
    public static final String MIME_TYPE_GZIP = "application/x-gtar";

    private TarOutputStream _out;
    private Date _date;

    public ArchiveTarOutput(OutputStream out) throws Throwable {
        this(out, Deflater.NO_COMPRESSION, false);
    }

    public ArchiveTarOutput(OutputStream out, int level, boolean compressed) throws Throwable {
        // compressed puts a gzip layer, deflating at the given level, under the tar stream.
        if (compressed) {
            // GZIPOutputStream has no constructor that takes a level, so this subclass sets its
            // inherited protected Deflater instead.
            out = new GZIPOutputStream(out) {{ def.setLevel(level); }};
        }
        _out = new TarOutputStream(out);
        // One timestamp is taken here and used as the modification time of every entry in the
        // archive.
        _date = SystemClock.currentDateAndTime();
    }

    @Override
    public void close() throws Throwable {
        if (_out != null) {
            // finish writes the tar end-of-archive blocks before closing; nulling _out makes a
            // second close do nothing.
            _out.finish();
            _out.close();
            _out = null;
        }
    }

    @Override
    public void end() throws Throwable {
        _out.closeEntry();
    }

    @Override
    public long min() {
        return 1;
    }

    @Override
    public void begin(String type, String name, long size) throws Throwable {
        TarEntry te = new TarEntry(name);
        te.setModTime(_date.getTime());
        if (size > -1) {
            te.setSize(size);
        }
        te.setGNUTarFormat();
        _out.putNextEntry(te);
    }

    @Override
    public long max() {
        return Long.MAX_VALUE;
    }

    @Override
    public OutputStream stream() {
        return _out;
    }

    @Override
    public String[] mimeTypes() {
        return new String[]{MIME_TYPE, MIME_TYPE_GZIP};
    }
}
