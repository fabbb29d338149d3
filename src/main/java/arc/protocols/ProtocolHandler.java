package arc.protocols;

import arc.streams.LongInputStream;
import arc.utils.CredentialedURL;

/**
 * Serves the URLs of one protocol for URLUtil: reading, writing, deleting and testing the objects
 * they reference.
 */
public interface ProtocolHandler {

    /**
     * The availability of a referenced object. URLUtil maps the codes: 1 and 11 online, 2
     * offline, 8 missing, 9 reachable, 10 unreachable, anything else unknown.
     */
    public static interface ContentStatus {

        public int status();
    }

    /**
     * The URL with any credentials it carries taken out.
     */
    public CredentialedURL credentialedURL(String url) throws Throwable;

    public long length(CredentialedURL url) throws Throwable;

    public String type(CredentialedURL url) throws Throwable;

    public boolean exists(CredentialedURL url) throws Throwable;

    public LongInputStream openInputStream(CredentialedURL url) throws Throwable;

    public boolean supportOutput();

    public boolean supportDelete();

    public ContentStatus contentStatus(CredentialedURL url) throws Throwable;

    public Long lastModificationTime(CredentialedURL url) throws Throwable;

    public boolean delete(CredentialedURL url) throws Throwable;

    /**
     * Copies the stream to the object and returns the URL it was written to.
     */
    public String copyTo(LongInputStream is, CredentialedURL url) throws Throwable;

    public String mapInternalToPublicURL(CredentialedURL publicURL, String internalURL) throws Throwable;
}
