/*
 * Manages the trusted-certificate entries of a key store manager that may also hold private keys.
 * It looks them up, adds, replaces and removes them, and exposes an X509TrustManager view for TLS.
 * Collection and issuer lookups walk aliases and keep only KeyStore.TrustedCertificateEntry
 * entries, while alias and match lookups go through findCertificate. Each write changes the
 * in-memory entry, calls save(), and on a RuntimeException restores the previous state before
 * rethrowing. Bulk operations call the single-certificate ones in turn, each saving on its own.
 */
package arc.network.secure;

import arc.utils.ListUtil;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.X509TrustManager;

public class TrustRepository implements TrustManagerProvider
{
    /**
     * Defines which stored certificate counts as the same as a given one, for duplicate detection
     * and matching.
     */
    private final EqualityChecker< X509Certificate > _certificateChecker =
            new CertificateEquality();
    private final KeyStoreManager _keyStoreManager;
    private X509TrustManager _trustManager;

    public TrustRepository( KeyStoreManager keyStoreManager )
    {
        _keyStoreManager = keyStoreManager;
        // The delegate asks the store manager for its current trust manager on every check, so one
        // instance stays usable after the store changes.
        _trustManager = new DelegatingX509TrustManager( _keyStoreManager );
    }

    @Override
    public X509TrustManager trustManager()
    {
        return _trustManager;
    }

    @Override
    public boolean isEmpty()
    {
        // Counts only trusted-certificate entries, so a store holding only private keys is empty.
        return !_keyStoreManager.hasTrustedCertificates();
    }

    /**
     * Resolves through findCertificate, so the alias only has to yield a certificate, not be a
     * trusted-certificate entry; when it yields none, ExTrustNotFound is thrown.
     */
    public TrustedEntity trusted( String alias )
    {
        X509Certificate certificate = getCertificate( alias );

        return createTrusted( alias, certificate );
    }

    public TrustedEntity findMatching( X509Certificate certificate )
    {
        String alias = findMatchingEntry( certificate );

        if ( alias == null )
        {
            return null;
        }

        X509Certificate storedCertificate = getCertificate( alias );

        return createTrusted( alias, storedCertificate );
    }

    public Collection< TrustedEntity > trusted()
    {
        Enumeration< String > aliases = _keyStoreManager.aliases();
        // The TreeSet orders by TrustedEntity's natural ordering and collapses entities that
        // compare as equal.
        Set< TrustedEntity > entities = new TreeSet<>();
        while ( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

            if ( entry instanceof KeyStore.TrustedCertificateEntry )
            {
                X509Certificate certificate = ( X509Certificate )
                        (( KeyStore.TrustedCertificateEntry ) entry )
                                .getTrustedCertificate();

                entities.add( createTrusted( alias, certificate ) );
            }
        }

        return entities;
    }

    /**
     * Not atomic: each certificate is saved as it is added, so if the third of five fails, the
     * first two stay stored and the exception propagates without a result. A certificate repeated
     * in the array makes its second add throw ExTrustAlreadyExists.
     */
    public Collection< TrustedEntity > addMultiple(
            X509Certificate[] certificates, boolean checkValidity )
    {
        List< TrustedEntity > entities = new ArrayList<>();

        for( X509Certificate certificate : certificates )
        {
            entities.add( add( certificate, checkValidity ) );
        }

        return entities;
    }

    /**
     * Optional validation and the duplicate check both run before anything is written; a match
     * under any alias throws ExTrustAlreadyExists naming that alias.
     */
    public TrustedEntity add( X509Certificate certificate, boolean checkValidity )
    {
        if ( checkValidity )
        {
            CertificateUtil.validateCertificate( certificate );
        }

        String alias = findMatchingEntry( certificate );
        if ( alias != null )
        {
            throw new ExTrustAlreadyExists( alias );
        }

        alias = _keyStoreManager.allocateNextAlias();

        _keyStoreManager.setCertificateEntry( alias, certificate );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            // Drops the unsaved entry so the in-memory store matches what was last persisted.
            _keyStoreManager.deleteEntry( alias );

            throw ex;
        }

