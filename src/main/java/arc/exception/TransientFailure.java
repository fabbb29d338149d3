package arc.exception;

/**
 * A method fails transiently when it cannot succeed now, but might at
 * some point in the future if the cause changes. The underlying cause
 * is available from {@link #cause}.
 */
public class TransientFailure extends Throwable
{
    public TransientFailure(Throwable cause)
    {
        super("Transient failure: " + cause.getMessage());
        _cause = cause;
    }
    
    public Throwable cause() {
        return _cause;
    }
    
    private Throwable   _cause;
}
