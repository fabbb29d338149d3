package arc.network.secure;

import java.io.File;

public interface KeyStoreConfiguration
{
    /**
     * Null means the platform's default key store type.
     */
    String keystoreType();

    File getStoreFile();

    Password getStorePassword();
}
