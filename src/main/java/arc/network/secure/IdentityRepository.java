/*
 * Manages the private-key identities held in a shared key store manager. It looks them up, adds,
 * replaces and removes key entries, and exposes an X509KeyManager view for TLS. Lookups walk the
 * manager's aliases, keep only KeyStore.PrivateKeyEntry entries and turn each into a
 * SecureIdentity through createIdentity. Every write changes the in-memory entry first, then calls
 * save(), and on a RuntimeException restores the previous state before rethrowing. A static
 * default alias is shared by every instance and by the nested key manager. The default key and
 * certificate lookups try it first, and server alias selection returns it when it is set.
 */
package arc.network.secure;

import arc.utils.StringUtil;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.X509KeyManager;

public class IdentityRepository implements KeyManagerProvider
{
    /**
     * Static, so one value governs every repository and every DelegatingX509KeyManager in the
     * process; while it has no value, the default lookups fall back to the first private-key
     * entry.
     */
    public static String _defaultCertificateIdentityAlias = null;

    /**
     * Decides when a stored certificate counts as the same as an incoming one in
     * findMatchingEntry, which is how add detects duplicates.
     */
    private final EqualityChecker< X509Certificate > _certificateChecker =
            new CertificateEquality();
    private final KeyStoreManager _keyStoreManager;
    /**
     * Built once in the constructor; it fetches the store manager's current key manager on every
     * call, so callers can keep this reference after the store changes.
     */
    private X509KeyManager _keyManager;

    public IdentityRepository( KeyStoreManager keyStoreManager )
    {
        _keyStoreManager = keyStoreManager;
        _keyManager = new DelegatingX509KeyManager( _keyStoreManager );
    }

    @Override
    public X509KeyManager keyManager()
    {
        return _keyManager;
    }

    @Override
    public boolean isEmpty()
    {
        // Only private-key entries count, so a store holding nothing but trusted certificates is
        // empty here.
        return !_keyStoreManager.hasPrivateKeys();
    }

    /**
     * Tries the static default alias first. An ExKeyStoreProblem from that lookup, or an entry
     * that is not a private key, is ignored. It then returns the first private key in alias order,
     * or null when the store has none.
     */
    public Key defaultEncryptionKey()
    {
        try
        {
            if ( StringUtil.hasValue( _defaultCertificateIdentityAlias ) )
            {
                KeyStore.Entry entry =
                        _keyStoreManager.findEntry( _defaultCertificateIdentityAlias );

                if ( entry instanceof KeyStore.PrivateKeyEntry )
                {
                    return (( KeyStore.PrivateKeyEntry ) entry).getPrivateKey();
                }
            }
        }
        catch( ExKeyStoreProblem ignored ) {}

        // Unlike the default lookup above, exceptions from findEntry in this loop are not caught
        // and reach the caller.
        Enumeration< String > aliases = _keyStoreManager.aliases();
        while( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

            if ( entry instanceof KeyStore.PrivateKeyEntry )
            {
                return (( KeyStore.PrivateKeyEntry ) entry).getPrivateKey();
            }
        }

        return null;
    }

    public Key encryptionKey( String alias )
    {
        // A null or empty alias means the default key; a named alias that is missing or holds a
        // non-key entry yields null rather than an exception.
        if ( StringUtil.isEmptyOrNull( alias ) )
        {
            return defaultEncryptionKey();
        }
        else
        {
            KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

            if ( entry instanceof KeyStore.PrivateKeyEntry )
            {
                return (( KeyStore.PrivateKeyEntry ) entry).getPrivateKey();
            }
        }

        return null;
    }

    public X509Certificate defaultCertificate()
    {
        if ( StringUtil.hasValue( _defaultCertificateIdentityAlias ) )
        {
            // The alias may no longer name an identity: then the first one is taken.
            try
            {
                X509Certificate defaultCert =
                        certificate( _defaultCertificateIdentityAlias );

                if ( defaultCert != null )
                {
                    return defaultCert;
                }
            }
            catch( ExIdentityNotFound | ExIdentityInvalidType ignored ) {}
        }

        // Reached when no default is set or the default lookup threw or gave null; firstIdentity
        // returns null for a store with no private keys.
        SecureIdentity si = firstIdentity();

        if ( si == null )
        {
            return null;
        }

        return si.certificate();
    }

    /**
     * A null or empty alias delegates to defaultCertificate. A named alias goes through
     * identity(), so an unknown alias, or one holding a trusted certificate, throws
     * ExIdentityNotFound or ExIdentityInvalidType.
     */
    public X509Certificate certificate( String alias )
    {
        if ( StringUtil.isEmptyOrNull( alias ) )
        {
            return defaultCertificate();
        }

        SecureIdentity si = identity( alias );

        if ( si == null )
        {
            return null;
        }

        return si.certificate();
    }

