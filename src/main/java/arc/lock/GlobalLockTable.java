/*
 * Exposes one process-wide LockTable named "global" through static lookups by key.
 */
package arc.lock;

import java.util.Collection;

public class GlobalLockTable
{
    
    public static NamedLock find(Object key)
    {
        return _lt.find(key);
    }
    
    public static NamedLock lock(Object key) throws Throwable
    {
        NamedLock   nl = find(key);
        // If nl.lock() throws, nl is handed to the table's release before the throwable is
        // rethrown unchanged.
        try {
            return nl.lock();
        } catch (Throwable t) {
            _lt.release(nl);
            throw t;
        }
    }
    
    public static Collection<NamedLock> locks()
    {
        return _lt.locks();
    }
    
    private static LockTable        _lt = new LockTable("global");
    
   
}
