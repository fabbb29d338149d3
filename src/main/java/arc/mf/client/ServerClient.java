package arc.mf.client;

import arc.archive.ArchiveExtractor;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveRegistry;
import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.exception.RemoteException;
import arc.exception.ThrowableUtil;
import arc.exception.TransientIOFailure;
import arc.io.CloseListener;
import arc.message.GeneratedPacket;
import arc.message.InMessage;
import arc.message.OutMessage;
import arc.message.Packet;
import arc.message.PacketGenerator;
import arc.mf.client.archive.Archive;
import arc.mime.NamedMimeType;
import arc.streams.LongByteInputStream;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.streams.NonCloseOutputStream;
import arc.streams.NullInputStream;
import arc.streams.NullOutputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.SizedInputStream;
import arc.streams.StreamCopy;
import arc.streams.StringInputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.AbortableOperationHandler;
import arc.utils.CollectionUtil;
import arc.utils.DataSize;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;
import arc.utils.StringUtil;
import arc.utils.ThreadAbortContext;
import arc.utils.URLUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Server client.
 */
public abstract class ServerClient {

    /** Protocol version */
    public static final int MAJOR_VERSION = 3;

    /**
     * Protocol version.
     */
    public static final int MINOR_VERSION = 15;

    /**
     * Reserved service name for logging on to the server.
     */
    public static final String SERVICE_LOGON = "system.logon";

    /**
     * Reserved service name for logging out from the server.
     */
    public static final String SERVICE_LOGOFF = "system.logoff";

    /**
     * Reserved service name for checking what services are available and the
     * arguments, inputs, outputs for services.
     */
    public static final String SERVICE_SERVICES = "system.service.describe";

    /**
     * Reserved service name for getting the server type and version of a data
     * type.
     */
    public static final String SERVICE_TYPE_ID = "system.type.id";

    /**
     * Service name for pinging the server.
     */
    public static final String SERVICE_PING = "server.ping";

    /**
     * Service that executes another service with pre-sent input tickets.
     */
    public static final String SERVICE_EXECUTE = "service.execute";

    /**
     * Service for checking a password.
     */
    public static final String SERVICE_PASSWORD_CHECK = "authentication.domain.password.check";

    /**
     * Service for expiring a password.
     */
    public static final String SERVICE_PASSWORD_EXPIRED_SET = "authentication.user.password.expired.set";

    /**
     * Service for listing authentication provider info.
     */
    public static final String SERVICE_PROVIDER_LIST = "authentication.domain.provider.list";

    /**
     * XML mime type
     */
    public static final String MIME_XML = "text/xml";

    /**
     * GZIP MIME type
     */
    public static final String MIME_GZIP = "application/x-gzip";
    
    /**
     * File protocol.
     */
    public static final String PROTO_FILE = "file";

    /**
     * The default receive timeout period. Value of 0 means infinite.
     */
    public static final int DEFAULT_RECV_TIMEOUT = 0;

    /**
     * List of services which don't need session information if no session is
     * available.
     */
    private static List<String> NO_SESSION_SERVICES = ListUtil.list(new String[] {
            SERVICE_LOGON, SERVICE_PASSWORD_CHECK, SERVICE_PASSWORD_EXPIRED_SET,
            SERVICE_PROVIDER_LIST });

    /**
     * Precondition checks are off by default.
     */
    private static boolean _checkPreconditions = false;
    private static Map<String, String> _sids = new HashMap<String, String>();
    private static ApplicationSignature _sig = null;
    private static Map _protoHandlers = new HashMap();
    private String _host;
    private volatile ServerConnectionPool _pool;
    private static int _sequenceGenerator = 0;
    private static long _sequenceId = 1;
    /**
     * New connections take their receive timeout from this value when created.
     */
    private static int _recvTimeout = DEFAULT_RECV_TIMEOUT;
    private static boolean _autoTypeFiles = true;

    /**
     * Communication error with server.
     * 
     */
    public static class ExIO extends TransientIOFailure {

        public ExIO() {
            super("Communication error with server");
        }

        public ExIO(String reason) {

            super("Communication error with server: " + reason);
        }

        public ExIO(String reason, Throwable t) {

            super("Communication error with server: " + reason, t);
        }

        public ExIO(Throwable t) {

            super("Communication error with server", t);
        }
    }

    /**
     * Thrown by send or receive to ask for a resend. sendRequest retries once, provided every
     * input can be rewound.
     */
    public static class ExRetry extends Exception {

        public ExRetry(Throwable t) {

            super(t);
        }
    }

    /**
     * Aborted (operation aborted).
     * 
     */
    public static class ExAborted extends AbortedException {

        public static final String SERVER_EXCEPTION = "arc.utils.Task$ExAborted";

        public ExAborted() {

            super("Request aborted");
        }

        public ExAborted(String msg) {

            super(msg);
        }
    }

    /**
     * A receive timeout - server did not respond in timely manner.
     * 
     */
    public static class ExReceiveTimeout extends Throwable {

        public ExReceiveTimeout() {

            super("Receive timeout");
        }
    }

    /**
     * Service input. Manages the lifecycle of the input stream.
     */
    public static class Input {

        /**
         * Construct an input.
         * 
         * @param type    The mime type for the input (can be null).
         * @param in      The input stream.
         * @param source  The source of the input (file name or URL). Can be
         *                null.
         * @throws Throwable
         */
        public Input(String type, LongInputStream in, String source)
                throws Throwable {

            // _in is cleared first, so setInputStream has no previous stream to close.
            _in = null;
            setInputStream(type, in, source);
        }

        /**
         * Allows the type to be changed, even if there is a stream set.
         * 
         * @param type
         *            The mime type
         */
        public void setType(String type) {

            _type = type;
        }

        /**
         * The mime type of this input.
         * 
         */
        public String type() {

            return _type;
        }

        /**
         * Suggestive extension for locating handlers. In the case of file
         * inputs, it is extracted from the path. In all other cases, it is
         * guessed from the data type.
         * 
         */
        public String typeExt() {

            if (_source == null) {
                return stream().typeExt();
            }
            // The extension is taken after the last dot of the source. For example,
            // "/data/a.tar.gz" gives "gz". With no dot, or a trailing dot, the stream's own
            // extension is used.
            int idx = _source.lastIndexOf('.');
            if (idx == -1) {
                return stream().typeExt();
            }
            String ext = _source.substring(idx + 1);
            if (ext.length() == 0) {
                return stream().typeExt();
            }
            return ext;
        }

        /**
         * Return the number of bytes in this input.
         * 
         */
        public long length() {

            // After close the length reads as 0.
            if (_in == null) {
                return 0;
            }
            return _in.length();
        }

        /**
         * Return the input stream.
         * 
         */
        public LongInputStream stream() {

            return _in;
        }

        /**
         * The source string. For files and urls, this will be filled out. For
         * method code, it will not be.
         * 
         */
        public String source() {

            return _source;
        }

        public void setSource(String source) {

            _source = source;
        }

        /**
         * Close the input stream.
         * 
         * @throws IOException
         *             Error.
         */
        public void close() throws IOException {

            if (_in != null) {
                _in.close();
                _in = null;
            }
        }

        public void reset() throws Throwable {

            if (_in == null) {
                return;
            }
            // Non-seekable streams are left where they are. hasBeenRead then reports true if
            // anything was already consumed.
            if (_in.canSeek()) {
                _in.seek(0);
            }
        }

        public boolean hasBeenRead() {

            if (_in == null) {
                return false;
            }
            // An input counts as read when its remaining count differs from the count taken when
            // the stream was set.
            if (_in.remaining() != _total) {
                return true;
            }
            return false;
        }

        protected void setInputStream(String type, LongInputStream in,
                String source) throws Throwable {

            // Replacing the stream closes the old one. The total is taken again from the new
            // stream, and is 0 for null.
            if (_in != null) {
                _in.close();
            }
            _type = type;
            _source = source;
            _in = in;
            if (in != null) {
                _total = in.remaining();
            } else {
                _total = 0;
            }
        }

        public String store() {

            return _store;
        }

        public void setStore(String store) {

            _store = store;
        }

        public boolean haveCheckSum() {

            if (_in == null) {
                return false;
            }
            return _in.hasCheckSum();
        }

        public Long checkSum() {

            if (_in == null) {
                return null;
            }
            // Checked exceptions from the stream are rethrown unchecked.
            try {
                return _in.checkSum();
            } catch (Throwable t) {
                ThrowableUtil.rethrowAsUnchecked(t);
            }
            return null;
        }

        public void setCheckSum(long csum) {

            // A stream must be set, because the checksum is stored on it.
            _in.setCheckSum(csum);
        }

        private String _type; /* Mime type */
        private LongInputStream _in; /* Input stream */
        private String _source; /* Description of source */
        private String _store; /* Name of store (if resolved) */
        private long _total;
    }

    /**
     * Input to be created from a url.
     */
    public static class UrlInput extends Input {

        UrlInput(String path) throws Throwable {

            // The parent gets no stream. reset opens the URL, so constructing this input already
            // contacts the URL.
            super(null, null, path);
            _url = new URL(path);
            reset();
        }

        UrlInput(URL url) throws Throwable {

            super(null, null, url.toExternalForm());
            _url = url;
            reset();
        }

        @Override
        public void reset() throws Throwable {

            String type = type();
            if (type == null) {
                // The content type is probed over a separate connection only when no type is set.
                // Later resets keep the first type found.
                URLConnection c = _url.openConnection();
                try {
                    type = c.getContentType();
                } finally {
                    URLUtil.closeNE(c);
                }
            }
            if (type != null) {
                // Parameters after ';' are dropped. For example, "text/xml; charset=UTF-8" becomes
                // "text/xml".
                int idx = type.indexOf(';');
                if (idx != -1) {
                    type = type.substring(0, idx);
                }
            }
            LongInputStream is = URLUtil.openStream(_url.toExternalForm());
            long length = is.remaining();
            // A negative remaining count gives an unsized stream. Otherwise the stream is sized to
            // that count.
            if (length < 0) {
                setInputStream(type, new UnsizedInputStream(is),
                        source(_url));
            } else {
                setInputStream(type, new SizedInputStream(is, length),
                        source(_url));
            }
        }

        private static String source(URL url) {

            String path = url.toString();
            // Backslashes in the URL text are turned into forward slashes for the source.
            path = path.replace('\\', '/');
            return path;
        }

        private URL _url;
    }

    /**
     * Input to be created from a string.
     */
    public static class StringInput extends Input {

        public StringInput(String type, String data) throws Throwable {

            super(type, new StringInputStream(data), null);
        }
    }

    /**
     * Input to be created from nulls.
     */
    public static class NullInput extends Input {

        public NullInput(long size) throws Throwable {

            super(null, new NullInputStream(size), null);
        }
    }

    /**
     * Input to be created from a file.
     */
    public static class FileInput extends Input {

        /* For repeat transmissions */
        private File _file;

        public FileInput(File file) throws Throwable {

            super(autoMimeType(file), new LongFileInputStream(file),
                    file.getAbsolutePath());
            _file = file;
        }

        public FileInput(File file, String type) throws Throwable {

            super(type, new LongFileInputStream(file), file.getAbsolutePath());
            _file = file;
        }
        
        public FileInput(String path) throws Throwable {

            this(new File(path));
        }

        private static String autoMimeType(File file) throws Throwable {

            // The type is guessed only while automatic typing is on. Otherwise the input is
            // untyped.
            if (!autoTypeFiles()) {
                return null;
            }
            return mimeType(file);
        }

        public static String mimeType(File file) throws Throwable {

            // The guess is the content type the file: URL connection reports.
            URL url = file.toURI().toURL();
            URLConnection c = url.openConnection();
            try {
                return c.getContentType();
            } finally {
                URLUtil.closeNE(c);
            }
        }

        /*
         * Repeat the stream.
         */
        @Override
        public void reset() throws Throwable {

            // A resend reopens the file from its start. setInputStream closes the previous stream,
            // and the type is kept.
            super.setInputStream(type(), new LongFileInputStream(_file),
                    _file.getAbsolutePath());
        }
    }

    /**
     * Input to be created from a byte array.
     */
    public static class ByteArrayInput extends Input {

        public ByteArrayInput(byte[] data, int off, int length)
                throws Throwable {

            super(null, new LongByteInputStream(data, off, length), null);
        }

        /**
         * A byte array input with type and source set.
         * 
         * @param type The type
         * @param data The data
         * @param off The offset to the first byte
         * @param length The number of bytes
         * @param source The source. Can be null
         * @throws Throwable Any error
         */
        public ByteArrayInput(String type, byte[] data, int off, int length,
                String source) throws Throwable {

            super(type, new LongByteInputStream(data, off, length), source);
        }
    }

    /**
     * Input generated from a class.
     */
    public static abstract class GeneratedInput extends Input {

