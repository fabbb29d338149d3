package arc.network.secure;

import javax.net.ssl.X509TrustManager;

public interface TrustManagerProvider
{
    boolean isEmpty();

    /**
     * The manager that decides which peers are trusted.
     */
    X509TrustManager trustManager();
}
