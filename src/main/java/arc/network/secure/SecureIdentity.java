package arc.network.secure;

import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, kept under an alias. Ordered by alias.
 */
public interface SecureIdentity extends Comparable<SecureIdentity>
{
    String id();

    /**
     * The first certificate of the chain.
     */
    X509Certificate certificate();
}
