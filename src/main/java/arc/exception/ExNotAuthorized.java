/*
 * Checked failure that carries the caller's message unchanged, with no added prefix.
 */
package arc.exception;

public class ExNotAuthorized extends Throwable
{
    public ExNotAuthorized(String msg)
    {
        super(msg);
    }

}
