package arc.lock;

import arc.clock.SystemClock;
import arc.utils.DeadlockMonitor;

import java.util.Date;

/**
    A reentrant shared / exclusive lock with timeout and deadlock
    detection.

    @see NamedLock
    @see LockRequest
    @see LockTable
 */
public class ThreadSafeLock {

    // --- STATICS ---------------------------------------------------------|

    public static final long DEADLOCK_TIMEOUT = 1000 * 60;

    /**
     * These values match NamedLock.SHARED and EXCLUSIVE, so type codes pass between the two
     * classes unchanged.
     */
    public static final int SHARED = 1;
    public static final int EXCLUSIVE = 2;

    //------------------------------------------------------------------------

    public ThreadSafeLock() {}

    //------------------------------------------------------------------------

    public ThreadSafeLock(String context) { _context = context; }

    //------------------------------------------------------------------------

    /**
        Acquires the exclusive lock (no hard timeout).
     */
    public void lock() throws NamedLock.ExTimeout   {
        lock(EXCLUSIVE, null, -1L, DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    /**
        Acquires the exclusive lock (no hard timeout).
     */
    public void lock(Object key) throws NamedLock.ExTimeout   {
        lock(EXCLUSIVE, key, -1L, DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    /**
        Acquires the lock (no hard timeout).
     */
    public ThreadSafeLock lock(int type) throws NamedLock.ExTimeout   {
        return lock(type, null, -1L, DEADLOCK_TIMEOUT);
    }

    //------------------------------------------------------------------------

    public synchronized ThreadSafeLock lock(int type, Object key, long timeout,
                                                long deadlockTimeout)
                                    throws NamedLock.ExTimeout
    {
        // register the request...
        LockRequest lr = addLockRequest(type, key);
        try {
            if (_tracing) { lr.dumpLock(); }
            long start = SystemClock.currentTimeMillis();
            waitToAcquire(lr, key, _context, type, start, timeout, deadlockTimeout);
            // Reached only by a thread that already holds this lock exclusively, since acquire
            // lets the owning thread through. The request becomes one more nested exclusive hold,
            // whatever type was asked for.
            if (_type == EXCLUSIVE) { return this; }   // already exclusive
            if (type==SHARED) { // not exclusive, add to read count
                _rcount += 1; // one more reader
                lr.setGranted();
                // A shared grant gives back the exclusive slot that acquire took, so other readers
                // can enter. From here on the reader is counted only in _rcount.
                release(); // don't treat this like a write
                // Marks progress, so waiters measuring the deadlock timeout start a new window.
                ++_queueId;
                // The first reader sets the type; release() keeps it while readers are counted.
                _type = SHARED;
                if (_tracing) { lr.dumpLock(); }
                return this;
            }

            // okay, make sure the read count is zero then (wait for anyone
            // who might be reading to go away)
            waitForNoReaders(0, lr, key, _context, type, start, timeout, deadlockTimeout);

            // The exclusive slot has been held since acquire, so new readers stay blocked while
            // existing ones drain.
            lr.setGranted();
            ++_queueId;
            _type = EXCLUSIVE;
            if (_tracing) { lr.dumpLock(); }
            return this;
        } catch (NamedLock.ExTimeout toe) {
            // Drops the tracking entry added above. Any slot held during the wait was already
            // given up by the wait methods.
            removeLockRequest(lr);
            throw toe;
        }
    }

    //------------------------------------------------------------------------

    /**
        Promotes a lock.
     */
    public synchronized void promote(int type, Object key, long timeout, long deadlockTimeout)
                                                        throws Throwable
    {
        // already at the same lock level?
        if (type==_type) { return; }

        // stepping down from exclusive not currently supported..
        if (type==SHARED) { return; }

        // find this guy and modify the lock type...
        LockRequest lr = lockRequest();
        // Promotion needs a tracked request from the calling thread, that is, a lock it already
        // took.
        if (lr==null) {
            throw new Exception("LOCK ERROR: promote: attempt to promote lock " + key +
                                " when no previous lock request found");
        }
        Thread thisThread = Thread.currentThread();
        if ((_elr!=null)&&
                _elr.thread().equals(thisThread)/*recursive*/) {
            new Exception("LOCK ERROR: promote: type does not match lock status..").printStackTrace();
            lr.dumpLock();
            return;
        }
        lr.promote();
        if (_tracing) { lr.dumpLock(); }

        // this thread no longer counts as a reader while waiting
        _rcount -= 1;

        // The promoting thread's own read hold was taken out of _rcount above, so waiting for zero
        // readers does not wait on itself. On any failure that hold is added back.
        try {
            // this will wait for everyone ahead to go away
            // regardless if they were exclusive or shared
            long start = SystemClock.currentTimeMillis();
            waitToAcquire(lr, key, _context, type, start, timeout, deadlockTimeout);
            if (_rcount > 0) {
                // wait for all readers to be done (promoter no longer registered
                // to do reads)
                waitForNoReaders(0, lr, key, _context, type, start, timeout, deadlockTimeout);
            }
            lr.setGranted();
            // Sets the lock-wide type, which all holders share rather than each thread keeping its
            // own.
            _type = type;
        } catch (Throwable t) {
            // restore this thread's read count
            _rcount += 1;
            throw t;
        }

        if (_tracing) { lr.dumpLock(); }
    }

    //------------------------------------------------------------------------

    /**
        Return the lock type EXCLUSIVE or SHARED or zero if not locked.
     */
    public int type() {
        return _type;
    }

    //------------------------------------------------------------------------

    /**
        Return the current owning lock request or null if none.
     */
    public LockRequest locker() {
        return _elr;
    }

    //------------------------------------------------------------------------

    /**
        Return the read count.
     */
    public int rcount() {
        return _rcount;
    }

    //------------------------------------------------------------------------

    /**
        Releases an acquired lock (for a shared lock, decreases
        the read count).
     */
    public synchronized void unlock() throws Throwable    {
        unlock(null);
    }

    //------------------------------------------------------------------------

    public synchronized void unlock(Object key) throws Throwable  {
        LockRequest lr = lockRequest();
        if (lr==null) {
            throw new Exception("LOCK ERROR: unlock: attempt to unlock a lock not held.");
        }
        if (_tracing) { lr.dumpUnlock(); }
        removeLockRequest(lr);
        if (_type==SHARED) { // some reader thread
            --_rcount;
            if (_rcount<0) { System.out.println("oops!"); }
            // The last reader resets the type, so the next request starts from an unlocked state.
            // Threads in waitForNoReaders also poll every 200 ms.
            if (_rcount==0) {
                // when no readers are left, it's zero
                _type = 0;
                if (_nbWaiting>0) { notifyAll(); }
            }
            return;
        }
        // Exclusive holds are counted. Only the outermost unlock frees the lock and clears the
        // type.
        release();
        if (_nbWaiting>0) { notifyAll(); }
    }

    //------------------------------------------------------------------------

    /**
        Boolean indicating if the lock is currently held or not.
     */
    public synchronized boolean isLocked() {
        if (_elr==null) { return false; }
        return true;
    }

    //------------------------------------------------------------------------

    public static String lockTypeName(int lockType) {
        switch (lockType) {
            case SHARED:
               return "SHARED";
            case EXCLUSIVE:
               return "EXCLUSIVE";
        }
        return "<unknown>";
    }

    //------------------------------------------------------------------------

    /**
        For debug / tracing.
     */
    public void dump(StringBuffer sb) {
        if (_elr!=null) {
            sb.append("Locked:\n");
            _elr.dump(sb);
        }
        sb.append("\n");
        sb.append(LockRequest.dumpAsString(_lrs));
    }

    //------------------------------------------------------------------------

    public String toString() {
        String locker;
        if (_elr==null) {
            locker = "none";
        } else {
            locker = _elr.threadIdentity() + " since=" + new Date(_elr.requestTime());
        }
        return lockTypeName(_type) + ", rc=" + _rc + ", rcount=" + _rcount +
            ", requested/locked by (thread): " + locker;
    }

    //--- PRIVATE ------------------------------------------------------------|

    /**
        The lock request currently holding the lock, or null.
     */
    private LockRequest _elr = null;

    /**
        The number of times the holding thread acquired the lock.
     */
    private int _rc = 0;

    /**
        This indicates the number of readers.
     */
    private int _rcount = 0;

    /**
        Incremented on every grant; used to detect lack of progress.
     */
    private int _queueId = 0;

    /**
        The current lock type (SHARED, EXCLUSIVE or zero if not locked).
     */
    private int _type = 0;

    /**
        The number of threads waiting to acquire the lock.
     */
    private int _nbWaiting = 0;

    /**
        The context place where this lock is being requested.
     */
    private String _context = null;

    /**
        Set of lock requests used for debugging lock information.
     */
    private LockRequest[] _lrs = new LockRequest[1]; // start small

    //------------------------------------------------------------------------

    private static boolean _tracing = false;

    //------------------------------------------------------------------------

    /**
        Waits until the lock is acquired, or throws on timeout or
        suspected deadlock.
     */
    private synchronized void waitToAcquire(LockRequest lr, Object key, String context,
                                                int type, long start, long timeout,
                                                long deadlockTimeout)
                                throws NamedLock.ExTimeout
    {
        long dlstart = SystemClock.currentTimeMillis();
        int qid = _queueId;
        // Each attempt waits at most one second. Timeouts are therefore checked about once a
        // second and can overrun by up to that much.
        while (!acquire(lr, 1000)) {
            long now = SystemClock.currentTimeMillis();
            // A hard timeout, when set, replaces deadlock detection for this wait. With both
            // timeouts at -1 the wait never ends.
            if (timeout>-1L) {
                if ((now-start)>timeout) {
                    String dmp = LockTable.dumpTablesAndExternalState();
                    if (dmp!=null) { notifyOfDeadlock(dmp); }
                    throw new NamedLock.ExTimeout(key, lockTypeName(type));
                }
            } else {
                if ((deadlockTimeout>-1L)&&
                        ((now-dlstart)>deadlockTimeout)) {
                    // A deadlock is assumed only when no grant happened during the whole window.
                    // With the default 60000 ms, a grant at 50 s makes the check at about 61 s
                    // open a new window, so the earliest report comes at about 121 s.
                    if (qid==_queueId) {
                        // no forward progress made; any grant on this lock
                        // resets the wait period
                        String dmp = LockTable.dumpTablesAndExternalState();
                        if (dmp!=null) { notifyOfDeadlock(dmp); }
                        // The owner is listed first, followed by every tracked slot, including
                        // empty ones and the owner's own entry.
                        LockRequest[] oars = ownerAndRequestors();
                        throw new NamedLock.ExDeadlock(key,
                                                lockTypeName(type),
                                                context, oars);
                    }
                    dlstart = SystemClock.currentTimeMillis();
                    qid = _queueId;
                }
            }
            if (_tracing) { lr.dumpWait(); }
        }
    }

    //------------------------------------------------------------------------

    /**
        Waits for any readers to go away.
     */
    private synchronized void waitForNoReaders(int maxNbReaders, LockRequest lr, Object key,
                                                String context, int type, long start,
                                                long timeout, long deadlockTimeout)
                                throws NamedLock.ExTimeout
    {
        int qid = _queueId;
        long dlstart = SystemClock.currentTimeMillis();
        // Runs with the exclusive slot held, so no new reader can be granted while this waits.
        while (_rcount>maxNbReaders) {
            ++_nbWaiting;
            try { wait(200); }
                catch (InterruptedException ie) {}
                catch (Throwable t) {}
                finally { --_nbWaiting; }
            if (_rcount>maxNbReaders) {
                long now = SystemClock.currentTimeMillis();
                if (timeout>-1L) {
                    if ((now-start)>timeout) {
                        String dmp = LockTable.dumpTablesAndExternalState();
                        if (dmp!=null) { notifyOfDeadlock(dmp); }
                        // Gives back the slot taken in acquire before throwing, so a failed
                        // request does not leave the lock held.
                        release();
                        throw new NamedLock.ExTimeout(key, lockTypeName(type));
                    }
                } else {
                    if ((deadlockTimeout>-1L)&&
                            ((now-dlstart)>deadlockTimeout)) {
                        if (qid==_queueId) {
                            // no forward progress made; any grant on this lock
                            // resets the wait period
                            String dmp = LockTable.dumpTablesAndExternalState();
                            if (dmp!=null) { notifyOfDeadlock(dmp); }
                            LockRequest[] oars = ownerAndRequestors();
                            release();
                            throw new NamedLock.ExDeadlock(key,
                                                    lockTypeName(type),
                                                    context, oars);
                        }
                        qid = _queueId;
                        dlstart = SystemClock.currentTimeMillis();
                    }
                }
                // Between polls the slot is given up and taken again through waitToAcquire, so
                // other threads waiting in acquire can get the lock in the meantime. Passing the
                // original start keeps the hard timeout counted from the first request.
                release();
                if (_tracing) { lr.dumpWait(); }
                if (_nbWaiting>0) { notifyAll(); }
                waitToAcquire(lr, key, context, type, start, timeout, deadlockTimeout);
            }
        }
    }

    //------------------------------------------------------------------------

    /**
        Returns true if the lock is granted, false if it is not.
     */
    private synchronized boolean acquire(LockRequest lr, long milliSeconds) {
        // The owning thread passes straight through, which is what makes exclusive holds
        // reentrant.
        if (_elr!=null &&
                !_elr.thread().equals(Thread.currentThread())/*recursive*/) {
            do {
                ++_nbWaiting;
                try {
                    if (milliSeconds == -1) {
                        this.wait();
                    } else {
                        this.wait(milliSeconds);
                    }
                } catch (InterruptedException ie) {
                } catch (Throwable t) {
                } finally {
                    --_nbWaiting;
                }
                // With a finite wait, a single wake-up while the lock is still owned reports
                // failure to the caller's loop. A value of -1 waits until the slot is free.
                if (milliSeconds>-1) { if (_elr!=null) {return false;} }
            } while (_elr != null);

            if (_elr != null &&
                    !_elr.thread().equals(Thread.currentThread())/*recursive*/) {
                return false;
            }
        }

        // assign lock request...
        if (_elr == null) {_elr = lr;}
        // Counts every grant, nested ones included. release() must be called the same number of
        // times to free the lock.
        ++_rc;
        return true;
    }

    //------------------------------------------------------------------------

    private boolean release() {
        // Returns true only when the last nested hold is given up. With no owner it does nothing.
        if ((_elr != null) && (--_rc == 0)) {
            // Readers still holding keep the type SHARED, so their unlocks count down _rcount.
            if (_rcount == 0) { _type = 0; }
            _elr = null;
            return true; // i.e., full release
        }
        return false; // recursive
    }

    //------------------------------------------------------------------------

    /**
        Used for debugging / dumping stuff.
     */
    private LockRequest addLockRequest(int type, Object key) {
        LockRequest lr = new LockRequest(type, key);
        for (int i=0; i<_lrs.length; ++i) {
            if (_lrs[i]==null) {
                _lrs[i] = lr;
                return lr;
            }
        }

        // else, expand set...
        LockRequest[] lrs = new LockRequest[_lrs.length + 4];
        System.arraycopy(_lrs, 0, lrs, 0, _lrs.length);
        lrs[_lrs.length] = lr;
        for (int i=_lrs.length+1; i<lrs.length; ++i) { lrs[i] = null; }
        _lrs = lrs;
        return lr;
    }

    //------------------------------------------------------------------------

    private LockRequest lockRequest() {
        Thread t = Thread.currentThread();
        for (int i=0; i<_lrs.length; ++i) {
            LockRequest lr = _lrs[i];
            // Returns the first entry of the calling thread. A thread with nested holds has one
            // entry per hold.
            if ((lr!=null)&&lr.thread().equals(t)) { return lr; }
        }
        return null;
    }

    //------------------------------------------------------------------------

    private void removeLockRequest(LockRequest lr) {
        for (int i=0; i<_lrs.length; ++i) {
            LockRequest flr = _lrs[i];
            // Matches by thread rather than by identity, so any one entry of the same thread is
            // removed.
            if ((flr!=null)&&flr.thread().equals(lr.thread())) {
                _lrs[i] = null;
                return;
            }
        }

        // shouldn't happen (lock request wasn't being tracked)
        System.out.println("Warning: failed to remove lock request from debug set.");
    }

    //------------------------------------------------------------------------

    /**
        Forwards the deadlock details to the deadlock monitor.
     */
    private static void notifyOfDeadlock(String details) {
        DeadlockMonitor.notifyOfDeadlock(details);
    }

    //------------------------------------------------------------------------

    private LockRequest[] ownerAndRequestors() {
        if (_elr==null) {
            return _lrs;
        }
        LockRequest[] lrs = new LockRequest[_lrs.length+1];
        lrs[0] = _elr;
        for (int i=0; i<_lrs.length; ++i) { lrs[i+1] = _lrs[i]; }
        return lrs;
    }
}

// ---------------------------------------------------------------------------|