        /**
         * Create a generated input stream. The generator can assume it will be
         * given a new output stream each time the stream is to be copied to it.
         * 
         * @param type
         *            The mime-type of the stream.
         * @param source
         *            String describing the source.
         * @param length
         *            The length of the input data.
         * @throws Throwable
         */
        public GeneratedInput(String type, String source, long length)
                throws Throwable {

            this(type, null, source, length, null);
        }

        /**
         * Create a generated input stream. The generator can assume it will be
         * given a new output stream each time the stream is to be copied to it.
         * 
         * @param type
         *            The mime-type of the stream.
         * @param ext
         *            The extension (can be null).
         * @param source
         *            String describing the source.
         * @param length
         *            The length of the input data.
         * @throws Throwable
         */
        public GeneratedInput(String type, String ext, String source,
                long length) throws Throwable {

            this(type, ext, source, length, null);
        }

        /**
         * Create a generated input stream. The generator can assume it will be
         * given a new output stream each time the stream is to be copied to it.
         * 
         * @param type
         *            The mime-type of the stream.
         * @param ext
         *            The extension (can be null).
         * @param source
         *            String describing the source.
         * @param length
         *            The length of the input data.
         * @param store
         *            The store name (for resolution before use).
         * @throws Throwable
         */
        public GeneratedInput(String type, String ext, String source,
                long length, String store) throws Throwable {

            // A generated input has no stream. length() and typeExt() return the values given
            // here, and store names the store for resolution.
            super(type, null, source);
            _ext = ext;
            _length = length;
            setStore(store);
        }

        @Override
        public long length() {

            return _length;
        }

        @Override
        public String typeExt() {

            return _ext;
        }

        /**
         * Called once per send, with a fresh stream each time. The length given at construction is
         * what the request announces for this attachment.
         */
        protected abstract void copyTo(OutputStream os, StreamCopy.AbortCheck ac)
                throws Throwable;

        /* Suggestive extension for locating handlers */
        private String _ext;
        private long _length;
    }

    /**
     * Service output. Manages the lifecycle of the output stream.
     */
    public static interface Output {

        /**
         * Get the minimum number of output elements.
         * 
         * @return Number of outputs.
         */
        public int min();

        /**
         * Get the maximum number of outputs.
         * 
         * @return The number of outputs.
         */
        public int max();

        /**
         * Set the actual number of outputs.
         * 
         * @param nb
         *            The number.
         */
        public abstract void setNbOutputs(int nb);

        /**
         * Copy stream to here.
         * 
         * @param in
         *            The input stream.
         * @param type
         *            Type of data.
         * @throws Throwable
         *             Error.
         */
        public void copy(LongInputStream in, String type) throws Throwable;

        /**
         * Return the output written as a stream. Use this when the intent is to
         * read the output stream.
         * 
         * @return The stream.
         * @throws Throwable
         *             Error.
         */
        public LongInputStream stream() throws Throwable;

        /**
         * Close the output stream if necessary.
         * 
         * @throws Throwable
         *             Error.
         */
        public void close() throws Throwable;
    }

    public static class NullOutput implements Output {

        public NullOutput() {
        }

        @Override
        public int min() {

            return 1;
        }

        @Override
        public int max() {

            return 1;
        }

        @Override
        public void setNbOutputs(int nb) {
        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {

            StreamCopy.copy(in, NullOutputStream.INSTANCE);
        }

        @Override
        public LongInputStream stream() throws Throwable {

            return null;
        }

        @Override
        public void close() throws Throwable {

        }
    }

    public static class InMemoryOutput implements Output {
        
        public byte[] data() {
            
            return _data;
        }
        
        public String type() {
            
            return _type;
        }

        @Override
        public int min() {
            
            return 1;
        }

        @Override
        public int max() {
            
            return 1;
        }

        @Override
        public void setNbOutputs(int nb) {
            
        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {
            
            // The buffer's initial capacity comes from the stream length. Each copy replaces the
            // data of the previous one.
            ByteArrayOutputStream os = new ByteArrayOutputStream((int) in.length());
            StreamCopy.copy(in, os);
            _data = os.toByteArray();
            _type = type;
        }

        @Override
        public LongInputStream stream() throws Throwable {
            
            if (_data == null) {
                return null;
            }
            // Each call returns a new stream over the same bytes with the stored type. It returns
            // null before any copy.
            LongInputStream in = new SizedInputStream(new ByteArrayInputStream(_data), _data.length);
            in.setType(_type);
            return in;
        }

        @Override
        public void close() throws Throwable {
            
        }
        
        private byte[] _data;
        private String _type;
        
    }

    /**
     * Output to be created in a file.
     */
    public static class FileOutput implements Output {

        public FileOutput(File file) throws Throwable {

            this(file, true);
        }

        public FileOutput(File file, boolean checkIfAccessible)
                throws Throwable {

            // throws exception if file is directory or its parent doesn't
            // exist.
            if (checkIfAccessible) {
                checkFileIsAccessible(file);
            }

            _file = file;
            _fin = null;
            _minOut = 1;
        }

        public static void checkFileIsAccessible(File f) throws Throwable {

            if (f.isDirectory()) {
                throw new Exception(
                        "Expected output file, but given a directory: "
                                + f.getAbsolutePath());
            }
            File pf = f.getParentFile();
            if (pf != null) {
                if (!pf.exists()) {
                    throw new Exception(
                            "The parent directory not accessible for the file: "
                                    + f.getAbsolutePath());
                }
            }
        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {

            // The file is rewritten on each copy and closed even when the copy fails.
            FileOutputStream out = new FileOutputStream(_file);
            try {
                StreamCopy.copy(in, out);
            } finally {
                out.close();
            }
        }

        @Override
        public int max() {

            return 1;
        }

        @Override
        public int min() {

            return _minOut;
        }

        public void setMinNbOutputs(int min) {

            // A minimum above 1 is rejected, because max() is always 1.
            if (min > 1) {
                throw new IllegalArgumentException(
                        "Min can only be zero or one");
            }
            _minOut = min;
        }

        @Override
        public void setNbOutputs(int nb) {

            _nbOut = nb;
        }

        /**
         * Get the number of outputs.
         * 
         * @return The number of outputs.
         */
        public int numberOfOutputs() {

            return _nbOut;
        }

        @Override
        public LongInputStream stream() throws Throwable {

            // Each call reopens the file, closing the stream opened by the previous call.
            if (_fin != null) {
                _fin.close();
            }
            _fin = new FileInputStream(_file);
            return new SizedInputStream(_fin, _file.length());
        }

        @Override
        public void close() throws Throwable {

            if (_fin != null) {
                _fin.close();
            }
        }

        private FileInputStream _fin;
        private File _file;
        private int _minOut;
        private int _nbOut;
    }

    /**
     * Output to be created in a directory.
     */
    public static class DecompressFileOutput implements Output {

        private File _dir; /* destination directory */
        private boolean _readOnly; /* make files read only? */
        private boolean _overwrite; /* overwrite existing files? */

        public DecompressFileOutput(File dir, boolean overwrite, boolean readOnly)
                throws Throwable {

            _dir = dir;
            _overwrite = overwrite;
            _readOnly = readOnly;
            // Throws exception if the destination is not a directory.
            checkDirIsAccessible(dir);
            // Support for all archive types is declared before any extraction takes place.
            Archive.declareSupportForAllTypes();
        }

        public static void checkDirIsAccessible(File f) throws Throwable {

            if (!f.isDirectory()) {
                throw new Exception(
                        "Expected output directory, not given a directory: "
                                + f.getAbsolutePath());
            }
        }

        @Override
        public void close() throws Throwable {

        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {

            ArchiveInput ai = ArchiveRegistry.createInput(in, new NamedMimeType(type));
            ArchiveExtractor.extract(ai, _dir, true, _overwrite, _readOnly, null);
            // What the extractor left unread is consumed, so the message can move on to the next
            // packet.
            ArchiveInput.discardToEndOfStream(in);
        }

        @Override
        public int max() {

            return 1;
        }

        @Override
        public int min() {

            return 1;
        }

        @Override
        public void setNbOutputs(int nb) {
        }

        @Override
        public LongInputStream stream() throws Throwable {

            return null;
        }
    }

    public static class StreamsOutput implements Output {

        private Vector _outs = new Vector();
        private int _idx = -1;

        @Override
        public int min() {

            // min and max both equal the number of streams added, so exactly that many outputs
            // must come back.
            return _outs.size();
        }

        @Override
        public int max() {

            return _outs.size();
        }

        @Override
        public void setNbOutputs(int nb) {
        }

        public void add(OutputStream out) {

            _outs.add(out);
        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {

            // Each copy goes to the next stream in the order added, which is then flushed and
            // closed.
            if (_idx < max()) {
                _idx++;
            }
            OutputStream out = (OutputStream) _outs.elementAt(_idx);
            StreamCopy.copy(in, out);
            out.flush();
            out.close();
        }

        @Override
        public LongInputStream stream() throws Throwable {

            throw new Exception("Not implemented");
        }

        public OutputStream output(int idx) throws Throwable {

            // Returns null for an index past the last stream.
            if (idx <= max() - 1) {
                return (OutputStream) _outs.elementAt(idx);
            }
            return null;
        }

        @Override
        public void close() throws Throwable {

            for (int i = 0; i < _outs.size(); i++) {
                OutputStream out = (OutputStream) _outs.get(i);
                out.close();
            }
        }
    }

    public static class MultiOutput implements Output {

        public MultiOutput() {
        }

        @Override
        public int min() {

            // min and max both equal the number of outputs added, not the sum of their own limits.
            return _outs.size();
        }

        @Override
        public int max() {

            return _outs.size();
        }

        @Override
        public void setNbOutputs(int nb) {
        }

        public void add(Output out) {

            _outs.add(out);
        }

        public List<Output> outputs() {

            return _outs;
        }

        @Override
        public void copy(LongInputStream in, String type) throws Throwable {

            // Each copy goes to the next output in the order added.
            if (_idx < max()) {
                _idx++;
            }
            Output out = _outs.get(_idx);
            out.copy(in, type);
        }

        @Override
        public LongInputStream stream() throws Throwable {

            throw new Exception("Not implemented");
        }

        @Override
        public void close() throws Throwable {

            for (int i = 0; i < _outs.size(); i++) {
                Output out = _outs.get(i);
                out.close();
            }
        }

        private List<Output> _outs = new ArrayList<Output>();
        private int _idx = -1;
    }

    public static abstract class OutputConsumer implements Output {

        public void addCloseListener(CloseListener cl) {

            _cls = ListUtil.addTo(_cls, cl);
        }

        @Override
        public int min() {

            return 1;
        }

        @Override
        public int max() {

            return 1;
        }

        @Override
        public void setNbOutputs(int nb) {
        }

        @Override
        @Deprecated
        public final void copy(LongInputStream in, String type)
                throws Throwable {

            // Data reaches a consumer only through consume, so copy always fails.
            throw new AssertionError("Cannot copy to generated output");
        }

        @Override
        public LongInputStream stream() throws Throwable {

            return null;
        }

        @Override
        public void close() throws Throwable {

            // Close listeners are notified in the order they were added.
            closed();
        }

        protected abstract void consume(XmlDoc.Element re, LongInputStream in)
                throws Throwable;

        protected void closed() throws Throwable {

            if (_cls != null) {
                for (CloseListener cl : _cls) {
                    cl.closed();
                }
            }
        }

        private List<CloseListener> _cls;
    }

    /**
     * IO streams for message.
     */
    public static class IO {

        public IO() {
        }

        public Vector inputs() {

            return _inputs;
        }

        public void addInput(Input in) {

            if (_inputs == null) {
                _inputs = new Vector(1);
            }
            _inputs.add(in);
        }

        public void addOutput(Output out) {

            // Outputs are gathered in a MultiOutput, so returned packets go to them one per
            // packet, in order.
            if (_output == null) {
                _output = new MultiOutput();
            }
            _output.add(out);
        }

        public Output output() {

            return _output;
        }

        public void close() throws Throwable {

            // Inputs are closed before the output.
            if (_inputs != null) {
                for (int i = 0; i < _inputs.size(); i++) {
                    Input in = (Input) _inputs.get(i);
                    in.close();
                }
            }
            if (_output != null) {
                _output.close();
            }
        }

        private Vector _inputs = null;
        private MultiOutput _output = null;
    }

    /**
     * A session with the Mediaflux Server with associated streams.
     */
    public static abstract class Connection implements ServiceExecutor {

        public ServerClient client() {

            return _client;
        }

        /**
         * All receives using this connection should only wait the specified
         * number of milliseconds. Zero means wait until the data is available.
         * 
         * @return Timeout period in milliseconds.
         */
        public int receiveTimeout() {

            return _recvTimeout;
        }

        /**
         * All receives using this connection should only wait the specified
         * number of milliseconds. Zero means wait until the data is available.
         * 
         * @param timeoutInMilliSeconds
         *            The value to set.
         */
        public void setReceiveTimeout(int timeoutInMilliSeconds) {

            _recvTimeout = timeoutInMilliSeconds;
        }