        return createTrusted( alias, certificate );
    }

    /**
     * As with addMultiple, earlier replacements stay saved if a later certificate has no match or
     * fails.
     */
    public Collection< TrustedEntity > replaceMultipleMatching(
            X509Certificate[] certificates, boolean checkValidity )
    {
        List< TrustedEntity > entities = new ArrayList<>();

        for( X509Certificate certificate : certificates )
        {
            entities.add( replaceMatching( certificate, checkValidity ) );
        }

        return entities;
    }

    public TrustedEntity replaceMatching(
            X509Certificate certificate, boolean checkValidity )
    {
        // Matching runs before validation, so an unmatched certificate fails with ExTrustNotFound
        // even when checkValidity is set.
        String alias = findMatchingEntry( certificate );

        if ( alias == null )
        {
            throw new ExTrustNotFound( certificate );
        }

        return replace( alias, certificate, checkValidity );
    }

    /**
     * The alias must already hold a trusted-certificate entry, or ExTrustNotFound or
     * ExTrustInvalidType is thrown. The old certificate is kept so it can be restored if save
     * fails.
     */
    public TrustedEntity replace(
            String alias, X509Certificate certificate,
            boolean checkValidity )
    {
        if ( checkValidity )
        {
            CertificateUtil.validateCertificate( certificate );
        }

        X509Certificate storedCertificate = getCertificateFromCertificateEntry( alias );

        _keyStoreManager.setCertificateEntry( alias, certificate );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            _keyStoreManager.setCertificateEntry( alias, storedCertificate );

            throw ex;
        }

        return createTrusted( alias, certificate );
    }

    /**
     * An alias holding a private key is refused with ExTrustInvalidType, so this cannot delete an
     * identity; on a failed save, the certificate entry is put back.
     */
    public void remove( String alias )
    {
        X509Certificate storedCertificate = getCertificateFromCertificateEntry( alias );

        _keyStoreManager.deleteEntry( alias );

        try
        {
            _keyStoreManager.save();
        }
        catch( RuntimeException ex )
        {
            _keyStoreManager.setCertificateEntry( alias, storedCertificate );

            throw ex;
        }
    }

    private TrustedEntity createTrusted(
            String alias, X509Certificate certificate )
    {
        String context = CertificateUtil.contextFor( certificate );

        return new DefaultTrustedEntity( alias, context, certificate );
    }

    /**
     * Stricter than getCertificate: the entry must exist and be a trusted-certificate entry.
     * Replace and remove need that so their rollback writes back the same kind of entry.
     */
    private X509Certificate getCertificateFromCertificateEntry( String alias )
    {
        KeyStore.Entry entry = _keyStoreManager.findEntry( alias );

        if ( entry == null )
        {
            throw new ExTrustNotFound( alias );
        }

        if ( !( entry instanceof KeyStore.TrustedCertificateEntry ) )
        {
            throw new ExTrustInvalidType( alias, entry );
        }

        KeyStore.TrustedCertificateEntry certificateEntry =
                ( KeyStore.TrustedCertificateEntry ) entry;

        return ( X509Certificate )certificateEntry.getTrustedCertificate();
    }

    private X509Certificate getCertificate( String alias )
    {
        X509Certificate certificate = _keyStoreManager.findCertificate( alias );

        if ( certificate == null )
        {
            throw new ExTrustNotFound( alias );
        }

        return certificate;
    }

    /**
     * Zero matches give null, one gives its alias, and two or more throw ExTrustMultipleFound
     * listing every matching alias.
     */
    private String findMatchingEntry(
            X509Certificate certificate )
    {
        List< String > matchingAliases = new ArrayList<>();

        Enumeration< String> aliases = _keyStoreManager.aliases();

        while( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();

            final X509Certificate storedCertificate = _keyStoreManager.findCertificate( alias );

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
            throw new ExTrustMultipleFound( matchingAliases );
        }

        return matchingAliases.get( 0 );
    }

    /**
     * Wraps the store manager's current trust manager and refuses every check while the store has
     * no trusted certificates.
     */
    private static class DelegatingX509TrustManager
            implements X509TrustManager
    {
        private final KeyStoreManager _keyStoreManager;

        public DelegatingX509TrustManager( KeyStoreManager keyStoreManager )
        {
            _keyStoreManager = keyStoreManager;
        }

        @Override
        public void checkClientTrusted(
                X509Certificate[] certificates, String authType )
            throws CertificateException
        {
            // Fails the check before the underlying manager is consulted whenever no trusted
            // certificate is stored.
            if ( !_keyStoreManager.hasTrustedCertificates() )
            {
                throw new ExEmptyTrustStore();
            }

            _keyStoreManager.trustManager()
                    .checkClientTrusted( certificates, authType );
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] certificates, String authType )
            throws CertificateException
        {
            if ( !_keyStoreManager.hasTrustedCertificates() )
            {
                throw new ExEmptyTrustStore();
            }

            _keyStoreManager.trustManager().checkServerTrusted( certificates, authType );
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // The list stays null until the first trusted entry is found. The X509TrustManager
            // contract requires a non-null array, hence the empty array when there are none.
            List< X509Certificate > issuers = null;

            Enumeration< String> aliases = _keyStoreManager.aliases();

            while( aliases.hasMoreElements() )
            {
                KeyStore.Entry entry = _keyStoreManager.findEntry( aliases.nextElement() );
                if ( entry instanceof KeyStore.TrustedCertificateEntry )
                {
                    issuers = ListUtil.addTo( issuers,
                            ( X509Certificate ) ( (KeyStore.TrustedCertificateEntry)entry )
                                    .getTrustedCertificate() );
                }
            }

            return issuers == null ? new X509Certificate[ 0 ] :
                    issuers.toArray( new X509Certificate[ issuers.size() ] );
        }
    }
}
