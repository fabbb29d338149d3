/*
 * Describes the gzip-compressed tar format: it creates readers that always decompress and writers
 * that always compress, and it defines the compression-level parameter that createOutput falls
 * back on. Default values give a level of 1 when the caller supplies no parameters. Both access
 * flags are false, so archives of this type are read and written only in sequence.
 */
package arc.archive.tar;

import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.dtype.IntegerType;
import arc.mime.MimeType;
import arc.parameter.ParameterDefinition;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;
import java.util.zip.Deflater;

public class CompressedTarArchiveFactory implements arc.archive.ArchiveFactory {

    public static final String EXTENSIONS[] = {"tar.gz", "gtar"}; //NON-NLS
    public static final String TYPES[] = {"application/x-gtar"};  //NON-NLS
    public static final String DEFAULT_EXTENSION = EXTENSIONS[0]; //NON-NLS
    public static final String DEFAULT_TYPE = TYPES[0]; //NON-NLS

    private ParameterSetDefinition _parameterSet = new ParameterSetDefinition();

    @Override
    public String[] extensions() {
        return EXTENSIONS;
    }

    @Override
    public String[] types() {
        return TYPES;
    }

    /**
     * Creates a new CompressedTarArchiveFactory
     */
    public CompressedTarArchiveFactory() {
        // The compression level parameter ranges from Deflater.NO_COMPRESSION (0) to
        // Deflater.BEST_COMPRESSION (9).
        ParameterDefinition defn = new ParameterDefinition(
                arc.archive.ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME,
                new IntegerType(Deflater.NO_COMPRESSION, Deflater.BEST_COMPRESSION, Deflater.BEST_COMPRESSION + 1),
                "Compression level. 0 is for no compression and 9 is the maximum",
                false);
        // This is the only parameter in the set, and createOutput validates caller-supplied
        // parameter sets against it.
        _parameterSet.add(defn);
    }

    @Override
    public ArchiveInput createInput(LongInputStream in, MimeType mtype, int access) throws Throwable {
        // mtype and access are ignored, so a non-seekable input is never cached to a file here and
        // reset only works if in itself can seek.
        return new ArchiveTarInput(in, true);
    }

    @Override
    public ArchiveOutput createOutput(OutputStream out, MimeType mtype, int level, String comment, ParameterSet pset)
            throws Throwable {
        if (pset == null) {
            // With no parameter set the defaults apply, so level 0 from the caller becomes level 1
            // below.
            pset = new ParameterSet(defaultParameterValues());
        } else {
            ParameterSetDefinition.validate(_parameterSet, pset);
        }
        // If a level was not specified, try to get one from the parameter set
        if (level == 0) {
            int compressionLevel = pset.intValue(arc.archive.ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, -1);
            // The -1 fallback applies when the parameter is absent; level then stays 0, which
            // still writes gzip (stored, without compression).
            if (compressionLevel > -1) {
                level = compressionLevel;
            }
        }
        return new ArchiveTarOutput(out, level, true);
    }

    @Override
    public boolean randomReadAccess() {
        // A gzip stream can only be read from start to end, so positioned access is never offered.
        return false;
    }

    @Override
    public boolean randomWriteAccess() {
        return false;
    }

    @Override
    public ParameterSetDefinition parameters() {
        return _parameterSet;
    }

    @Override
    public String description() {
        return "Compressed TAR archive format"; //NON-NLS
    }

    @Override
    public String name() {
        return "compressed-tar"; //NON-NLS
    }

    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        Vector<ParameterValue> values = new Vector<ParameterValue>();
        values.add(
                new ParameterValue(
                        arc.archive.ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, "1")); //NON-NLS
        return values;
    }
}
