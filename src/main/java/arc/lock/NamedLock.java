package arc.lock;

import arc.utils.ThreadUtil;

import java.util.Collections;
import java.util.List;

/**
    The <code>NamedLock</code> class implements locks which pertain to a
    specific object (a lock object - usually a string, or integer).
    Two NamedLock objects are equal if they have equal keys.  NamedLock
    is typically used in conjunction with LockTable.

    @see ThreadSafeLock
    @see LockRequest
    @see LockTable
 */
public class NamedLock {

    // --- STATICS ---------------------------------------------------------|

    /**
        Shared (read) lock type.
     */
    public static final int SHARED = 1;

    /**
        Exclusive (write) lock type.
     */
    public static final int EXCLUSIVE = 2;

    //------------------------------------------------------------------------

    /**
        Thrown when a timeout occurs and it is unknown if the cause is
        truly a deadlock.
     */
    public static class ExTimeout extends Exception { 
        public ExTimeout(Object key, String lockType) {
            super(ThreadUtil.identity(Thread.currentThread()) +
                ": lock timeout on [lock object type=" + key.getClass().getName() + "] " + key +
                " when attempting to obtain " + lockType + " lock.");
        }
        public ExTimeout(String msg) { super(msg); }
    }

    //------------------------------------------------------------------------

    /**
        Thrown if it is believed that a deadlock occurred.
     */
    public static class ExDeadlock extends ExTimeout {
        public ExDeadlock(Object key, String lockType, String context,
                                LockRequest[] lrs) {
            // ExDeadlock extends ExTimeout, so a handler for ExTimeout also receives suspected
            // deadlocks. When lrs is given, the message lists the owner and tracked requests.
            super(message(key, lockType, context, lrs));

        }

        //--------------------------------------------------------------------

        private static String message(Object key, String lockType, String context,
                                        LockRequest[] lrs) {
            String msg = ThreadUtil.identity(Thread.currentThread()) + 
                ": possible deadlock - lock timeout on";
            // A null key is reported as unspecified rather than failing on getClass().
            if (key==null) {
                msg += " unspecified key ";
            } else {
                msg += " [lock object type=" + key.getClass().getName() + "] " + key;
            }
            msg += " when attempting to obtain " + lockType + " lock.";
            if (context!=null) { msg += " Context: " + context; }
            msg += requests(lrs);
            return msg;
        }

        //--------------------------------------------------------------------

        private static String requests(LockRequest[] lrs) {
            // With no request list, the message ends after the lock description.
            if (lrs==null) { return ""; }
            return "\n" + LockRequest.dumpAsString(lrs);
        }
    }

    //------------------------------------------------------------------------

    /**
        Return the key for this lock.
     */
    public Object key() {
        return _key;
    }

    //------------------------------------------------------------------------

    public boolean equals(Object o) {
        NamedLock ol = (NamedLock)o;
        // Equality and hashing use only the key, so NamedLock objects with equal keys are
        // interchangeable in hashed lookups.
        return _key.equals(ol.key());
    }

    //------------------------------------------------------------------------

    public int hashCode() {
        return _key.hashCode();
    }

    //------------------------------------------------------------------------

    /**
        Return the lock type.
     */
    public int type() {
        return _lock.type();
    }

    //------------------------------------------------------------------------

    /**
        Return the current holder of the lock or null if none.
     */
    public Thread locker() {
        // Only an exclusive hold, or a grant still in progress, leaves an owning request. A shared
        // grant clears it again, so while only readers hold the lock this returns null.
        LockRequest lr = _lock.locker();
        if (lr!=null) { return lr.thread(); }
        return null;
    }

    //------------------------------------------------------------------------

    /**
        Boolean indicating if the lock is currently held or not.
     */
    public boolean isLocked() {
        // False while only shared holders exist; see locker().
        return _lock.isLocked();
    }

    //------------------------------------------------------------------------

    /**
        Read count.
     */
    public int rcount() {
        return _lock.rcount();
    }

    //------------------------------------------------------------------------

    /**
        Acquires the exclusive lock.
     */
    public NamedLock lock() throws ExTimeout
    {
        // Uses no hard timeout and the default deadlock timeout. A timeout here releases this lock
        // from the lock table, as in lock(int, long, long).
        return lock(EXCLUSIVE);
    }

