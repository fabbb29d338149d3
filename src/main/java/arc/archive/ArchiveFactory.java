package arc.archive;

import arc.mime.MimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;

/**
 * Creates readers and writers for one archive format.
 */
public interface ArchiveFactory {

    String[] extensions();

    /**
     * @return the MIME types of the format.
     */
    String[] types();

    /**
     * @param access 2 asks for an input that can be reset.
     */
    ArchiveInput createInput(LongInputStream in, MimeType mtype, int access) throws Throwable;

    ArchiveOutput createOutput(OutputStream out, MimeType mtype, int level, String comment, ParameterSet pset)
            throws Throwable;

    boolean randomReadAccess();

    boolean randomWriteAccess();

    ParameterSetDefinition parameters();

    String description();

    String name();

    Collection<ParameterValue> defaultParameterValues();
}
