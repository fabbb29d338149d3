/*
 * Describes the plain tar format: it creates readers that pass the caller's access mode through,
 * and writers that never compress. It has no parameters, so defaultParameterValues returns null
 * rather than an empty collection.
 */
package arc.archive.tar;

import arc.mime.MimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;

public class TarArchiveFactory implements arc.archive.ArchiveFactory {

    public static final String EXTENSIONS[] = {"tar"}; //NON-NLS
    /**
     * Both types are accepted, but DEFAULT_TYPE is plain tar, and that is what ArchiveTarInput
     * reports for uncompressed input.
     */
    public static final String TYPES[] = {"application/x-tar", "application/x-gtar"};//NON-NLS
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

    @Override
    public arc.archive.ArchiveInput createInput(LongInputStream in, MimeType mtype, int access) throws Throwable {
        // access reaches the constructor that may cache a non-seekable input to a file, unlike the
        // compressed factory.
        return new ArchiveTarInput(in, access);
    }

    @Override
    public arc.archive.ArchiveOutput createOutput(OutputStream out, MimeType mtype, int level,
            String comment, ParameterSet pset) throws Throwable {
        // The definition holds no parameters. level is ignored: the output is plain tar, which is
        // what createInput reads.
        ParameterSetDefinition.validate(_parameterSet, pset);
        return new ArchiveTarOutput(out);
    }

    @Override
    public boolean randomReadAccess() {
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
        return "TAR Archive Format"; //NON-NLS
    }

    @Override
    public String name() {
        return "tar"; //NON-NLS
    }

    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        // Callers get null here, not an empty collection, since the definition holds no parameters
        // to default.
        return null;
    }
}