    /**
     * Returns the identity for the first alias, in the store manager's enumeration order, whose
     * entry is a private key.
     */
    public SecureIdentity firstIdentity()
    {
        Enumeration< String > aliases = _keyStoreManager.aliases();

        // The store may be shared with trusted certificates: skip entries that are not keys.
        while ( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            if ( _keyStoreManager.findEntry( alias ) instanceof KeyStore.PrivateKeyEntry )
            {
                return identity( alias );
            }
        }

        return null;
    }

    public SecureIdentity identity( String alias )
    {
        // getKeyEntry throws for a missing alias or a non-key entry, so no identity is built from
        // anything but a private-key entry.
        return createIdentity( alias, getKeyEntry( alias ) );
    }

    /**
     * Matches on the first certificate of the chain only: null when nothing in the store matches,
     * ExIdentityMultipleFound when more than one alias does.
     */
    public SecureIdentity findMatching( Key key, X509Certificate[] certificates )
    {
        String alias = findMatchingEntry( key, certificates );

        if ( alias == null )
        {
            return null;
        }

        // If the matched alias does not hold a private-key entry, getKeyEntry throws
        // ExIdentityInvalidType.
        KeyStore.PrivateKeyEntry keyEntry = getKeyEntry( alias );

        return createIdentity( alias, keyEntry );
    }

    public Collection< SecureIdentity > identities()
    {
        // The TreeSet orders the result by SecureIdentity's natural ordering, and identities that
        // compare as equal collapse into one.
        Set< SecureIdentity > ids = new TreeSet<>();

        Enumeration< String > aliases = _keyStoreManager.aliases();
        while ( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

            if ( entry instanceof KeyStore.PrivateKeyEntry )
            {
                ids.add(
                        createIdentity(
                                alias, ( KeyStore.PrivateKeyEntry ) entry ) );
            }
        }

        return ids;
    }

    /**
     * Runs optional validation, then the duplicate check on the leaf certificate, and only then
     * allocates an alias and writes. That order means nothing is stored when validation or the
     * duplicate check fails.
     */
    public SecureIdentity add(
            Key key, X509Certificate[] certificates, boolean checkValidity )
    {
        if ( checkValidity )
        {
            CertificateUtil.validateCertificate( certificates );
        }

        String alias = findMatchingEntry( key, certificates );
        if ( alias != null )
        {
            throw new ExIdentityAlreadyExists( alias );
        }

        alias = _keyStoreManager.allocateNextAlias();

        KeyStore.PrivateKeyEntry keyEntry = createKeyEntry( key, certificates );

        _keyStoreManager.setPrivateKeyEntry( alias, keyEntry );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            // Removing the unsaved entry keeps the in-memory store equal to what was last
            // persisted; only RuntimeExceptions trigger this rollback.
            _keyStoreManager.deleteEntry( alias );

            throw ex;
        }

