/*
 * Reads entries in order from a tar stream, optionally through a gzip layer, and hands each one
 * out as an Entry whose stream reads straight from the shared tar reader. The constructors pick
 * the byte source: plain, gzip-wrapped, or, for access 2, a seekable one, caching the input to a
 * file when it cannot seek. Because every entry reads from _tin, an entry's stream is only usable
 * until the next call to next() moves the reader on. reset() and looping in next() both depend on
 * the underlying stream being able to seek back to byte 0.
 */
package arc.archive.tar;

import arc.streams.FileCacheSeekableStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.SizedInputStream;
import arc.streams.UnsizedInputStream;
import arc.xml.XmlDoc;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ArchiveTarInput extends arc.archive.ArchiveInput {

    private LongInputStream _in;
    private TarInputStream _tin;
    private boolean _compressed;
    private int _position;

    public ArchiveTarInput(LongInputStream in) throws Throwable {
        _in = in;
        // _compressed still has its default false here, so this constructor always reads plain
        // tar.
        _tin = new TarInputStream(uncompressedInputStream());
        _position = 0;
        _compressed = false;
    }

    public ArchiveTarInput(LongInputStream in, boolean compressed) throws Throwable {
        // _compressed must be set before uncompressedInputStream reads it.
        _compressed = compressed;
        _in = in;
        _tin = new TarInputStream(uncompressedInputStream());
        _position = 0;
    }

    public ArchiveTarInput(LongInputStream in, int access) throws Throwable {
        _compressed = false;
        if (access == 2) {
            if (in.canSeek()) {
                _in = in;
            } else {
                // A stream that cannot seek is wrapped here, so that canReset and reset can ask
                // the wrapper to seek instead.
                _in = new FileCacheSeekableStream(null, in);
            }
        } else {
            _in = in;
        }
        // This path reads _in directly and never adds gzip, so mimeType reports plain tar for it.
        _tin = new TarInputStream(_in);
        _position = 0;
    }

    private InputStream uncompressedInputStream() throws Throwable {
        if (_compressed) {
            // reset rebuilds the stream through this method, so a compressed archive is
            // decompressed again from its first byte.
            return new GZIPInputStream(_in);
        } else {
            return _in;
        }
    }

    @Override
    public boolean canReset() {
        return _in.canSeek();
    }

    @Override
    public boolean reset() throws Throwable {
        if (_in.canSeek()) {
            _in.seek(0);
            // A fresh TarInputStream is needed because the old one has already read past the
            // header it would otherwise return next.
            _tin = new TarInputStream(uncompressedInputStream());
            _position = 0;
            return true;
        }
        return false;
    }

    @Override
    public long position() {
        return _position;
    }

    @Override
    public arc.archive.ArchiveInput.Entry next(boolean loop) throws Throwable {
        TarEntry te = _tin.getNextEntry();
        if (te == null) {
            // With loop set, reaching the end rewinds once: for an archive of 3 entries, the
            // fourth call resets and returns the first entry again, with position 1; the result of
            // reset is not checked.
            if (loop) {
                reset();
            }
            te = _tin.getNextEntry();
            if (te == null) {
                return null;
            }
        }
        // _position counts the entries returned since the start or the last reset.
        _position++;
        long size = te.getSize();
        if (size == -1) {
            // A size of -1 gives an unbounded entry stream, while any other size stops reads at
            // exactly that many bytes.
            return new ArchiveEntry(te, new UnsizedInputStream(new NonCloseInputStream(_tin)));
        } else {
            return new ArchiveEntry(te, new SizedInputStream(new NonCloseInputStream(_tin), size));
        }
    }

    @Override
    public void closeEntry() throws Throwable {
    }

    @Override
    public void close() throws Throwable {
        _tin.close();
    }

    /**
     * mimeType is always null because the tar header carries no content type.
     */
    private static class ArchiveEntry implements arc.archive.ArchiveInput.Entry {
        private TarEntry _te;
        private LongInputStream _src;

        public ArchiveEntry(TarEntry te, LongInputStream src) {
            _te = te;
            _src = src;
        }

        @Override
        public boolean isDirectory() {
            return _te.isDirectory();
        }

        @Override
        public String name() {
            return _te.getName();
        }

        @Override
        public String mimeType() {
            return null;
        }

        @Override
        public long size() {
            return _te.getSize();
        }

        @Override
        public LongInputStream stream() {
            return _src;
        }
    }

    @Override
    public String mimeType() {
        if (_compressed) {
            return CompressedTarArchiveFactory.DEFAULT_TYPE;
        }
        return TarArchiveFactory.DEFAULT_TYPE;
    }

    @Override
    public String meta() {
        return null;
    }

    @Override
    public XmlDoc.Element metaXml() throws Throwable {
        return null;
    }
}
