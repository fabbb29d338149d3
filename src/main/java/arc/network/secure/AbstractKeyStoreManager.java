/*
 * Implements key store operations on top of a KeyStore and Password that subclasses supply. Reads
 * and writes delegate to keyStore() and wrap KeyStoreException in ExKeyStoreProblem. Key and trust
 * managers are built lazily from the store and cached. Each mutating call clears that cache
 * through markDirty, so the next request rebuilds them from the current entries. Alias allocation
 * scans once for the largest integer alias and then hands out increasing numbers after it.
 */
package arc.network.secure;

import arc.utils.NumberUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public abstract class AbstractKeyStoreManager
implements KeyStoreManager
{
    /**
     * Next numeric alias to hand out; it stays null until the first allocation scans the store.
     */
    private Long _nextAlias;
    private X509KeyManager _keyManager;
    private X509TrustManager _trustManager;

    protected abstract KeyStore keyStore();

    protected abstract Password password();

    @Override
    public synchronized String allocateNextAlias()
    {
        if(_nextAlias == null)
        {
            // Example: if aliases 3 and 17 pass the integer check, the scan gives 17, so this call
            // returns "18" and the next returns "19". A store with no such aliases starts at "1".
            _nextAlias = findLargestAlias() + 1;
        }
        String alias = String.valueOf(_nextAlias);
        _nextAlias++;
        return alias;
    }

    private synchronized long findLargestAlias()
    {
        // Starting at zero means negative integer aliases never raise the result.
        long largestAlias = 0;
        for(Enumeration<String> aliases = aliases(); aliases.hasMoreElements(); )
        {
            String alias = aliases.nextElement();
            if(NumberUtil.isInteger(alias))
            {
                long number = Long.parseLong(alias);
                if(number > largestAlias)
                {
                    largestAlias = number;
                }
            }
        }
        return largestAlias;
    }

    @Override
    public synchronized Enumeration<String> aliases()
    {
        try
        {
            return keyStore().aliases();
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
    }

    @Override
    public boolean hasPrivateKeys()
    {
        KeyStore keyStore = keyStore();
        try
        {
            for(Enumeration<String> aliases = keyStore().aliases(); aliases.hasMoreElements(); )
            {
                String alias = aliases.nextElement();
                // Stops at the first private key entry; a store holding only certificates returns
                // false.
                if(keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
                {
                    return true;
                }
            }
            return false;
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
    }

    @Override
    public boolean hasTrustedCertificates()
    {
        KeyStore keyStore = keyStore();
        try
        {
            for(Enumeration<String> aliases = keyStore().aliases(); aliases.hasMoreElements(); )
            {
                String alias = aliases.nextElement();
                // KeyStore.getCertificate also returns the first certificate of a private key
                // entry's chain, so a store holding only private keys also returns true here.
                if(keyStore.getCertificate(alias) != null)
                {
                    return true;
                }
            }
            return false;
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
    }

    @Override
    public synchronized KeyStore.Entry findEntry(String alias)
    {
        try
        {
            KeyStore keyStore = keyStore();
            KeyStore.PasswordProtection password = null;
            // Trusted certificate entries are read with no protection, because KeyStoreSpi's
            // default getEntry rejects a protection parameter for them. Every other alias,
            // including an unknown one, uses the store password; for an alias that does not exist,
            // getEntry returns null.
            if(!keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class))
            {
                password = keyStorePassword();
            }
            return keyStore.getEntry(alias, password);
        }
        catch(Exception e)
        {
            throw new ExKeyStoreProblem(String.format("Could not retrieve key for alias %s", alias), e);
        }
    }

    @Override
    public synchronized void setPrivateKeyEntry(String alias, KeyStore.PrivateKeyEntry storedEntry)
    {
        try
        {
            // The private key is stored under the store password, which createKeyManager later
            // uses to initialise the factory and recover every key.
            keyStore().setEntry(alias, storedEntry, keyStorePassword());
            markDirty();
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem(String.format("Could not set KeyStore entry '%s'", alias), e);
        }
    }

    @Override
    public synchronized void deleteEntry(String alias)
    {
        try
        {
            keyStore().deleteEntry(alias);
            markDirty();
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem(alias, e);
        }
    }

    @Override
    public synchronized X509Certificate findCertificate(String alias)
    {
        try
        {
            // An unknown alias returns null. A certificate that is not X.509 fails the cast, and
            // the catch turns that into ExKeyStoreProblem.
            return (X509Certificate)keyStore().getCertificate(alias);
        }
        catch(Exception e)
        {
            throw new ExKeyStoreProblem(
                    String.format("Could not retrieve certificate for alias %s", alias), e);
        }
    }

    @Override
    public synchronized void setCertificateEntry(String alias, Certificate certificate)
    {
        try
        {
            keyStore().setCertificateEntry(alias, certificate);
            markDirty();
        }
        catch(KeyStoreException e)
        {
            throw new ExKeyStoreProblem(String.format("Could not set Certificate entry '%s'", alias), e);
        }
    }

    @Override
    public synchronized X509KeyManager keyManager()
    {
        // Built on first use and reused until markDirty clears it.
        if(_keyManager == null)
        {
            _keyManager = createKeyManager();
        }
        return _keyManager;
    }

    private X509KeyManager createKeyManager()
    {
        try
        {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The factory recovers every private key with this one password, so entries stored
            // under a different password would fail here.
            keyManagerFactory.init(keyStore(), password().toCharArray());
            KeyManager[] baseKeyManagers = keyManagerFactory.getKeyManagers();
            // Only the first manager the factory returns is kept, cast to its X.509 form.
            return (X509KeyManager)baseKeyManagers[0];
        }
        catch(Exception e)
        {
            // NoSuchAlgorithmException, UnrecoverableKeyException,
            // KeyStoreException
            throw new ExKeyStoreProblem("Could not create KeyManager", e);
        }
    }

    @Override
    public synchronized X509TrustManager trustManager()
    {
        if(_trustManager == null)
        {
            _trustManager = createTrustManager();
        }
        return _trustManager;
    }

    private X509TrustManager createTrustManager()
    {
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust material comes from the store's certificates alone, so no password is passed.
            trustManagerFactory.init(keyStore());
            TrustManager[] baseTrustManagers = trustManagerFactory
                    .getTrustManagers();
            return (X509TrustManager)baseTrustManagers[0];
        }
        catch(Exception e)
        {
            // NoSuchAlgorithmException, KeyStoreException
            throw new ExKeyStoreProblem("Could not create TrustManager", e);
        }
    }

    /**
     * Both managers are built from the store's contents at creation time. Clearing them makes the
     * next keyManager or trustManager call rebuild them, so added or deleted entries take effect.
     */
    protected synchronized void markDirty()
    {
        _trustManager = null;
        _keyManager = null;
    }

    /**
     * Builds a new protection object on each call from the subclass's current password.
     */
    private KeyStore.PasswordProtection keyStorePassword()
    {
        return new KeyStore.PasswordProtection(password().toCharArray());
    }
}
