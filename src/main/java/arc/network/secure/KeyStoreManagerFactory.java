/*
 * Picks a KeyStoreManager for a configuration. A missing store type becomes the JVM's default
 * KeyStore type, and KeychainStore gets an external manager that reads no file or password. Every
 * other type gets a file-backed manager.
 */
package arc.network.secure;

import java.io.File;
import java.security.KeyStore;

public class KeyStoreManagerFactory
{
    public KeyStoreManagerFactory() {}

    public KeyStoreManager createManager( KeyStoreConfiguration configuration )
    {
        String type = configuration.keystoreType();

        if ( type == null )
        {
            type = KeyStore.getDefaultType();
        }

        KeyStoreManager manager;
        if ( isExternal( type ) )
        {
            manager = new ExternalKeyStoreManager( type );
        }
        else
        {
            File storeFile = configuration.getStoreFile();
            Password password = configuration.getStorePassword();

            manager = new FileBackedKeyStoreManager(
                    type, storeFile, password );
        }

        return manager;
    }

    /**
     * Exact, case-sensitive match on the type name.
     */
    private boolean isExternal( String type )
    {
        return "KeychainStore".equals( type );
    }
}