        /**
         * Increment the reference counter which counts the number of times this
         * connection is being used (as returned by a pool).
         */
        public void incRc() {

            _rc++;
        }

        /**
         * Decrement the reference counter which counts the number of times this
         * connection is being used (as returned by a pool).
         * 
         * @return The new reference count.
         */
        public int decRc() {

            return --_rc;
        }

        /**
         * Set the progress monitor.
         * 
         * @param pm
         *            Progress monitor.
         */
        public void setProgressMonitor(ProgressMonitor pm) {

            _progress = pm;
        }

        /**
         * Close the connection.
         * 
         * @see #closeAndDiscard()
         * 
         * @throws Throwable
         *             Any errors encountered.
         */
        public void close() throws Throwable {

            close(true);
        }

        /**
         * Close the connection, ignoring errors.
         */
        public void closeNe() {

            try {
                close();
            } catch (Throwable t) {
            }
        }

        /**
         * Close the connection with extra information.
         * 
         * @param releaseResources
         *            Should the connection release any native resources such as
         *            server threads? (If false, assume connection will be
         *            discarded so resources will be released by other means.)
         * 
         * @throws Throwable
         *             Any errors encountered.
         */
        public void close(boolean releaseResources) throws Throwable {

            // The per-connection XML writer is released before the connection shuts down.
            discardWriter();
            shutdown(releaseResources, false);
        }

        /**
         * Close the connection without asking it to cooperatively shutdown.
         * 
         * @throws Throwable
         *             Any errors encountered.
         */
        public void closeAndDiscard() throws Throwable {

            discardWriter();
            // Shuts down with discard set and resources released, without a cooperative close.
            shutdown(true, true);
        }

        public synchronized void add(Listener l) {

            if (_listeners == null) {
                _listeners = new Vector();
            }
            _listeners.add(l);
        }

        public synchronized void remove(Listener l) {

            _listeners.remove(l);
            // The list is set back to null when empty, so the listener loops are skipped entirely.
            if (_listeners.isEmpty()) {
                _listeners = null;
            }
        }

        /**
         * The session ID - another key for Mediaflux session key
         * 
         */
        public long sid() {

            return _sid;
        }

        public boolean hasSession() {

            if (_session == null) {
                return false;
            }
            return true;
        }

        public String sessionId() {

            return _session;
        }

        /**
         * Get the actor who is authenticated with this connection.
         * 
         */
        public String userId() {

            synchronized (_creds) {
                // Returns null unless there is both a session and a set of authentication details.
                if (_session == null || _authenticationDetails == null) {
                    return null;
                }
                return _authenticationDetails.userId();
            }
        }

        /**
         * Get the details of user and application who is authenticated with
         * this connection.
         * 
         * @return The authentication details, or null.
         */
        public AuthenticationDetails authenticationDetails() {
            
            return _authenticationDetails;
        }

        /**
         * Set whether XML gets compressed. Compression only works if the
         * protocol, etc. all support it.
         * 
         * @param compress
         *            If set.
         */
        public synchronized void setCompression(boolean compress) {

            _compressXML = compress;
        }

        /**
         * Does the XML get compressed?
         * 
         * @return If set.
         */
        public synchronized boolean compressionEnabled() {

            return _compressXML;
        }

        /**
         * Returns the secure context if using a secure channel protocol to
         * connect to the server.
         * 
         * @return The secure context or null.
         */
        public SecureContext securityContext() {

            return _sctx;
        }

        /**
         * Set the secure context before connecting to a server.
         * 
         * @param ctx
         *            The secure context. Null for no security.
         */
        public void setSecurityContext(SecureContext ctx) {

            _sctx = ctx;
        }

        /**
         * Connect to the server with a user/domain/password triple.
         * 
         * @throws Throwable
         *             Connection error
         */
        public String connect(String domain, String user, String password)
                throws Throwable {

            return connect(null, domain, user, password);
        }

        /**
         * Connect to the server with a user/domain/password triple and an
         * application name distinct for the connection.
         * 
         * @param app
         *            The application name.
         * @param domain
         *            The authentication domain.
         * @param user
         *            The user name.
         * @param password
         *            The user's password.
         * @throws Throwable
         *             Connection error
         */
        public String connect(String app, String domain, String user,
                String password) throws Throwable {

            return doConnect(null,
                    new AuthenticationDetails(app, domain, user, password));
        }

        /**
         * Connect to the server with a token.
         * 
         * @param token
         *            The token
         * @throws Throwable
         *             Connection error
         */
        public String connectWithToken(String token) throws Throwable {

            return connectWithToken(null, token);
        }

        /**
         * Connect to the server with a token.
         * 
         * @param app
         *            The application name
         * @param token
         *            The token
         * @throws Throwable
         *             Connection error
         */
        public String connectWithToken(String app, String token)
                throws Throwable {

            return doConnect(null, new AuthenticationDetails(app, token));
        }

        /**
         * Connect to the server with the required authentication details.
         * 
         * @param authenticationDetails
         * @return The session id for this authenticated connection.
         * @throws Throwable
         */
        public String connect(AuthenticationDetails authenticationDetails)
                throws Throwable {

            return doConnect(null, authenticationDetails);
        }

        /**
         * The session timeout in milliseconds, or -1 if not known.
         * 
         */
        public int timeout() {

            return _timeout;
        }

        /**
         * Synchronously switches to the given session.
         * 
         * @param session
         *            The session ID.
         * @throws Throwable
         *             Error.
         */
        public synchronized void reconnect(String session) throws Throwable {

            doConnect(session, null);
        }

        /**
         * Terminate the session with the Mediaflux Server.
         */
        public synchronized void logoff() throws Throwable {

            // The session is cleared even when logoff fails. Later requests then raise
            // ExNotConnected unless a security context is set.
            try {
                execute(SERVICE_LOGOFF, null, null, null);
            } catch (Throwable t) {
                // We're not interested in whether the logoff worked.
                // Just that we made an effort.
            }
            _session = null;
        }

        /**
         * Duplicate the connection, possibly on the same session.
         * 
         * @param sameSession
         *            Connect using same session.
         * @return New connection.
         * @throws Throwable
         *             Error.
         */
        public Connection duplicate(boolean sameSession) throws Throwable {

            /* Preferable to use the security context as necessary */
            if (_sctx == null) {
                String session;
                AuthenticationDetails authenticationDetails;
                // The session and credentials are copied under the lock. A connection without a
                // session cannot be duplicated this way and throws ExNotConnected.
                synchronized (_creds) {
                    if (_session == null) {
                        throw new ExNotConnected();
                    }
                    /*
                     * If sameSession is true, then reuse the current session,
                     * otherwise log on again with the same credentials.
                     */
                    if (sameSession) {
                        session = _session;
                    } else {
                        session = null;
                    }
                    // The details are copied, so the new connection holds its own instance.
                    authenticationDetails = _authenticationDetails == null ? null
                            : new AuthenticationDetails(
                                    _authenticationDetails);
                }
                Connection c = _client.open();
                try {
                    c.doConnect(session, authenticationDetails);
                } catch (Throwable t) {
                    // If logon on the new connection fails, it is closed before the error is
                    // rethrown.
                    c.close();
                    throw t;
                }
                c.setProgressMonitor(_progress);
                return c;
            } else {
                // With a security context no logon is made, and sameSession has no effect. The
                // context's token is written into each request by createMessagePayload.
                Connection c = _client.open();
                c.setSecurityContext(_sctx);
                c.setProgressMonitor(_progress);
                return c;
            }
        }

        /**
         * Execute the named service. No input or output.
         * 
         * @param service
         *            Name of the service
         * @return XML response from processing service
         * @throws ExServer
         *             Error from server
         * @throws Throwable
         *             Error
         */
        public XmlDoc.Element execute(String service) throws Throwable {

            return execute(service, null, null, null);
        }

        public XmlDoc.Element execute(ServerRoute route, String service)
                throws Throwable {
            
            return execute(route, service, null, null, null);
        }

        /**
         * Execute the named service.
         * 
         * @param service
         *            Name of the service.
         * @param args
         *            XML arguments
         * @return XML response from processing service
         * @throws ExServer
         *             Error from server
         * @throws Throwable
         *             Error.
         */
        public XmlDoc.Element execute(String service, String args)
                throws Throwable {

            return execute(service, args, null, null);
        }

        public XmlDoc.Element execute(ServerRoute route, String service,
                String args) throws Throwable {

            return execute(route, service, args, null, null);
        }

        /**
         * Execute the named service
         * 
         * @param service
         *            Name of the service.
         * @param args
         *            XML arguments.
         * @param input
         *            The input.
         * @return XML response from processing service.
         * @throws ExServer
         *             If the service executed, but return an error.
         * @throws Throwable
         *             Error.
         */
        public XmlDoc.Element execute(String service, String args, Input input)
                throws Throwable {

            return execute(null, service, args, input, null);
        }

        /**
         * Execute a service.
         * 
         * @param service
         *            Service name.
         * @param args
         *            XML arguments.
         * @param input
         *            Service input. Null indicates that there will be no
         *            input/output.
         * @param output
         *            Service output.
         * @return XML response from processing service.
         * @throws ExServer
         *             Exception returned by server.
         * @throws Throwable
         *             Exception.
         */
        public XmlDoc.Element execute(String service, String args, Input input,
                Output output) throws Throwable {

            return execute(null, service, args, input, output);

        }

        public XmlDoc.Element execute(ServerRoute route, String service,
                String args, Input input, Output output) throws Throwable {
            
            return execute(route, service, args, input, output, null);
        }

        @Override
        public XmlDoc.Element execute(ServerRoute route, String service, String args, Input input,
                Output output, RequestOptions ops) throws Throwable {

            List<Input> inputs;
            // A single input is wrapped in a one-element list. A null input gives a null list,
            // which means no inputs.
            if (input == null) {
                inputs = null;
            }
            else {
                inputs = new ArrayList<Input>(1);
                inputs.add(input);
            }
            return executeMultiInput(route, service, args, inputs, output, ops);
        }

        public XmlDoc.Element executeMultiInput(String service, String args,
                List<Input> inputs, Output output) throws Throwable {

            return executeMultiInput(null, service, args, inputs, output);
        }
        
        public XmlDoc.Element executeMultiInput(ServerRoute route, String service,
                String args, List<Input> inputs, Output output)
                throws Throwable {
            
            return executeMultiInput(route, service, args, inputs, output, null);
        }

        @Override
        public synchronized XmlDoc.Element executeMultiInput(ServerRoute route, String service, String args,
                List<Input> inputs, Output output, RequestOptions ops) throws Throwable {

            /* Checks */
            if (_session == null && _sctx == null
                    && !NO_SESSION_SERVICES.contains(service)) {
                throw new ExNotConnected();
            }

            /*
             * First try to pre-send the inputs and execute via service.execute
             */
            XmlDoc.Element xe = executePreSendInputs(route, service, args, inputs,
                    output, ops);
            // return if the pre-send or execute with tickets were successful
            if (xe != null) {
                return xe;
            }

            /*
             * Fallback on sending inputs with main message and executing the
             * requested service
             */
            return executeNoPreSend(route, service, args, inputs, null, output, ops);
        }

        /**
         * Execute the named service. The supplied protocol handler allows use
         * of one of the network protocols not supplied by the client.
         * 
         * @param service
         *            Name of the service
         * @param args
         *            XML arguments.
         * @param ph
         *            NetworkProtocolHandler for an overlaid protocol.
         * @return XML received from server.
         * 
         * @throws Throwable
         *             An error.
         */
        public XmlDoc.Element executeWithProtocol(String service, String args,
                NetworkProtocolHandler ph) throws Throwable {

            return executeWithProtocol(service, args, ph, 0);
        }

        public synchronized XmlDoc.Element executeWithProtocol(String service,
                String args, NetworkProtocolHandler ph, int maxReadTimeout)
                throws Throwable {

            if (_session == null && _sctx == null
                    && !NO_SESSION_SERVICES.contains(service)) {
                throw new ExNotConnected();
            }
            return executeNoPreSend(null, service, args, null, ph, null, null);
        }

