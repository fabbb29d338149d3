package arc.network.secure;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A password as written in a configuration file: the Base64 form of its UTF-8 bytes, so the clear
 * text is not shown in the file. This is an encoding, not a secret: anyone can decode it.
 */
public class EncryptedPassword implements Password
{
    private final char[] _encrypted;

    public EncryptedPassword(char[] encrypted)
    {
        _encrypted = encrypted.clone();
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException.
     */
    @Override
    public char[] toCharArray()
    {
        byte[] bytes = Base64.getDecoder().decode(new String(_encrypted));
        CharBuffer clear = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] password = new char[clear.remaining()];
        clear.get(password);
        return password;
    }
}
