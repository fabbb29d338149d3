package arc.encrypt;

import arc.s_.c;

import java.io.PrintStream;

/**
 * Obfuscation of char arrays that hold sensitive data such as passwords.
 */
public class CharArrayObfuscator {

    /**
     * Obfuscates the given array and returns the result.
     * <P>
     * After the array returned by this call is used, it should be passed to
     * {@link #deobfuscate} to deobfuscate it.
     */
    public static char[] obfuscate(char[] val) {
        return c.a(val);
    }

    /**
     * Deobfuscates the given array and returns the result, which holds the
     * data in plaintext.
     */
    public static char[] deobfuscate(char[] val) {
        return c.b(val);
    }

    /**
     * A highly unsecure utility to dump the cleartext password to a stream.
     */
    public static void display(char[]val, PrintStream out) {
        c.a(val, out);
    }

}