        private synchronized XmlDoc.Element executeNoPreSend(ServerRoute route, String service,
                String args, List<Input> inputs, NetworkProtocolHandler nph, Output output,
                RequestOptions ops) throws Throwable {

            XmlStringWriter w = XmlWriter.Pool.get();
            try {

                // send ping if necessary but not if the service is logon
                if (!StringUtil.equals(service, SERVICE_LOGON)) {
                    checkIfNeedToPing();
                }

                /*
                 * Add arguments.
                 */
                w.push("args");
                w.appValue(args);
                w.pop();

                /*
                 * Work out the expected number of outputs and check
                 * preconditions if enabled.
                 */
                int minOut, maxOut;
                List<String> protocols;
                // Without an output object, the request asks for exactly zero outputs and offers
                // no output protocols.
                if (output == null) {
                    minOut = 0;
                    maxOut = 0;
                    protocols = null;
                } else {
                    minOut = output.min();
                    maxOut = output.max();
                    protocols = _client.supportedOutputProtocols();
                }
                // The precondition check is made only when enabled globally. It sees the args
                // wrapped in an "args" element.
                if (checkPreconditions()) {
                    int nbInputs = inputs == null ? 0 : inputs.size();
                    checkExecutePreconditions(service, w.document(), nbInputs,
                            minOut, maxOut);
                }

                /* Set up operation handle. */
                AbortableOperationHandler ah = ops == null ? null
                        : ops.abortHandler();
                ServiceStatusHandler sh = ops == null ? null
                        : ops.statusHandler();
                int statusWaitTime = ops == null ? 0 : ops.statusWaitTime();
                ServiceSequenceListener sl = ops == null ? null
                        : ops.sequenceListener();

                /* Make request */
                Reply reply = sendRequest(route, service, w.document(), inputs, nph,
                        minOut, maxOut, sl, ah, sh, statusWaitTime,
                        protocols);
                // If consuming outputs fails, the rest of the reply is discarded to release
                // network resources. Discard errors are dropped so the original error reaches the
                // caller.
                try {
                    consumeOutputs(service, reply.in, reply.attachments,
                            reply.result, output, minOut, maxOut);
                } catch (Throwable t) {
                    // need to release network resources etc
                    try {
                        reply.in.discard();
                    } catch (Throwable t2) {
                        // ignore
                    }
                    throw t;
                }
                return reply.result;
            } catch (ExServer se) {
                /*
                 * Repackage if necessary
                 */
                if (se.type().equalsIgnoreCase(
                        "arc.mf.server.Session$ExSessionInvalid")) {
                    throw new ExSessionInvalid();
                } else if (se.type().equalsIgnoreCase(
                        "arc.mf.authentication.Authentication$ExFailure")) {
                    throw new ExAuthenticationFailure();
                } else if (se.type().equalsIgnoreCase(
                        "arc.mf.authentication.Authentication$ExPasswordExpired")) {
                    throw new ExAuthenticationPasswordExpired();
                } else if (se.type().equalsIgnoreCase(
                        "arc.mf.authentication.Authentication$ExFailureLocked")) {
                    throw new ExAuthenticationFailureLocked();
                } else if (se.type().equalsIgnoreCase(
                        "arc.mf.authentication.Authentication$ExFailureAttemptsRemain")) {
                    // The remaining count is parsed from the server message. When none is found,
                    // the plain authentication failure is thrown.
                    int attempts = deriveAttemptsRemaining(se);
                    if (attempts > -1) {
                        throw new ExAuthenticationFailureAttemptsRemain(
                                attempts);
                    } else {
                        throw new ExAuthenticationFailure();
                    }
                } else if (se.isA(
                        "arc.mf.authentication.Authentication$ExZeroFailureAttemptsRemain")) {
                    throw new ExAuthenticationFailureZeroAttemptsRemain();
                } else if (se.isA(ExNotAuthorized.EXCEPTION)) {
                    throw new ExNotAuthorized(se.message());
                } else if (se.isA(ExNotAuthorized.ACTOR_EXCEPTION)) {
                    throw new ExNotAuthorized(se.message());
                } else if (se.type().equalsIgnoreCase(ExNoLicence.SERVER_EXCEPTION)) {
                    throw new ExNoLicence(se.getMessage());
                } else if (se.type().equalsIgnoreCase(ExAborted.SERVER_EXCEPTION)) {
                    throw new ExAborted(se.getMessage());
                } else {
                    throw se;
                }
            } finally {
                XmlWriter.Pool.put(w);
            }
        }

        private int deriveAttemptsRemaining(ExServer se) {

            // The count must follow "remaining" in square brackets, with exactly one character
            // after the bracket at the end of the message. For example, "Logon failed, attempts
            // remaining [2]." gives 2. Returns -1 when the message does not match.
            Pattern p = Pattern.compile("^.*remaining \\[(\\d{1,})\\].$");
            Matcher matcher = p.matcher(se.getMessage());
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
            return -1;
        }

        private XmlDoc.Element executePreSendInputs(ServerRoute route, String service, String args,
                List<Input> inputs, Output output, RequestOptions ops)
                throws Throwable {

            // do normal process if there are no inputs
            if (ListUtil.isEmpty(inputs)) {
                return null;
            }

            /*
             * Try to pre-send the inputs. Inputs that could not be pre-sent
             * have a ticket of 0.
             */
            List<SentInput> tickets = _client.sendInputs(this, inputs);

            if (ListUtil.isEmpty(tickets)) {
                // inputs were not pre-sent.
                return null;
            }

            // add the service to execute and inputs tickets in a XmlDoc
            XmlStringWriter w = XmlWriter.Pool.get();
            try {
                // The real service and its args become the args of service.execute.
                w.push("service", new String[] { "name", service });
                if (args != null) {
                    w.appValue(args);
                }
                w.pop();

                List<Input> nonTicketInputs = null;
                // Add the inputs tickets from pre-send.
                int i = 0;
                // The counter pairs each ticket with the input at the same position, so the ticket
                // list must match the input list in order and length.
                for (SentInput si : tickets) {
                    /*
                     * Inputs with a ticket of 0 were not pre-sent and go with
                     * the request itself.
                     */
                    if (si.ticket() == 0) {
                        if (nonTicketInputs == null) {
                            nonTicketInputs = new ArrayList<Input>(inputs.size());
                        }
                        nonTicketInputs.add(inputs.get(i));
                    }
                    // An input-ticket element is written for every input, ticket 0 included. The
                    // csum attribute value is null when no checksum is known.
                    w.add("input-ticket",
                            new String[] { "csum",
                                    si.haveCheckSum() ? si.checkSum().toString()
                                            : null },
                            si.ticket());

                    i++;
                }

                // Send request to server to execute the service.execute
                // attaching the pre-sent inputs tickets
                XmlDoc.Element re = executeNoPreSend(route, SERVICE_EXECUTE, w.document(), nonTicketInputs,
                        null, output, ops);
                // service.execute nests the wrapped service's reply. Its reply/response element is
                // returned as the result of the original service.
                return re.element("reply/response");
            } finally {
                XmlWriter.Pool.put(w);
            }
        }

        private void checkIfNeedToPing() throws Throwable {

            // A ping is sent when the idle time reaches the session timeout minus one minute. For
            // example, a 900000 ms timeout pings after 840000 ms idle. A 30000 ms timeout goes
            // negative and is raised to 1000 ms. A timeout of -1 means the session timeout is
            // unknown.
            int to = this.timeout();
            // no known timeout, so no need to ping
            if (to == -1) {
                return;
            }
            int timeout = to - (1000 * 60); // 1 minute
            // if the session timeout is less than 1 min, ping after 1 second.
            if (timeout < 0) {
                timeout = 1000;
            }
            long now = SystemClock.currentTimeMillis();
            // The first request on the connection only records the time.
            if (_lastSendTime == -1) {
                _lastSendTime = now;
            } else {
                if (now - _lastSendTime >= timeout) {
                    // The send time is updated before the ping executes. The ping's own pass
                    // through this method then sees less than the threshold elapsed and does not
                    // ping again.
                    _lastSendTime = now;
                    execute(SERVICE_PING, null, null, null);
                } else {
                    // Every request restarts the idle clock, even when no ping is sent.
                    _lastSendTime = now;
                }
            }
        }

        /**
         * Send ping request to server.
         * 
         * @param size
         *            Number of bytes of null data to send, if greater than 0.
         * @return XML response if executed successfully.
         * 
         * @throws Throwable
         *             Thrown by execute if it fails with an error.
         */
        public XmlDoc.Element ping(long size) throws Throwable {

            Input in = null;
            // A positive size sends that many null bytes of type "data" as input. Zero or less
            // sends no input.
            if(size>0) {
                in = new Input("data",new NullInputStream(size),null);
            }
            return execute(ServerClient.SERVICE_PING, null, in, null);
        }

        /**
         * Gets the size of the send buffer used at the network layer.
         * 
         * @return Size of the network buffer for sending data.
         * @throws Throwable
         */
        public abstract int sendBufferSize() throws Throwable;

        /**
         * @see sendBufferSize
         */
        public abstract int setSendBufferSize(int bufferSize)
                throws Throwable;

        /**
         * Gets the size of the read buffer used at the network layer. Note that
         * this might not have anything to do with how big the receive packets
         * are. This is really to do with the protocol.
         * 
         * @return Size of the network buffer for receiving data.
         * @throws Throwable
         */
        public abstract int recvBufferSize() throws Throwable;

        /**
         * @see recvBufferSize
         */
        public abstract int setRecvBufferSize(int bufferSize)
                throws Throwable;

        /**
         * A string uniquely identifying the destination of the connection.
         * 
         * @return The destination identifier, or null.
         */
        protected String destinationID() {

            return null;
        }

        protected void setContext(Object ctx) {

            // by default do nothing
        }

        /**
         * Called after connect() has completed successfully and there is a
         * valid session.
         * 
         * @param cxn
         *            The connection.
         * @param reconnect
         *            Whether this is a reconnection or not.
         * 
         * @throws Throwable
         */
        protected void postConnect(Connection cxn, boolean reconnect)
                throws Throwable {

            // by default do nothing
        }

        /**
         * Refresh cached client data.
         * 
         * @throws Throwable
         */
        public void refreshCachedData() throws Throwable {

            refreshCachedData(this);
        }

        /**
         * Refresh cached client data using the supplied connection (e.g.
         * pooled).
         * 
         * @param cxn
         * @throws Throwable
         */
        public void refreshCachedData(Connection cxn) throws Throwable {

            // by default do nothing
        }

        /**
         * Send the message to the Server.
         * 
         * @param r
         *            The message.
         * @param pm
         *            The progress monitor (can be null).
         * @throws Throwable
         *             An IO error.
         */
        protected abstract void send(OutMessage r, ProgressMonitor pm)
                throws Throwable;

        /**
         * Receives streams from service.
         * 
         * @throws ExReceiveTimeout
         *             . A receive timeout
         */
        protected abstract InMessage receive(int maxReadTimeout)
                throws Throwable;

        protected void handle(NetworkProtocolHandler nph) throws Throwable {

            throw new Exception(
                    "Connection does not handle overlaid network protocols");
        }

        protected boolean active() {

            return true;
        }

        /**
         * Called during a switch shutdown/reconnect.
         * 
         * @param releaseResources
         *            Release any native resources such as threads.
         * @param discard
         *            Discard the native socket/connection (if any).
         * 
         * @throws Throwable
         *             Error.
         */
        protected void shutdown(boolean releaseResources, boolean discard)
                throws Throwable {

            // by default do nothing
        }

        protected void checkExecutePreconditions(String service, String args,
                int nbInputs, int minOut, int maxOut) throws Throwable {

            // By default do nothing
        }

        protected void release() {

            // by default do nothing
        }

        protected static class Reply {

            public InMessage in;
            public XmlDoc.Element result;
            public Collection<XmlDoc.Element> attachments;

            public Reply() {
            }
        }

        /**
         * Create connection to Mediaflux Server.
         * 
         * @param client
         *            The server client to connect to.
         */
        public Connection(ServerClient client) {

            _client = client;
            _session = null;
            _progress = null;
            _rc = 0;
        }

