package arc.network.secure;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * One key store holding identities (private key entries) and trusted certificates. Failures are
 * reported as ExKeyStoreProblem.
 */
public interface KeyStoreManager
{
    String allocateNextAlias();

    Enumeration<String> aliases();

    boolean hasPrivateKeys();

    boolean hasTrustedCertificates();

    /**
     * Null for an unknown alias.
     */
    KeyStore.Entry findEntry(String alias);

    void setPrivateKeyEntry(String alias, KeyStore.PrivateKeyEntry entry);

    void deleteEntry(String alias);

    X509Certificate findCertificate(String alias);

    void setCertificateEntry(String alias, Certificate certificate);

    X509KeyManager keyManager();

    X509TrustManager trustManager();

    /**
     * Makes the changes made through this manager last.
     */
    void save();
}
