package arc.network.secure;

import javax.net.ssl.X509KeyManager;

public interface KeyManagerProvider
{
    boolean isEmpty();

    /**
     * The manager that handles cryptographic keys.<br>
     * This is an dynamic reference that will provide
     * an updated key manager when one is available.
     * @return a key manager.
     */
    X509KeyManager keyManager();
}