        /**
         * Associate specified domain/user/password with a new session, or
         * switch to the given session. The parameters are sent to the service
         * for verification.
         * 
         * NOTE: this connection is synchronized, i.e. until it can make an
         * uninterrupted round trip to the service and collect its response (or
         * error), no other user of this connection will be able to make a
         * request to the server. Other connections are not affected, i.e. they
         * can be used, just not by this one - until its request/response has
         * completed.
         * 
         * @return New session ID.
         * 
         * @throws Throwable
         *             Server error or socket error.
         */
        private synchronized String doConnect(String session,
                AuthenticationDetails authenticationDetails) throws Throwable {

            boolean reconnect;
            // A null session means a fresh logon with credentials, so authenticationDetails must
            // not be null in that case. A supplied session is adopted without contacting the
            // server.
            if (session == null) {
                reconnect = false;

                // attempt to recycle an old session
                String skey = null;
                // With session pooling, the cache key is "domain:user", followed by ":" and the
                // destination id when there is one. For example, "dom:usr:dest". A cached session
                // id is offered to logon as "sid".
                if (usingSessionPooling()) {
                    skey = authenticationDetails.domain() + ":"
                            + authenticationDetails.userName();
                    String id = destinationID();
                    if (id != null) {
                        skey += ":" + id;
                    }
                    session = getSessionFromCache(skey);
                }

                XmlStringWriter w = XmlWriter.Pool.get();
                try {
                    // The global application signature, if set, is written before the credentials.
                    if (applicationSignature() != null) {
                        applicationSignature().add(w);
                    }
                    if (authenticationDetails.application() != null) {
                        w.add("app", authenticationDetails.application());
                    }
                    w.add("host", _client.host());
                    // A token logon sends only the token. Otherwise domain, user and password are
                    // sent.
                    if (authenticationDetails.token() == null) {
                        w.add("domain", authenticationDetails.domain());
                        w.add("user", authenticationDetails.userName());
                        w.add("password", authenticationDetails.userPassword());
                    } else {
                        w.add("token", authenticationDetails.token());
                    }
                    if (session != null) {
                        w.add("sid", session);
                    }

                    // Logon goes through execute. It is allowed without a session because
                    // system.logon is in NO_SESSION_SERVICES, and executeNoPreSend does not ping
                    // before it.
                    XmlDoc.Element r = execute(SERVICE_LOGON, w.document(),
                            null, null);
                    // Session, sid, timeout and credentials change together under _creds. userId()
                    // and duplicate() read them under the same lock and so see either the old set
                    // or the new one.
                    synchronized (_creds) {
                        try {
                            _session = r.value("session");
                            _sid = r.longValue("session/@id");
                            // The reply's session/@timeout is multiplied by 1000 to get
                            // milliseconds, so 900 becomes 900000. Without the attribute, 600 s
                            // is used. Any failure to read these values is reported as a protocol
                            // error.
                            _timeout = r.intValue("session/@timeout", 600)
                                    * 1000;
                            _authenticationDetails = authenticationDetails;
                        } catch (Throwable t) {
                            throw new Exception(
                                    "Protocol error: The server is not sending the right type of reply XML: Error: "
                                            + t.getMessage());
                        }
                    }
                    // execution time will be less than lastSend
                    _lastSendTime = SystemClock.currentTimeMillis();

                    // The session is cached only when pooling was on when the key was built.
                    if (skey != null) {
                        putSessionIntoCache(skey, _session);
                    }
                } finally {
                    XmlWriter.Pool.put(w);
                }
            } else {
                reconnect = true;
                // A reconnect keeps the previous _sid and _timeout. reconnect() passes null
                // details, so userId() returns null afterwards.
                synchronized (_creds) {
                    _session = session;
                    _authenticationDetails = authenticationDetails;
                }
            }
            // postConnect runs for both a logon and a reconnect, outside the _creds lock.
            postConnect(this, reconnect);
            return _session;
        }

        private String tokenType() {

            if (_sctx != null) {
                return _sctx.tokenType();
            } else {
                return null;
            }
        }

        private String token() {

            if (_sctx != null) {
                return _sctx.token();
            } else {
                return null;
            }
        }

        private String tokenApp() {

            if (_sctx != null) {
                return _sctx.application();
            } else {
                return null;
            }
        }

        private XmlStringWriter xmlw() {

            if (_xmlw == null) {
                _xmlw = new XmlStringWriter();
            }
            return _xmlw;
        }

        private void discardWriter() {

            if (_xmlw != null) {
                _xmlw.discard();
                _xmlw = null;
            }
        }

        @Override
        public void finalize() {

            discardWriter();
        }

        /**
         * Create and return the payload for a server request.
         * 
         * @param route
         *            Where to direct the request.
         * @param sgen
         * @param seq
         * @param service
         * @param args
         * @param inputs
         * @param minOut
         * @param maxOut
         * @param protocols
         * @return The request XML.
         * @throws Throwable
         */
        protected String createMessagePayload(ServerRoute route, int sgen, long seq,
                String service,
                String args, List<Input> inputs, int minOut, int maxOut,
                List<String> protocols) throws Throwable {

            // The writer belongs to this connection and is reused for every request, so it is
            // cleared first. Callers reach this through executeNoPreSend, which holds the
            // connection's monitor.
            XmlStringWriter w = xmlw();
            w.clear();

            if (XmlDoc.supportXmlVersion11()) {
                w.insertXmlHeader("1.1");
            }

            w.push("request");

            // One output-protocol element is written for each protocol the client can receive
            // outputs through.
            if (protocols != null) {
                for (String p : protocols) {
                    w.add("output-protocol", p);
                }
            }

            String tokenType = tokenType();
            String token = token();
            String tokenApp = tokenApp();

            // Execute mode 1 is handled like a request without a route.
            if (route != null && route.executeMode() != 1) {
                if (route.target() == null) {
                    /*
                     * execute mode distributed (first or all)
                     */
                    String emode = route.executeMode() == 2 ?
                            "distributed-first":"distributed-all";
                    w.push("service", new String[] { "emode", emode,
                            "name", service, "session",
                            _session, "token-type", tokenType, "token", token,
                            "app", tokenApp, "seq", String.valueOf(seq),
                            "data-out-min", String.valueOf(minOut),
                            "data-out-max", String.valueOf(maxOut) });
                } else {
                    w.push("service", new String[] { "target",
                            route.target(), "name", service, "session",
                            _session, "token-type", tokenType, "token", token,
                            "app", tokenApp, "seq", String.valueOf(seq),
                            "data-out-min", String.valueOf(minOut),
                            "data-out-max", String.valueOf(maxOut) });
                }
            } else {
                w.push("service", new String[] { "name", service, "session",
                        _session, "token-type", tokenType, "token", token,
                        "app", tokenApp, "sgen", String.valueOf(sgen),
                        "seq", String.valueOf(seq), "data-out-min",
                        String.valueOf(minOut), "data-out-max",
                        String.valueOf(maxOut) });
            }

            w.setValue(args, false);

            if (inputs != null) {
                for (int i = 0; i < inputs.size(); i++) {
                    Input in = inputs.get(i);

                    // A non-generated input must still hold its stream. A closed input fails here,
                    // before anything is sent.
                    if (!(in instanceof GeneratedInput)) {
                        if (in.stream() == null) {
                            throw new Exception(
                                    "Input closed before send/resend to server - try again.");
                        }
                    }
                    // Attachment descriptors are written in the same order as sendRequest adds the
                    // data packets. For a GeneratedInput the size is its declared length.
                    w.push("attachment");
                    w.add("size", in.length());
                    if (in.checkSum() != null) {
                        w.add("csum", in.checkSum());
                    }
                    if (in.source() != null) {
                        w.add("source", in.source());
                    }
                    w.pop();
                }
            }

            // Closes service, then request.
            w.pop();
            w.pop();

            String msg = w.document();
            // Listeners receive the exact payload text that is sent.
            if (_listeners != null) {
                for (Listener l : _listeners) {
                    l.send(msg);
                }
            }
            return msg;
        }

        private static class InputPacketGenerator implements PacketGenerator {

            private GeneratedInput _in;

            public InputPacketGenerator(GeneratedInput in) throws Throwable {

                _in = in;
            }

            @Override
            public void generate(OutputStream os, StreamCopy.AbortCheck ac)
                    throws Throwable {

                // The generator writes through a wrapper, so closing its stream does not close the
                // network stream.
                _in.copyTo(new NonCloseOutputStream(os), ac);
            }

            @Override
            public Long checkSum() {

                return null;
            }

        }

        /**
         * Send Mediaflux generic data transfer format for
         * LongInputStream/LongOutputStream to server. Receive reply XML and
         * corresponding LongInputStream/LongOutputStream.
         * 
         * @return An element containing the reply from the server. Should
         *         contain child as a minimum.
         * 
         * @throws Throwable
         *             If an error occurs, including if the server failed to
         *             process the request.
         */
        private Reply sendRequest(ServerRoute route, String service, String args, List<Input> inputs,
                NetworkProtocolHandler nph, int minOut, int maxOut,
                ServiceSequenceListener sl, AbortableOperationHandler ah,
                ServiceStatusHandler sh, int statusWait,
                List<String> protocols) throws Throwable {

            // generate a sequence key and an operation handle, if any
            int sgen = sequenceGenerator();
            long seq = nextSequenceId();

            // set up operation handle
            RequestHandle rh;
            if (ah == null) {
                rh = null;
            } else {
                // The handle is registered with the abort handler before anything is sent. An
                // abort raised inside started() stops the request here, with nothing on the wire.
                rh = new RequestHandle(this, seq);
                ah.started(rh);
                if (rh.aborted()) {
                    throw new ServerClient.ExAborted();
                }
            }

            // prepare a status monitor if a status handler is specified
            ServiceStatusMonitor sm;
            if (sh == null) {
                sm = null;
            } else {
                // A status monitor exists only when a status handler is given. It is started just
                // before each send and stopped in the outer finally, whatever the outcome.
                sm = new ServiceStatusMonitor(this, sgen, seq, statusWait, sh);
            }

            // populate and encode the header
            Throwable lastError = null;
            int nbAttempts = 0;
            int nbSent = 0;
            Reply reply = null;
            try {
                // The payload text is built once and sent unchanged on a retry. Only the packet
                // list is rebuilt for each attempt, so every attempt carries the same sgen and
                // seq.
                String msg = createMessagePayload(route, sgen, seq, service, args, inputs,
                        minOut, maxOut, protocols);

                // Retry loop (on ExRetry, if the inputs can be resent)
                try {
                    // send message and stream data,and get, return result
                    int sending = 2;
                    // At most two attempts are made. Each ExRetry that allows a resend lowers the
                    // counter by one, and a received reply sets it to zero. Any other error leaves
                    // the loop by throwing.
                    while (sending > 0) {
                        nbAttempts++;
                        try {
                            // Send request.
                            OutMessage r = new OutMessage();
                            // The XML payload packet is compressed when compression is on. Input
                            // data packets are always added uncompressed.
                            int cmode = compressionEnabled() ? Packet.MODE_COMPRESS
                                    : Packet.MODE_UNCOMPRESSED;
                            r.add(new Packet(Packet.TYPE_MIME, MIME_XML,
                                    new StringInputStream(msg, "UTF-8"), cmode));
                            if (inputs != null) {
                                for (int i = 0; i < inputs.size(); i++) {
                                    Input in = inputs.get(i);
                                    // Generated inputs have no stream. Their bytes are produced by
                                    // the generator at send time, and the packet announces the
                                    // length the input declared.
                                    if (in instanceof ServerClient.GeneratedInput) {
                                        r.add(new GeneratedPacket(
                                                Packet.TYPE_MIME, in.type(),
                                                in.length(),
                                                new InputPacketGenerator(
                                                        (GeneratedInput) in)));
                                    } else {
                                        r.add(new Packet(Packet.TYPE_MIME,
                                                in.type(), in.stream(),
                                                Packet.MODE_UNCOMPRESSED));
                                    }
                                }
                            }
                            r.disableDiscard();

                            /*
                             * If sending fails, the response might still
                             * contain a more informative error.
                             */
                            Throwable sendError = null;
                            // A send failure other than ExRetry or an abort is held back rather
                            // than thrown. The server may still have sent a reply whose error
                            // explains the failure better.
                            try {
                                if (sm != null) {
                                    sm.start();
                                }
                                if (sl != null) {
                                    sl.generatedSequenceKey(sgen, seq);
                                }
                                // make sure any listener can get hold of the
                                // sequence before we try to send the request
                                AbortableOperationHandler previousHandler = null;
                                // The caller's abort handler is installed as the thread's handler
                                // only while send runs. The previous handler is restored in
                                // finally, even when send throws.
                                if (ah != null) {
                                    previousHandler = ThreadAbortContext.setHandler(ah);
                                }
                                try {
                                    send(r, _progress);
                                    // nbSent counts only sends that returned normally.
                                    // checkHaveReply compares it with nbAttempts to choose the
                                    // wording of the failure.
                                    nbSent++;
                                } finally {
                                    if (ah != null) {
                                        ThreadAbortContext.setHandler(previousHandler);
                                    }
                                }
                            } catch (ExRetry t) {
                                throw t;
                            } catch (AbortedException t) {
                                // After an abort during send, the position in the connection's
                                // stream is unknown. The connection is therefore closed before the
                                // abort is rethrown.
                                close();
                                throw t;
                            } catch (Throwable t) {
                                // there's no point rethrowing the error just
                                // yet
                                // because it might be swapped for a more
                                // informative error when
                                // reading the response
                                sendError = t;
                            }

                            /*
                             * Receive the protocol response if we have a
                             * handler - errors not expected in overlaid
                             * protocol handling (handlers should be designed to
                             * avoid them by validating data coming in deeper
                             * within the protocol)
                             */
                            if (nph != null) {
                                // The overlaid protocol handler runs after the request is sent and
                                // before the main reply is read. Its errors go straight to the
                                // caller.
                                try {
                                    handle(nph);
                                } catch (Throwable t) {
                                    // rethrow
                                    throw t;
                                }
                            }

                            // read the main PDU - error here is handled
                            try {
                                reply = new Reply();
                                boolean receiving = true;
                                // Each receive timeout probes the server over a duplicate
                                // connection. Waiting continues while the server answers a ping,
                                // and ends with ExIO once it does not. With a receive timeout of 0
                                // there is no expiry, so the loop waits for data.
                                while (receiving) {
                                    try {
                                        reply.in = receive(receiveTimeout());
                                        receiving = false;
                                    } catch (ExReceiveTimeout t) {
                                        // check if server is reachable, if not
                                        // then throw an error.
                                        if (cannotReachServerAfterTimeout()) {
                                            throw new ExIO(t);
                                        }
                                    }
                                }
                            } catch (ExRetry t) {
                                // If the send had already failed, the send error is reported in
                                // preference to the receive error.
                                if (sendError == null) {
                                    throw t;
                                }
                                throw sendError;
                            } catch (Throwable t) {
                                if (sendError == null) {
                                    throw t;
                                }
                                throw sendError;
                            }
                            // A reply was read but the send had failed. An error reply is thrown
                            // as the server's error; otherwise the rest of the reply is discarded
                            // and the send error is thrown.
                            if (sendError != null) {
                                processReply(service, reply, nbAttempts, nbSent, lastError);
                                reply.in.discard();
                                throw sendError;
                            }
                            // We successfully received data -- stop sending.
                            sending = 0;
                        } catch (ExRetry t) {
                            // Retry only if no input has been partly read.
                            if (inputs != null) {
                                // Before a retry every input is rewound. If any input cannot
                                // return to its full length, the ExRetry is rethrown instead of
                                // resending, so partial data is never sent as a whole input.
                                for (int i = 0; i < inputs.size(); i++) {
                                    Input in = inputs.get(i);
                                    in.reset();
                                    if (in.hasBeenRead()) {
                                        throw t;
                                    }
                                }
                            }
                            // Only the last retried error is kept. It becomes the cause of the
                            // ExIO when no reply arrives at all.
                            lastError = t;
                            sending--;
                        }
                    }
                } finally {
                    // Inputs are closed after the attempts, whatever the outcome. A non-generated
                    // Input used again for another request fails the stream check in
                    // createMessagePayload.
                    if (inputs != null) {
                        for (int i = 0; i < inputs.size(); i++) {
                            Input in = inputs.get(i);
                            in.close();
                        }
                    }
                }
                // This is also reached when both attempts ended in ExRetry and no reply was read.
                // checkHaveReply turns that case into an ExIO.
                return processReply(service, reply, nbAttempts, nbSent, lastError);
            } finally {
                // The abort handle is finished and the status monitor stopped on every path,
                // including errors thrown by processReply.
                if (ah != null) {
                    ah.finished(rh);
                }
                if (sm != null) {
                    sm.stop();
                }
            }
        }

