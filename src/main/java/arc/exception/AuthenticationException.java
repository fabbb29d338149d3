/*
 * Checked failure whose message always begins with "Authentication failure: " before the caller's
 * text.
 */
package arc.exception;

public class AuthenticationException extends Throwable
{
    public AuthenticationException(String msg)
    {
        super("Authentication failure: " + msg);
    }
}
