/*
 * Builds TLS SSLContexts from optional key and trust providers, passing each provider's manager
 * into SSLContext.init. A null provider passes null, so that side falls back to the installed
 * security providers' default factories.
 */
package arc.network.secure;

import arc.exception.ThrowableUtil;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory
{
    private final KeyManagerProvider _keyManagerProvider;
    private final TrustManagerProvider _trustManagerProvider;

    public SslContextFactory(
            KeyManagerProvider keyManagerProvider,
            TrustManagerProvider trustManagerProvider )
    {
        _keyManagerProvider = keyManagerProvider;
        _trustManagerProvider = trustManagerProvider;
    }

    /**
     * False both when no provider was given and when the provider's store holds nothing.
     */
    public boolean hasKeys()
    {
        if ( _keyManagerProvider == null )
        {
            return false;
        }

        return !_keyManagerProvider.isEmpty();
    }

    public boolean hasTrust()
    {
        if ( _trustManagerProvider == null )
        {
            return false;
        }

        return !_trustManagerProvider.isEmpty();
    }

    public SSLContext createContext()
    {
        KeyManager[] keyManagers = _keyManagerProvider == null ? null :
                new KeyManager[] { _keyManagerProvider.keyManager() };

        TrustManager[] trustManagers = _trustManagerProvider == null ? null :
                new TrustManager[] { _trustManagerProvider.trustManager() };

        try
        {
            // Checked exceptions from getInstance and init are rethrown unchecked, and a null
            // SecureRandom makes init use the default source.
            SSLContext context = SSLContext.getInstance( "TLS" );

            context.init(
                    keyManagers, trustManagers,
                    null );

            return context;
        }
        catch( Exception ex )
        {
            throw ThrowableUtil.rethrowAsUnchecked( ex );
        }
    }

    /**
     * Builds a client-only context with no key managers; trust decisions come from a
     * PermissiveTrustManagerProvider created with a null argument.
     */
    public static SSLContext createPermissiveClientContext()
    {
        TrustManagerProvider trustManagerProvider = new PermissiveTrustManagerProvider( null );

        SslContextFactory sslContextFactory = new SslContextFactory(
                null, trustManagerProvider );

        return sslContextFactory.createContext();
    }
}