        private XmlDoc.Element nextPacketAsXML(InMessage in) throws Throwable {

            XmlDoc rdoc = new XmlDoc();
            Packet inp = in.next();
            // No packet at all means the server sent nothing for this request, or the connection
            // was closed.
            if (inp == null) {
                throw new ExIO(
                        "Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
            }
            try {
                String mtype = inp.type();
                InputStream is;
                // Only text/xml or application/x-gzip is accepted for the reply packet. Gzip data
                // is decompressed before it is parsed as UTF-8.
                if (mtype.equalsIgnoreCase(MIME_XML)) {
                    is = inp.stream();
                } else if (mtype.equalsIgnoreCase(MIME_GZIP)) {
                    is = new GZIPInputStream(inp.stream());
                } else {
                    throw new Exception("Protocol error: expected XML reply"
                            + " packet to be first packet of type " + MIME_XML
                            + " or " + MIME_GZIP + ". Found " + mtype);
                }
                rdoc.parse(new InputStreamReader(is, "UTF-8"));
            } finally {
                // The packet is discarded even when parsing fails, so the message can advance past
                // it.
                inp.discard();
            }
            return rdoc.root();
        }

        private void checkHaveReply(String service, Reply reply,
                int nbAttempts, int nbSent, Throwable lastError)
                throws Throwable {

            // The three messages distinguish the send counts. For example, after 2 attempts with 2
            // sends, every request went out but none was answered. With 1 send, only some went
            // out. With 0 sends, the message was never delivered.
            if (reply == null || reply.in == null) {
                if (nbSent == nbAttempts) {
                    throw new ExIO("Failed to receive reply for service '"
                            + service + "' after " + nbAttempts
                            + " attempt(s) - successfully sent " + nbSent
                            + " time(s)."
                            + " The server and/or port may be incorrect, or the maximum number "
                            + "of network connections has been reached, or the server may have a "
                            + "problem - the connection may also have been closed unexpectedly.",
                            lastError);
                } else if (nbSent > 0) {
                    throw new ExIO("Failed to receive reply for service '"
                            + service + "' after " + nbAttempts
                            + " attempt(s) - successfully sent " + nbSent
                            + " time(s)."
                            + " The server may have a problem and/or the connection may"
                            + " have been closed unexpectedly.", lastError);
                } else {
                    throw new ExIO("Failed to send message for service '"
                            + service + "' after " + nbAttempts + " attempt(s)",
                            lastError);
                }
            }
        }

        private Reply processReply(String service, Reply reply, int nbAttempts,
                int nbSent, Throwable lastError) throws Throwable {

            checkHaveReply(service, reply, nbAttempts, nbSent, lastError);
            try {
                // The first packet must be the XML reply. Consuming it here leaves the data
                // packets that follow as the next packets in the message.
                XmlDoc.Element msgElement = nextPacketAsXML(reply.in);
                if (_listeners != null) {
                    for (Listener l : _listeners) {
                        l.recv(msgElement.toString());
                    }
                }
                // The root must be "response" with a "reply" child. Anything else is a protocol
                // error and the rest of the message is discarded.
                if (!msgElement.name().equalsIgnoreCase("response")) {
                    throw new Exception(
                            "Protocol error: expected 'response' node in response, found "
                                    + msgElement.qname());
                }
                XmlDoc.Element replyElement = msgElement.element("reply");
                if (replyElement == null
                        || !replyElement.name().equalsIgnoreCase("reply")) {
                    throw new Exception(
                            "Protocol error: expected 'reply' node in message response, found "
                                    + (replyElement == null ? null : replyElement.qname()));
                }
                // A reply of type "error" becomes an ExServer, including any nested causes, and is
                // thrown instead of returning a result.
                String type = replyElement.attribute("type").value();
                if (type.equals("error")) {
                    throw constructServerError(service, replyElement);
                }
                reply.result = replyElement.element("result");
                reply.attachments = replyElement.elements("attachment");
                if (reply.result == null) {
                    throw new Exception(
                            "Protocol error: reply is missing result node");
                }
                return reply;
            } catch (Throwable t) {
                // On any failure here the rest of the message is discarded, so the connection is
                // not left holding unread packets.
                reply.in.discard();
                throw t;
            }
        }

        private boolean _checkingReachable = false;

        private boolean cannotReachServerAfterTimeout() throws Throwable {

            // While a probe is running on this connection, further checks report the server as
            // reachable, so a probe never starts another.
            if (_checkingReachable) {
                return false;
            }
            try {
                _checkingReachable = true;
                // The probe uses a duplicate on the same session, so the busy connection is not
                // touched. A failure to create the duplicate propagates. Any failure of the ping
                // counts as unreachable, and the duplicate is always closed.
                Connection cxn = duplicate(true);
                try {
                    cxn.ping(0L);
                    return false;
                } catch (Throwable t) {
                    return true;
                } finally {
                    cxn.close();
                }
            } finally {
                _checkingReachable = false;
            }

        }

        /**
         * Time out period.
         * 
         */
        private int _timeout = -1;

        /**
         * When the last request was sent to the server.
         */
        private long _lastSendTime = -1;

        private static ServerClient.ExServer constructServerError(
                String service, XmlDoc.Element re) throws Throwable {

            ExServer cause = null;
            // Each nested cause element is built the same way, so the cause chain has the same
            // depth as the server reply.
            XmlDoc.Element ce = re.element("cause");
            if (ce != null) {
                cause = constructServerError(service, ce);
            }
            XmlDoc.Element se = re.element("state");
            return new ServerClient.ExServer(service, re.value("error"),
                    re.values("sclass"), re.value("message"), se,
                    re.value("stack"), cause);
        }

        /**
         * Close inputs if necessary (when having trouble before putting data on
         * the wire).
         * 
         * @param inputs
         *            The list to close
         * @throws IOException
         *             Error.
         */
        private void closeInputs(Collection inputs) throws Throwable {

            if (inputs == null) {
                return;
            }
            Iterator it = inputs.iterator();
            while (it.hasNext()) {
                Input in = (Input) it.next();
                closeInput(in);
            }
        }

        private void closeInput(Input in) {

            try {
                in.close();
            } catch (Throwable t) {
            }
        }

        private void consumeOutputs(String service, InMessage in,
                Collection<XmlDoc.Element> aes, XmlDoc.Element result,
                Output output, int minOut, int maxOut) throws Throwable {

            /*
             * How many outputs?
             */
            int nbOfPackets = 0;
            int nbOfDataPackets = 0;
            // Without attachment descriptors, every packet in the message counts as a data output.
            // With descriptors, each descriptor counts as a packet, but service-response
            // descriptors are not data outputs. For example, 3 descriptors with one
            // service-response give 3 packets and 2 data outputs.
            if (aes == null) {
                nbOfPackets = in.nbOfPackets();
                nbOfDataPackets = in.nbOfPackets();
            } else {
                nbOfPackets = aes.size();
                for (XmlDoc.Element ae : aes) {
                    String ptype = ae.stringValue("@type");
                    if (!StringUtil.equals(ptype, "service-response")) {
                        nbOfDataPackets++;
                    }
                }
            }
            // A data count equal to Integer.MAX_VALUE is replaced. It becomes 0 when there are no
            // descriptors and the descriptor count otherwise.
            if (nbOfDataPackets == Integer.MAX_VALUE) {
                if (aes == null) {
                    nbOfDataPackets = 0;
                } else {
                    nbOfDataPackets = aes.size();
                }
            }

            /*
             * Check outputs is satisfied
             */
            if (output == null) {
                // With no output object, any returned packet is a mismatch. The packets are
                // drained before throwing so the connection stays positioned after this message.
                if (nbOfPackets > 0) {
                    discardPackets(in);
                    throw new ExOutputMismatch(service, nbOfDataPackets, 0);
                } else {
                    // no output expected and none returned, nothing to do.
                    return;
                }
            }
            // The min/max check uses data outputs only. The message is drained before the mismatch
            // is thrown.
            if (nbOfDataPackets < minOut || nbOfDataPackets > maxOut) {
                discardPackets(in);
                throw new ExOutputMismatch(service, minOut, maxOut,
                        nbOfDataPackets);
            }
            // The output is told the data count even when it is 0.
            output.setNbOutputs(nbOfDataPackets);
            if (nbOfPackets <= 0) {
                return;
            }

            /*
             * Hand the packets to the output.
             */
            if (output instanceof ServerClientPacketConsumer) {
                ServerClientPacketConsumer pc = (ServerClientPacketConsumer) output;
                giveDataPacketsToConsumer(in, nbOfPackets, aes, pc);
            } else {
                consumePackets(in, nbOfPackets, aes, result, output);
            }
        }
        
        /**
         * Stands in for a packet that has not been read yet. stream() takes the next packet from
         * the message on first use and keeps returning it. doCopyTo clears it after copying, so a
         * later copy takes the following packet. Bridges must therefore be read in order.
         */
        private static class PacketBridge extends Packet {
            
            
            public PacketBridge(InMessage in, String type, long length, String ptype) throws Throwable {
                
                // Type and length come from the attachment descriptor. A length of -1 means the
                // size is not known.
                super(TYPE_MIME, type, null, length, MODE_UNCOMPRESSED);
                _in  = in;
                _ptype = ptype;
            }
            
            @Override
            public String packetType() {
                
                return _ptype;
            }
            
            @Override
            public LongInputStream stream() throws Throwable {
                
                if (_packet == null) {
                    _packet = _in.next();
                } 
                return _packet.stream();
            }
            
            @Override
            public void discard() throws Throwable {
                
                // Discarding a bridge discards the whole incoming message, not just this packet.
                super.discard();
                if (_in != null) {
                    _in.discard();
                    _in = null;
                }
            }
            
            @Override
            public void doCopyTo(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
                
                if (_packet == null) {
                    _packet = _in.next();
                } 
                _packet.copyTo(os, ac);
                _packet = null;
            }
            
            
            private InMessage _in;
            private String _ptype;
            private Packet _packet;
        }

        private void giveDataPacketsToConsumer(InMessage in,
                int nbOfPackets, Collection<XmlDoc.Element> aes,
                ServerClientPacketConsumer pc) throws Throwable {

            if (CollectionUtil.isEmpty(aes)) {
                // Without descriptors, each packet gets an untyped bridge of unknown length.
                for (int i = 0; i < nbOfPackets; i++) {
                    pc.add(new PacketBridge(in,null,-1,null));
                }
                return;
            }
            // With descriptors, every descriptor becomes a bridge carrying its id and packet type,
            // service-response entries included.
            for (XmlDoc.Element ae : aes) {
                String id = ae.stringValue("@id");
                String ptype = ae.stringValue("@type");
                String type = ae.stringValue("type");
                long size = ae.longValue("size", -1);
                Packet pp = new PacketBridge(in,type,size,ptype);
                pp.setId(id);
                pc.add(pp);
            }
        }

        private void consumePackets(InMessage in, int nbOfPackets,
                Collection<XmlDoc.Element> aes, XmlDoc.Element result,
                Output output) throws Throwable {

            // Descriptors are matched to packets by position. When the descriptors run out, the
            // remaining packets are copied without one.
            Iterator<XmlDoc.Element> it = aes == null ? null
                    : aes.iterator();
            for (int i = 0; i < nbOfPackets; i++) {
                XmlDoc.Element ae = null;
                XmlDoc.Element re = null;
                XmlDoc.Element sre = null;
                if (it != null && it.hasNext()) {
                        ae = it.next();
                        String ptype = ae.value("@type");
                        // A service-response packet is parsed as XML and its children are merged
                        // into the result. It is not handed to the output.
                        if (StringUtil.equals(ptype, "service-response")) {
                            /*
                             * This is a nested service response
                             * that has been incorporated into current
                             * service reply.
                             */
                            sre = nextPacketAsXML(in);
                        } else {
                            re = ae.element("resource");
                        }
                }
                if (sre == null) {
                    if (re == null) {
                        copyNextPacketToOutput(in, ae, result, output);
                    } else {
                        // A "resource" element means the data is fetched through the protocol
                        // named in @proto. The client's default receiveOutput raises
                        // AssertionError for every protocol.
                        _client.receiveOutput(re.value("@proto"), re, output);
                    }
                } else {
                    result.addAll(sre);
                }
            }
        }

        /**
         * Close the packet stream if there's an error...
         * 
         * @param ae
         *            The streams/attachment descriptor.
         * @param re
         *            The result XML element.
         * @param output
         *            output destination.
         * @throws Throwable
         *             The error.
         */
        private void copyNextPacketToOutput(InMessage in,
                XmlDoc.Element ae, XmlDoc.Element re, Output output)
                throws Throwable {

            Packet ip = in.next();
            try {
                LongInputStream is = ip.stream();
                // A remaining count of -1 marks an unsized stream. Its size must then come from
                // the descriptor, and a descriptor size of -1 leaves the stream unsized.
                if (is.remaining() == -1) {
                    if (ae == null) {
                        throw new Exception(
                                "Protocol error: result missing any/enough attachment descriptor nodes.");
                    }
                    long length = ae.longValue("size");
                    if (length != -1) {
                        is = new SizedInputStream(ip.stream(), length);
                        is.setType(ip.type());
                    }
                }
                boolean rollback = false;
                try {
                    if (_progress != null) {
                        // begin(2) and end(2) bracket the copy. rollback is set only after begin
                        // succeeds, so end is never called without a matching begin.
                        _progress.begin(2,
                                is.remaining());
                    }
                    rollback = true;
                    if (_progress != null) {
                        is = new ProgressMonitoredInputStream(_progress, is,
                                false);
                    }
                    // An OutputConsumer gets the result element and the stream. The stream's type
                    // defaults to the packet's type.
                    if (output instanceof OutputConsumer) {
                        OutputConsumer go = (OutputConsumer) output;
                        if (is.type() == null) {
                            is.setType(ip.type());
                        }
                        go.consume(re, is);
                    } else {
                        output.copy(is, ip.type());
                    }
                    if (_progress != null) {
                        _progress.end(2);
                    }
                } catch (AbortedException abe) {
                    if (rollback && _progress != null) {
                        _progress.end(2);
                    }
                    // Throw away the connection.
                    close();
                    throw abe;
                } catch (Throwable ex) {
                    // For other errors, what is left of this stream is read and dropped before the
                    // remaining packets are discarded.
                    discard(is);
                    if (rollback && _progress != null) {
                        _progress.end(2);
                    }
                    throw ex;
                }
            } catch (Throwable t) {
                // discard remaining packets right now
                // don't wait until we close the server client
                discardPackets(in);
                throw t;
            } finally {
                // The packet is discarded on every path, including success.
                ip.discard();
            }
        }

        public ProgressMonitor progressMonitor() {
            
            return _progress;
        }

        private String _session;

        /**
         * The SID is a sequential key allowing access to a Mediaflux session.
         * 
         */
        private long _sid;
        private List<Listener> _listeners;
        private ServerClient _client;
        private int _rc;
        /**
         * Used only as a lock guarding the session and the authentication details.
         */
        private Object _creds = new Object();
        private AuthenticationDetails _authenticationDetails;
        private XmlStringWriter _xmlw;
        private boolean _compressXML;
        private ProgressMonitor _progress;
        /**
         * Taken from the static default when the connection is created. A later
         * ServerClient.setReceiveTimeout does not change existing connections.
         */
        private int _recvTimeout = ServerClient.receiveTimeout();
        private SecureContext _sctx;
    }