    //------------------------------------------------------------------------

    /**
        Acquires the lock (no hard timeout, default deadlock timeout).
     */
    public NamedLock lock(int type) throws ExTimeout   {
        // -1 disables the hard timeout, so the deadlock timeout governs the wait.
        return lock(type, -1L, ThreadSafeLock.DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    /**
        Acquires a lock with a timeout on how long it takes to wait for access.
        Note: if the timeout threshold is reached, a NamedLock.ExTimeout is
        thrown indicating that a timeout occurred, but it does NOT mean
        that it is absolutely certain that it was a deadlock.
     */
    public NamedLock lock(int type, long timeout) throws ExTimeout  {
        return lock(type, timeout, ThreadSafeLock.DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    /**
        Acquires a lock with two different timeouts:

        (1) a hard timeout which is the maximum number of milliseconds
        to wait for access; set this to -1 to disable.

        (2) a deadlock timeout which is the number of milliseconds to wait
        without any progress on the lock before assuming it is a deadlock.

        If the lock cannot be obtained, it is released from the lock table.
     */
    public NamedLock lock(int type, long timeout, long deadlockTimeout)
                            throws ExTimeout
    {
        try {
            _lock.lock(type, _key, timeout, deadlockTimeout);
            return this;
        } catch (ExTimeout to) {
            // A failed acquire gives up this lock's place in the lock table. Any error from that
            // release is dropped, so the caller sees the original timeout or deadlock exception.
            try { _lt.release(this); } catch (Throwable t) {}
            throw to;
        }
    }

    //------------------------------------------------------------------------

    /**
        Promotes a lock to a higher lock level (e.g. shared lock becomes
        an exclusive lock).
     */
    public void promote(int type, long timeout) throws Throwable {
        _lock.promote(type, _key, timeout, ThreadSafeLock.DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    /**
        Promotes a lock to a higher lock level (e.g. shared lock becomes
        an exclusive lock) with a deadlock timeout.
     */
    public void promote(int type, long timeout, long deadlockTimeout)
                                            throws Throwable {
        _lock.promote(type, _key, timeout, deadlockTimeout);
    }

    //------------------------------------------------------------------------

    /**
        Releases an acquired lock and releases it from the lock table.
     */
    public void unlock() throws Throwable   {
        // The underlying lock is unlocked before the table release. If unlocking throws because
        // this thread holds no request, the table entry is kept.
        _lock.unlock(_key);
        _lt.release(this);
    }

    //------------------------------------------------------------------------

    /**
        Helper method which releases a list of locks in reverse order.
        Note: the list itself is reversed in place.
     */
    public static void unlockAll(List<NamedLock> locks) throws Throwable
    {
        if (locks==null) { return; }
        // Releases in reverse list order, so locks taken in list order are freed last-taken first.
        // The caller's list is left reversed. If one unlock throws, the locks after it in the
        // reversed list stay held.
        Collections.reverse(locks);
        for (NamedLock nl : locks) { nl.unlock(); }
    }

    //------------------------------------------------------------------------

    /**
        For debug / tracing.
     */
    public void dump(StringBuffer sb) {
        sb.append("    Lock: ");
        sb.append(_key.toString());
        // _rc here is the reference count kept through incRc and decRc, not the hold count of the
        // underlying lock.
        sb.append(" [rc="); sb.append(_rc); sb.append("]:\n");
        _lock.dump(sb);
    }

    //------------------------------------------------------------------------

    private LockTable _lt;
    private Object _key;
    private int _rc;

    /**
        The thread safe lock associated with this named lock.
     */
    private ThreadSafeLock _lock;

    //------------------------------------------------------------------------

    public NamedLock(LockTable lt, Object key, String name) {
        _lt = lt;
        _key = key;
        _rc = 0;
        // Each NamedLock owns its own ThreadSafeLock, and name becomes the context shown in
        // deadlock reports.
        _lock = new ThreadSafeLock(name);
    }

    //------------------------------------------------------------------------

    /**
        Increments the reference count on this lock.
     */
    public synchronized int incRc() { return ++_rc; }

    //------------------------------------------------------------------------

    /**
        Decrements the reference count on this lock.
     */
    public synchronized int decRc() { return --_rc; }
}

// ---------------------------------------------------------------------------|
