/*
 * Supplies AbstractKeyStoreManager with a KeyStore of the given type, held in a file. The store is
 * loaded lazily on first access and then kept in memory. If the file exists it is read from there;
 * otherwise parent directories are created and the store starts empty. Changes reach disk only
 * when save writes the whole store back with the same password.
 */
package arc.network.secure;

import arc.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

public class FileBackedKeyStoreManager extends AbstractKeyStoreManager
{
    private final String _type;
    private final File _file;
    private final Password _password;

    /**
     * Loaded on the first keyStore call and then shared by all operations; save writes this same
     * instance.
     */
    private KeyStore _keyStore;

    public FileBackedKeyStoreManager(String type, File file, Password password)
    {
        _type = type;
        _file = file;
        _password = password;
    }

    @Override
    protected synchronized KeyStore keyStore()
    {
        if(_keyStore == null)
        {
            _keyStore = createKeyStore();
        }
        return _keyStore;
    }

    @Override
    protected Password password()
    {
        return _password;
    }

    @Override
    public void save()
    {
        try
        {
            KeyStore keyStore = keyStore();
            // Opening FileOutputStream truncates the existing file, and try-with-resources closes
            // it even if store throws.
            try(OutputStream os = openForWrite())
            {
                keyStore.store(os, password().toCharArray());
            }
        }
        catch(Exception e)
        {
            // KeyStoreException, NoSuchAlgorithmException,
            // CertificateException, IOException
            throw new ExKeyStoreProblem("Could not save KeyStore", e);
        }
    }

    private KeyStore createKeyStore()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(_type);
            if(FileUtil.exists(_file))
            {
                try(InputStream is = openForRead())
                {
                    // The file must have been written with this password, as save does.
                    keyStore.load(is, password().toCharArray());
                }
            }
            else
            {
                FileUtil.makeParentDirectories(_file);
                // A null parameter initialises an empty store. The file itself is not created
                // until save is called.
                keyStore.load(null);
            }
            return keyStore;
        }
        catch(Exception e)
        {
            // IOException, NoSuchAlgorithmException, CertificateException,
            // KeyStoreException
            throw new ExKeyStoreProblem("Could not load KeyStore", e);
        }
    }

    private InputStream openForRead()
    {
        try
        {
            return new FileInputStream(_file);
        }
        catch(FileNotFoundException e)
        {
            // Inside createKeyStore and save, this exception is caught again and becomes the cause
            // of a second ExKeyStoreProblem.
            throw new ExKeyStoreProblem(String.format(
                    "Could not open KeyStore file %s", _file), e);
        }
    }

    private OutputStream openForWrite()
    {
        try
        {
            return new FileOutputStream(_file);
        }
        catch(FileNotFoundException e)
        {
            throw new ExKeyStoreProblem(String.format(
                    "Could not open KeyStore file %s", _file), e);
        }
    }
}