    private static void discard(LongInputStream is) {

        // Reads only while available() reports data. Errors end the drain silently.
        byte[] buf = new byte[1024];
        try {
            while (is.available() > 0) {
                is.read(buf);
            }
        } catch (Throwable t) {
        }
    }

    private static void discardPackets(InMessage in) throws Throwable {

        // Drains the message, so the connection is positioned after it.
        while (in.hasNext()) {
            Packet ip = in.next();
            ip.discard();
        }
    }

    /**
     * Xml generated exception thrown by server.
     * 
     * 
     */
    public static class ExServer extends Exception implements RemoteException {

        /*
         * Construct from server xml response. Might or might not contain a
         * stack trace.
         */
        public ExServer(String svc, String type, Collection<String> stypes,
                String message, XmlDoc.Element state, String stack,
                ServerClient.ExServer cause) {

            // The message has the form "executing svc: [type]: message", and each part is left out
            // when its value is null.
            super(createMessage(svc, type, message));
            _svc = svc;
            _type = type;
            _stypes = stypes;
            _stack = stack;
            _msg = message;
            _state = state;
            _cause = cause;
        }

        public String service() {

            return _svc;
        }

        /**
         * Type of (leaf) server exception.
         * 
         */
        @Override
        public String type() {

            return _type;
        }

        /**
         * Class chain as produced by the reflection interface. This gives the
         * superclasses and interfaces of the object in question.
         * 
         */
        @Override
        public Collection<String> superTypes() {

            return _stypes;
        }

        /**
         * Server stack - may not be present.
         * 
         */
        @Override
        public String stack() {

            return _stack;
        }

        /**
         * Exception message from server.
         * 
         */
        @Override
        public String message() {

            return _msg;
        }

        /**
         * User state supplied with exception, or null if none.
         * 
         */
        @Override
        public XmlDoc.Element state() {

            return _state;
        }

        public boolean isA(String type) {

            // The match ignores case and checks the leaf type first, then each listed supertype.
            if (_type.equalsIgnoreCase(type)) {
                return true;
            }
            if (_stypes != null) {
                Iterator<String> it = _stypes.iterator();
                while (it.hasNext()) {
                    String s = it.next();
                    if (s.equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public ExServer cause() {

            return _cause;
        }

        private static String createMessage(String svc, String type,
                String message) {

            String msg = "executing " + svc;
            if (type != null) {
                msg += ": [" + type + "]";
            }
            if (message != null) {
                msg += ": " + message;
            }
            return msg;
        }

        private String _svc;
        private String _type;
        private Collection<String> _stypes;
        private String _stack;
        private String _msg;
        private XmlDoc.Element _state;
        private ExServer _cause;

        public boolean isOrCausedBy(String ex) {

            if (isA(ex)) {
                return true;
            }
            // The check recurses down the whole cause chain.
            if (_cause != null && _cause.isOrCausedBy(ex)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Number of input does not match that required by service.
     * 
     */
    public static class ExInputMismatch extends Exception {

        public ExInputMismatch(String service, int min, int max, int found) {

            super("Service " + service + " expects " + range(min, max)
                    + " input(s). " + String.valueOf(found)
                    + " input(s) supplied.");
        }

        private static String range(int min, int max) {

            // For example, 1 and 3 give "1 to 3", while 2 and 2 give "2".
            if (min == max) {
                return String.valueOf(min);
            } else {
                return String.valueOf(min) + " to " + String.valueOf(max);
            }
        }
    }

    /**
     * There is no such service registered.
     * 
     */
    public static class ExServiceNotFound extends Exception {

        public ExServiceNotFound(String service) {

            super("There is no service '" + service + "'");
        }
    }

    /**
     * Number of outputs does not match that expected by service.
     * 
     */
    public static class ExOutputMismatch extends Exception {

        /**
         * Used when the request expected no output, so expected is always 0 in that call.
         */
        public ExOutputMismatch(String service, int found, int expected) {

            super("Service " + service + " returned " + String.valueOf(found)
                    + " output(s) when expected " + String.valueOf(expected));
        }

        public ExOutputMismatch(String service, int min, int max, int found) {

            super("Service " + service + " expects " + range(min, max)
                    + " output(s). " + String.valueOf(found)
                    + " output(s) supplied.");
        }

        private static String range(int min, int max) {

            if (min == max) {
                return String.valueOf(min);
            } else {
                return String.valueOf(min) + " to " + String.valueOf(max);
            }
        }
    }

    /**
     * Unregistered output.
     * 
     */
    public static class ExUnregisteredType extends Exception {

        public ExUnregisteredType(String type) {

            super("The data type '" + type + "' has not be registered");
        }
    }

    public static class ExUntypedInputPacket extends Exception {

        public ExUntypedInputPacket() {

            super("Input packets must have the type set.");
        }
    }

    /**
     * The session is invalid or has timed out.
     * 
     */
    public static class ExSessionInvalid extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.server.Session$ExSessionInvalid";

        public ExSessionInvalid() {

            super("Session is invalid or timed out.");
        }
    }

    /**
     * Bad credentials in login.
     * 
     */
    public static class ExAuthenticationFailure extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailure";

        public ExAuthenticationFailure() {

            super("Authentication failure - invalid credentials.");
        }
    }
    
    /**
     * This login failure is for when the account is locked.
     * 
     */
    public static class ExAuthenticationFailureLocked extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailureLocked";

        public ExAuthenticationFailureLocked() {

            super("Authentication failure - account locked.");
        }
    }
    
    /**
     * This login failure is for when the password has expired.
     * 
     */
    public static class ExAuthenticationPasswordExpired extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExPasswordExpired";

        public ExAuthenticationPasswordExpired() {

            super("Authentication failure - password expired.");
        }
    }
    
    /**
     * This login failure is for when further logon attempts remain.
     * 
     */
    public static class ExAuthenticationFailureAttemptsRemain extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExFailureAttemptsRemain";
        private int _attempts = 0;

        public ExAuthenticationFailureAttemptsRemain(int attempts) {

            super("Authentication failure - " + attempts + " attempts remaining.");
            this._attempts = attempts;
            
        }
        
        public int attemptsRemaining() {
            return this._attempts;
        }
    }
    
    /**
     * This login failure is for when no logon attempts remain and the account
     * has been locked.
     * 
     */
    public static class ExAuthenticationFailureZeroAttemptsRemain extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.authentication.Authentication$ExZeroFailureAttemptsRemain";
        
        public ExAuthenticationFailureZeroAttemptsRemain() {

            super("Authentication failure - account has been locked.");
        }
    }

    /**
     * Generated when an actor does not have the necessary roles/permissions to
     * execute a service.
     * 
     */
    public static class ExNotAuthorized extends Exception {

        public static final String ACTOR_EXCEPTION = "arc.mf.server.Actor$ExNotAuthorized";

        public static final String EXCEPTION = "arc.exception.ExNotAuthorized";

        public ExNotAuthorized(String msg) {

            super(msg);
        }
    }

    public static class ExNoLicence extends Exception {

        public static final String SERVER_EXCEPTION = "arc.mf.licence.Licence$ExNoLicence";

        public ExNoLicence() {

            super("There are no licences available for this application.");
        }

        public ExNoLicence(String m) {

            super(m);
        }
    }

    public static class ExNotConnected extends Exception {

        public ExNotConnected() {

            super("Attempt to perform an operation on a connection that is not yet connected.");
        }
    }

    /**
     * Listener for messages sent to and received from the server.
     */
    public interface Listener {

        void send(String msg);

        void recv(String msg);
    }

    /**
     * By default this is null, meaning no signature is sent with a connection
     * request.
     */
    public static void setApplicationSignature(ApplicationSignature s) {

        _sig = s;
    }

    public static ApplicationSignature applicationSignature() {

        return _sig;
    }

    /**
     * Automatically determine the MIME type of file inputs?
     * 
     * @return Whether file inputs are automatically typed.
     */
    public static boolean autoTypeFiles() {

        return _autoTypeFiles;
    }

    /**
     * Should the MIME type of file inputs be automatically determined.
     * 
     * @param autoType
     *            Whether file inputs should be automatically typed.
     */
    public static void setAutoTypeFiles(boolean autoType) {

        _autoTypeFiles = autoType;
    }