        return createIdentity( alias, keyEntry );
    }

    /**
     * Overwrites the entry at an existing alias, which must already hold a private key; the
     * previous entry is kept so a failed save can restore it.
     */
    public SecureIdentity replace(
            String alias, Key key,
            X509Certificate[] certificates, boolean checkValidity )
    {
        if ( checkValidity )
        {
            CertificateUtil.validateCertificate( certificates );
        }

        KeyStore.PrivateKeyEntry storedEntry = getKeyEntry( alias );
        if ( storedEntry == null )
        {
            throw new ExIdentityNotFound( alias );
        }

        KeyStore.PrivateKeyEntry keyEntry = createKeyEntry( key, certificates );
        _keyStoreManager.setPrivateKeyEntry( alias, keyEntry );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            // Puts the old key and chain back so the alias does not point at an entry that was
            // never saved.
            _keyStoreManager.setPrivateKeyEntry( alias, storedEntry );

            throw ex;
        }

        return createIdentity( alias, keyEntry );
    }

    public SecureIdentity replaceMatching(
            Key key, X509Certificate[] certificates, boolean checkValidity )
    {
        SecureIdentity identity = findMatching( key, certificates );

        if ( identity == null )
        {
            // The leaf certificate names the missing identity in the exception; an empty array has
            // already failed inside findMatching with an index error.
            throw new ExIdentityNotFound( certificates[ 0 ] );
        }

        // Reusing the matched alias keeps the identity's id; validation, if requested, runs inside
        // replace after the match.
        return replace(
                identity.id(), key, certificates,
                checkValidity );
    }

    /**
     * The alias must hold a private-key entry, or getKeyEntry throws before anything is deleted.
     * The fetched entry lets the delete be undone if save fails.
     */
    public void remove( String alias )
    {
        KeyStore.PrivateKeyEntry storedEntry = getKeyEntry( alias );

        _keyStoreManager.deleteEntry( alias );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            _keyStoreManager.setPrivateKeyEntry( alias, storedEntry );

            throw ex;
        }
    }

    /**
     * The stored chain is converted to X509 form, and the identity's context string is derived
     * from that whole chain by CertificateUtil.
     */
    private SecureIdentity createIdentity(
            String alias, KeyStore.PrivateKeyEntry keyEntry )
    {
        Key key = keyEntry.getPrivateKey();

        X509Certificate[] certificates =
                CertificateUtil.asX509CertificateChain( keyEntry.getCertificateChain() );

        String context = CertificateUtil.contextFor( certificates );

        return new DefaultSecureIdentity( alias, context, key, certificates );
    }

    /**
     * The key must be a PrivateKey or the cast throws ClassCastException. KeyStore.PrivateKeyEntry
     * also rejects a null or empty chain, and a chain whose first certificate uses a different key
     * algorithm from the private key.
     */
    private KeyStore.PrivateKeyEntry createKeyEntry(
            Key key, X509Certificate[] certificates )
    {
        return new KeyStore.PrivateKeyEntry(
                ( PrivateKey ) key, certificates );
    }

    private KeyStore.PrivateKeyEntry getKeyEntry( String alias )
    {
        KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

        if ( entry == null )
        {
            throw new ExIdentityNotFound( alias );
        }

        if ( !( entry instanceof KeyStore.PrivateKeyEntry ) )
        {
            throw new ExIdentityInvalidType( alias, entry );
        }

        return ( KeyStore.PrivateKeyEntry ) entry;
    }

    /**
     * Collects every alias whose stored certificate equals certificates[0] under the equality
     * checker. Zero matches give null and one gives that alias. Two or more throw: two aliases
     * holding the same certificate make add, findMatching and replaceMatching all fail with
     * ExIdentityMultipleFound.
     */
    private String findMatchingEntry(
            Key key, X509Certificate[] certificates )
    {
        X509Certificate certificate = certificates[ 0 ];

        List< String > matchingAliases = new ArrayList<>();

        Enumeration< String> aliases = _keyStoreManager.aliases();

        while( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            X509Certificate storedCertificate = _keyStoreManager.findCertificate( alias );

            if ( storedCertificate != null &&
                 _certificateChecker.equals( storedCertificate, certificate ) )
            {
                matchingAliases.add( alias );
            }
        }

        if ( matchingAliases.isEmpty() )
        {
            return null;
        }
        else if ( matchingAliases.size() > 1 )
        {
            throw new ExIdentityMultipleFound( matchingAliases );
        }

        return matchingAliases.get( 0 );
    }

    /**
     * Forwards each call to the store manager's keyManager(), fetched anew every time, so entries
     * saved or reloaded later are seen without rebuilding this object.
     */
    private static class DelegatingX509KeyManager
            implements X509KeyManager
    {
        private final KeyStoreManager _keyStoreManager;

        public DelegatingX509KeyManager( KeyStoreManager keyStoreManager )
        {
            _keyStoreManager = keyStoreManager;
        }

        @Override
        public String[] getClientAliases( String keyType, Principal[] principals )
        {
            return _keyStoreManager.keyManager().getClientAliases( keyType, principals );
        }

        @Override
        public String chooseClientAlias(
                String[] keyType, Principal[] principals, Socket socket )
        {
            return _keyStoreManager.keyManager().chooseClientAlias(
                    keyType, principals, socket );
        }

        @Override
        public String[] getServerAliases( String keyType, Principal[] principals )
        {
            return _keyStoreManager.keyManager().getServerAliases( keyType, principals );
        }

        @Override
        public String chooseServerAlias(
                String keyType, Principal[] principals, Socket socket )
        {
            // A set default alias wins for every server handshake, whatever key type or issuers
            // the peer asks for; only without one does the underlying manager choose.
            if ( StringUtil.hasValue( _defaultCertificateIdentityAlias ) )
            {
                return _defaultCertificateIdentityAlias;
            }

            return _keyStoreManager.keyManager().chooseServerAlias(
                    keyType, principals, socket );
        }

        @Override
        public X509Certificate[] getCertificateChain( String alias )
        {
            return _keyStoreManager.keyManager().getCertificateChain( alias );
        }

        @Override
        public PrivateKey getPrivateKey( String alias )
        {
            return _keyStoreManager.keyManager().getPrivateKey( alias );
        }
    }

    /**
     * Linear scan over the aliases of every entry type, trusted certificates included, compared
     * with StringUtil.equals.
     */
    public boolean hasAlias( String alias )
    {
        Enumeration< String > aliases = _keyStoreManager.aliases();

        while( aliases.hasMoreElements() )
        {
            if ( StringUtil.equals( aliases.nextElement(), alias ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes the default for every instance at once, including the alias returned for server
     * handshakes; passing null clears it.
     */
    public static void setDefaultCertificateIdentityAlias(
            String defaultCertificateIdentityAlias )
    {
        _defaultCertificateIdentityAlias = defaultCertificateIdentityAlias;
    }
}
