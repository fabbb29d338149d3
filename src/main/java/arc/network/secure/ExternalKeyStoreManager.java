package arc.network.secure;

import java.security.KeyStore;

/**
 * A key store kept by the platform (for example "KeychainStore"), not in a file of ours. It is
 * opened without a stream and written back through the provider.
 */
public class ExternalKeyStoreManager extends AbstractKeyStoreManager
{
    private static final Password NO_PASSWORD = new UnencryptedPassword(new char[0]);

    private final String _type;
    private KeyStore _keyStore;

    public ExternalKeyStoreManager(String type)
    {
        _type = type;
    }

    @Override
    protected synchronized KeyStore keyStore()
    {
        if(_keyStore == null)
        {
            try
            {
                KeyStore keyStore = KeyStore.getInstance(_type);
                keyStore.load(null, null);
                _keyStore = keyStore;
            }
            catch(Exception e)
            {
                throw new ExKeyStoreProblem(String.format("Could not open %s KeyStore", _type), e);
            }
        }
        return _keyStore;
    }

    @Override
    protected Password password()
    {
        return NO_PASSWORD;
    }

    @Override
    public synchronized void save()
    {
        try
        {
            keyStore().store(null, password().toCharArray());
        }
        catch(Exception e)
        {
            throw new ExKeyStoreProblem(String.format("Could not save %s KeyStore", _type), e);
        }
    }
}