    /**
     * Create a client for the given server.
     * 
     * @param host
     *            The host and port of the server
     * 
     * @param pooled
     *            Are connections pooled?
     */
    public ServerClient(String host, boolean pooled) {

        _host = host;
        // A pooled client creates its pool without a security context.
        if (pooled) {
            _pool = new ServerConnectionPool(this, null);
        } else {
            _pool = null;
        }
    }

    public static synchronized int sequenceGenerator() {

        // The default is 0. This value is sent as sgen in requests without a route.
        return _sequenceGenerator;
    }

    public static synchronized void setSequenceGenerator(int gen) {

        ServerClient._sequenceGenerator = gen;
    }

    /**
     * Return the next sequence ID for an application (or server?) unique
     * identifier of an outstanding request.
     */
    private static synchronized long nextSequenceId() {

        // The first id is 1. The counter is static and synchronized, so ids are unique across all
        // clients and connections in the JVM.
        return ServerClient._sequenceId++;
    }

    /**
     * The host name of the server to connect to.
     * 
     */
    public String host() {

        return _host;
    }

    /**
     * Is session pooling on?
     */
    public static synchronized boolean usingSessionPooling() {

        // Pooling is on by default, because the cache map is created at class load.
        if (_sids == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Switch session pooling on or off
     * 
     * @param enabled
     *            Is session pooling enabled for this application?
     */
    public static synchronized void setSessionPooling(boolean enabled) {

        if (enabled) {
            if (_sids == null) {
                _sids = new HashMap<String, String>(1);
            }
        } else {
            // Turning pooling off drops every cached session.
            _sids = null;
        }
    }

    private static synchronized String getSessionFromCache(String skey) {

        if (_sids == null) {
            return null;
        }
        return _sids.get(skey);
    }

    private static synchronized void putSessionIntoCache(String skey,
            String session) {

        // Sessions are not stored while pooling is off.
        if (_sids == null) {
            return;
        }
        _sids.put(skey, session);
    }

    /**
     * Switch connection pooling on or off
     * 
     * @param enabled
     *            Is connection pooling enabled for this application?
     */
    public void setConnectionPooling(boolean enabled) {

        setConnectionPooling(enabled, null);
    }

    /**
     * Switch connection pooling on or off
     * 
     * @param enabled
     *            Is connection pooling enabled for this application?
     */
    public synchronized void setConnectionPooling(boolean enabled,
            SecureContext ctx) {

        // Enabling pooling on an existing pool only replaces its security context. Disabling shuts
        // the pool down and ignores shutdown errors.
        if (enabled) {
            if (_pool == null) {
                _pool = new ServerConnectionPool(this, ctx);
            } else {
                _pool.setSecurityContext(ctx);
            }
        } else {
            if (_pool != null) {
                try {
                    _pool.shutdown();
                } catch (Throwable t) {
                    // do nothing
                }
            }
            _pool = null;
        }
    }

    public boolean usingConnectionPooling() {

        if (_pool == null) {
            return false;
        } else {
            return true;
        }
    }

    public static synchronized void setProtocolHandler(String protocol,
            ProtocolHandler handler) {

        // Handlers are global and looked up by the exact protocol text.
        _protoHandlers.put(protocol, handler);
    }

    public static synchronized ProtocolHandler protocolHandler(String protocol) {

        return (ProtocolHandler) _protoHandlers.get(protocol);
    }

    public interface ProtocolHandler {

        public Input createInput(String url, Object appData)
                throws Throwable;

        public Output createOutput(String url, Object appData)
                throws Throwable;
    }

    /**
     * Create an exclusive connection to the server.
     * 
     * @return The connection.
     * @throws Throwable
     */
    public Connection open() throws Throwable {

        Connection c;
        // With a pool, the connection comes from the pool. Otherwise a new connection is created.
        if (_pool == null) {
            c = createConnection();
        } else {
            c = _pool.createConnection();
        }
        return c;
    }

    /**
     * Create an input from a URL.
     * 
     * @param path
     *            The URL
     * @return The corresponding input.
     * @throws Throwable
     */
    public static Input createInputFromURL(String path)
            throws Throwable {

        return createInputFromURL(path, null);
    }

    /**
     * Create an input from a URL.
     * 
     * @param url
     *            The URL.
     * @param appData
     *            Application data for the protocol handler.
     * @return The corresponding input.
     * @throws Throwable
     */
    public static Input createInputFromURL(String url, Object appData)
            throws Throwable {

        // The text before the first ':' is the protocol. "null" is matched ignoring case and gives
        // an input of null bytes. A registered handler comes next, and any other text is opened as
        // a URL.
        int idx = url.indexOf(":");
        if (idx != -1) {
            String proto = url.substring(0, idx);
            if (proto.equalsIgnoreCase("null")) {
                return createNullInput(url, appData);
            }
            ProtocolHandler ph = protocolHandler(proto);
            if (ph != null) {
                return ph.createInput(url, appData);
            }
        }
        return new UrlInput(url);
    }

    private static NullInput createNullInput(String url, Object appData)
            throws Throwable {

        // The size is taken after the last ':'. For example, "null:100B" gives "100B", which is
        // parsed by DataSize.
        int idx = url.lastIndexOf(':');
        if (idx == -1) {
            throw new Exception(
                    "Expected size (in bytes) for null input. E.g. for 100 bytes, null:100B");
        }
        String size = url.substring(idx + 1);
        return new NullInput(DataSize.stringToBytes(size));
    }

    /**
     * Create an input from a URL.
     * 
     * @param url
     *            The URL.
     * @return The corresponding input.
     * @throws Throwable
     */
    public static Input createInputFromURL(URL url) throws Throwable {

        return createInputFromURL(url, null);
    }

    /**
     * Create an input from a URL.
     * 
     * @param url
     *            The URL.
     * @param appData
     *            Application data for the protocol handler.
     * @return The corresponding input.
     * @throws Throwable
     */
    public static Input createInputFromURL(URL url, Object appData)
            throws Throwable {

        String proto = url.getProtocol();
        if (proto != null) {
            ProtocolHandler ph = protocolHandler(proto);
            if (ph != null) {
                return ph.createInput(url.toString(), appData);
            }
        }
        return new UrlInput(url);
    }

    /**
     * Create an output from a path. Assumes it's a file path if there is no
     * protocol indicator.
     * 
     * @param url
     * @return The corresponding output.
     * @throws Throwable
     */
    public static Output createOutputFromURL(String url) throws Throwable {

        return createOutputFromURL(url, null);
    }

    /**
     * @see createOutputFromURL
     */
    public static Output createOutputFromURL(String url, Object appData)
            throws Throwable {

        int idx = url.indexOf(':');
        if (idx != -1) {
            String proto = url.substring(0, idx);
            /*
             * Use a protocol handler and return.
             */
            ProtocolHandler ph = protocolHandler(proto);
            if (ph != null) {
                return ph.createOutput(url, appData);
            }
            /*
             * If no protocol assume it's a file
             */
            if (proto == null) {
                return new FileOutput(new File(url));
            }
            /*
             * Is it a "file" protocol i.e. "file:...."?
             */
            if (proto.equals(PROTO_FILE)) {
                // Dropping "file:" leaves the path. If the rest holds another ':', a leading '/'
                // is removed, so "file:/C:/out" gives "C:/out". Otherwise the rest is used as is,
                // so "file:/tmp/out" gives "/tmp/out".
                String path = url.substring(5);
                idx = path.indexOf(':');
                if (idx == -1) {
                    /* file:<filename> */
                    return new FileOutput(new File(path));
                }
                /*
                 * file:/<absolute filename>
                 */
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                return new FileOutput(new File(path));
            }
            /*
             * Check for null output
             */
            if (proto.equals("null")) {
                return new NullOutput();
            }
            /*
             * Give up.
             */
            throw new Exception("Cannot create output from protocol: " + proto);
        }
        /*
         * Assume it's a file if not otherwise specified.
         */
        ProtocolHandler ph = protocolHandler(PROTO_FILE);
        if (ph != null) {
            return ph.createOutput(url, appData);
        } else {
            return new FileOutput(new File(url));
        }
    }

    public static Output createDecompressOutputFromURL(String url)
            throws Throwable {

        return createDecompressOutputFromURL(url, true, false);
    }

    public static Output createDecompressOutputFromURL(String url,
            boolean overwrite, boolean readOnly) throws Throwable {

        int idx = url.indexOf(':');
        if (idx == -1) {
            /*
             * Assume it's a file if not otherwise specified.
             */
            return new DecompressFileOutput(new File(url), overwrite, readOnly);
        }
        String proto = url.substring(0, idx);
        /*
         * Is it a "file" protocol i.e. "file:...."?
         */
        if (proto.equals(PROTO_FILE)) {
            // Parsed the same way as file: URLs for plain outputs. Any other protocol is rejected.
            String path = url.substring(5);
            idx = path.indexOf(':');
            if (idx == -1) {
                /* file:<filename> */
                return new DecompressFileOutput(new File(path), overwrite,
                        readOnly);
            }
            /*
             * file:/<absolute filename>
             */
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            return new DecompressFileOutput(new File(path), overwrite, readOnly);
        }
        /*
         * Give up.
         */
        throw new Exception(
                "Cannot create decompress output from protocol. Expected file protocol, found: "
                        + proto);
    }

    public static boolean checkPreconditions() {

        return _checkPreconditions;
    }

    /**
     * Invoke precondition verification code?
     * 
     * @param check
     *            Should precondition code be invoked?
     */
    public static void setCheckPreconditions(boolean check) {

        _checkPreconditions = check;
    }

    /**
     * Subclass override method. Create connection.
     * 
     * @throws Throwable
     * 
     */
    protected abstract Connection createConnection() throws Throwable;

    /**
     * Create a default output for service in case none was supplied.
     */
    public Output createOutput() {

        return null;
    }

    /**
     * Release any resources held by this client.
     */
    public void discard() {

        if (_pool != null) {
            try {
                _pool.shutdown();
            } catch (Throwable t) {
                // do nothing;
            }
        }

    }

    protected List<String> supportedOutputProtocols() {

        return null;
    }

    /**
     * An input which was sent to the server before execution of the service,
     * identified by a ticket that is passed with the service request.
     * 
     */
    protected static class SentInput {

        private long _ticket;
        private Long _checkSum;

        public SentInput(long ticket, Long checkSum) {

            _ticket = ticket;
            _checkSum = checkSum;
        }

        public long ticket() {

            return _ticket;
        }

        public boolean haveCheckSum() {

            if (_checkSum == null) {
                return false;
            } else {
                return true;
            }
        }

        public Long checkSum() {

            return _checkSum;
        }

    }

    /**
     * Pre-send inputs to the server. By default nothing is pre-sent.
     * 
     * @param inputs
     *            inputs to be send to server separate to service request
     * @param cxn
     *            The connection corresponding to the session.
     * @return Returns list of tickets to access the pre-sent inputs.
     * @throws Throwable
     */
    protected List<SentInput> sendInputs(Connection cxn, List<Input> inputs)
            throws Throwable {

        /*
         * subclasses who want to override this should be aware that the cxn
         * that is passed in, might be in an execute call. So do not execute on
         * the cxn if there is a chance that it will either block the original
         * call to the server or cause the cxn to time out.
         */
        return null;
    }

    /**
     * Receives output from the server. Subclasses should override this method
     * if they implement private protocols.
     * 
     * @param protocol
     * @param pe
     * @param output
     * @throws Throwable
     */
    protected void receiveOutput(String protocol, XmlDoc.Element pe,
            Output output) throws Throwable {

        throw new AssertionError("Unknown output protocol: " + protocol);
    }

    /**
     * All receives using this connection should only wait the specified number
     * of milliseconds. Zero means wait until the data is available.
     * 
     * @return The timeout in milliseconds.
     */
    public static int receiveTimeout() {

        return _recvTimeout;
    }

    /**
     * All receives using this connection should only wait the specified number
     * of milliseconds. Zero means wait until the data is available.
     * 
     * @param timeoutInMilliSeconds
     *            The timeout in milliseconds.
     */
    public static void setReceiveTimeout(int timeoutInMilliSeconds) {

        _recvTimeout = timeoutInMilliSeconds;
    }

    public static void consumeNextOutput(XmlDoc.Element re, OutMessage om,
            Output out) throws Throwable {

        // Nothing happens when no packet is left. A consumer receives the stream, and other
        // outputs copy it using the stream's type.
        if (om.hasNext()) {
            Packet op = om.next();
            if (out instanceof ServerClient.OutputConsumer) {
                OutputConsumer oc = (OutputConsumer) out;
                oc.consume(re, op.stream());
            } else {
                out.copy(op.stream(), op.stream().type());
            }
        }
    }

    public static boolean isServerExceptionCausedBy(Throwable se, String ex) {

        // Returns false for anything that is not an ExServer.
        if (se instanceof ExServer) {
            ExServer sse = (ExServer) se;
            if (sse.isOrCausedBy(ex)) {
                return true;
            }
        }
        return false;
    }
}
