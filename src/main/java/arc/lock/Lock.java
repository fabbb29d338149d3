/*
 * Provides a reentrant exclusive lock that passes ownership to waiting threads in arrival order.
 * begin makes the caller owner, deepens a re-entry, or appends a Request to a singly linked queue;
 * the caller then blocks on that Request's own monitor, outside the lock's monitor. end unwinds
 * the depth and, at zero, allowNextInQueue grants the head Request directly. Untimed waits wake
 * periodically to log warnings and, past the lock's timeout, leave the queue and throw
 * ExLockTimeout. Timed waits mark their request timed out so a later grant skips it.
 */
package arc.lock;

import arc.clock.SystemClock;
import arc.streams.log.Log;
import arc.utils.DateTime;
import arc.utils.ExceptionReporter;
import arc.utils.ThreadUtil;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Lock
{
    // 30 seconds
    public static final long    MAX_TO_WAIT_BEFORE_WARN = 30L * 1000L;
    
    private static class Request
    {
        private enum WaitResult
        {
            WARNING,
            TIMEOUT,
            GRANTED,
            NOT_GRANTED;
        }
        
        public Request(long id, Thread t)
        {
            _id = id;
            _t = t;
            _time = System.currentTimeMillis();
        }
        
        public long id()
        {
            return _id;
        }
        
        public long time()
        {
            return _time;
        }
        
        public Thread thread()
        {
            return _t;
        }
        
        public synchronized boolean grant()
        {
            // A request whose waiter has given up reports false, so allowNextInQueue moves on
            // rather than handing the lock to a thread that has left.
            if (_timedOut) return false;
            if (_granted) throw new AssertionError("Attempt to grant lock more than once.");
            _granted = true;
            notify();
            return true;
        }
        
        public Request next()
        {
            return _next;
        }
        
        public void setNext(Request r)
        {
            _next = r;
        }
        
        private synchronized WaitResult synchronizedWaitUntilGranted(Lock lock, long timeToWait, long timeBeforeWarn, long timeBeforeError)
        {
            // A timed wait sleeps for the requested time. An untimed one wakes at the sooner of
            // the warning and error thresholds so they can be checked, which is 30,000 ms with the
            // defaults. A threshold of 0 gives wait(0), which sleeps until notified.
            long    maxTimeToWait = (timeToWait == 0) ? (timeBeforeWarn < timeBeforeError ? timeBeforeWarn : timeBeforeError) : timeToWait;
            while (!_granted) {
                try {
                    wait(maxTimeToWait);
                } catch (Throwable t) {
                    ;
                }
                if (_granted) {
                    return WaitResult.GRANTED;
                } else {
                    // A timed wait ends once its time is up. Setting _timedOut under this monitor
                    // makes any later grant() return false.
                    if (timeToWait > 0) {
                        // An early wake-up waits out the rest of the time
                        long    left = _time + timeToWait - System.currentTimeMillis();
                        if (left > 0) {
                            maxTimeToWait = left;
                            continue;
                        }
                        // Abandon the request so it is never granted later
                        _timedOut = true;
                        return WaitResult.NOT_GRANTED;
                    } else {
                        // dt counts from when the request was made. With Lock(60000) and the 30 s
                        // default, the wake-up at about 30 s yields WARNING and the one at about
                        // 60 s yields TIMEOUT. Once past the warning threshold, every later
                        // wake-up warns again; with warnings disabled, the loop just keeps
                        // waiting.
                        if (lock.warnOrTimeout()) {
                            long    dt = System.currentTimeMillis() - _time;
                            if (dt >= timeBeforeError) {
                                // _timedOut is set under this monitor before the request leaves
                                // the queue, so a grant arriving meanwhile returns false.
                                _timedOut = true;
                                return WaitResult.TIMEOUT;
                            } else if (dt >= timeBeforeWarn) {
                                return WaitResult.WARNING;
                            }
                        }
                    }
                }
            }
            return WaitResult.GRANTED;
        }
        
        public boolean waitUntilGranted(Lock lock, long timeToWait, long timeBeforeWarn, long timeBeforeError)
        {
            boolean     waiting = true;
            while (waiting) {
                // Each round holds only the Request's monitor. The reporting calls below take the
                // lock's monitor after that monitor is released, never inside it, whereas end()
                // holds the lock's monitor while calling grant.
                WaitResult  r = synchronizedWaitUntilGranted(lock, timeToWait, timeBeforeWarn, timeBeforeError);
                switch (r) {
                case NOT_GRANTED :
                    return false;
                case GRANTED :
                    return true;
                case TIMEOUT : {
                    long    dt = System.currentTimeMillis() - _time;
                    // generateLockTimeOut ends by throwing ExLockTimeout, so this case leaves the
                    // loop through that exception.
                    lock.generateLockTimeOut(this, dt);
                    break;
                }
                case WARNING : {
                    long    dt = System.currentTimeMillis() - _time;
                    lock.generateLockTimeWarning(this, dt);
                    break;
                }
                default :
                    break;
                }
            }
            return true;
        }
            
        
        // Attributes
        private long        _id;
        private Thread      _t;
        private long        _time;
        private boolean     _granted;
        private boolean     _timedOut;
        private Request     _next;
    }
   
    
    /**
     * _ids numbers locks process-wide from 1. _rid numbers each lock's requests from 1 and only
     * changes under that lock's monitor.
     */
    private static AtomicLong   _ids = new AtomicLong(0);
    private long                _id;
    private Thread              _owner;
    private long                _ownerGrantTime;
    /**
     * Counts nested lock calls by the owner; the lock is given up only when unlock brings it back
     * to zero.
     */
    private int                 _depth;
    private long                _rid = 1;
    private Request             _firstInQueue;
    private Request             _lastInQueue;
    private int                 _queueSize;
    private long                _maxWaitBeforeError;
    private volatile LockMaxInfo _maxi;
    
    // Warning that there has been a wait on a lock of greater than _timeAfterWhichToWarn
    private static volatile long    _timeAfterWhichToWarn = MAX_TO_WAIT_BEFORE_WARN;
    
    // Override: turn off warnings and timeouts while waiting.
    private volatile boolean                    _warningOrTimeoutEnabled = true;
   
    public Lock()
    {
        // Long.MAX_VALUE as the error threshold means an untimed lock() never times out; it only
        // logs warnings.
        this(Long.MAX_VALUE);
    }
    
    public Lock(long timeout)
    {
        _maxWaitBeforeError = timeout;
        _id = _ids.incrementAndGet();
    }
    
    public long id()
    {
        return _id;
    }
    
    public boolean warnOrTimeout()
    {
        return _warningOrTimeoutEnabled;
    }
    
    public void disableWarningOrTimeout()
    {
        _warningOrTimeoutEnabled = false;
    }
    
    public void enableWarningOrTimeout()
    {
        _warningOrTimeoutEnabled = true;
    }
    
    public static long timeAfterWhichToWarn()
    {
        return _timeAfterWhichToWarn;
    }
    
    public static void setTimeAfterWhichToWarn(long time)
    {
        _timeAfterWhichToWarn = time;
    }
    
    public double maxWaitBeforeTimeoutSecs()
    {
        return _maxWaitBeforeError / 1000.0;
    }
    
    public synchronized boolean isLocked()
    {
        if (_owner == null) return false;
        return true;
    }
    
    public synchronized int queueLength()
    {
        return _queueSize;
    }
    
    public LockMaxInfo queueMaxInfo()
    {
        return _maxi;
    }
    
    public void resetMaxQueueLength()
    {
        // Clearing _maxi makes begin record the next queued request as a new maximum, even at a
        // smaller length.
        _maxi = null;
    }
        
    private synchronized Request begin()
    {
        Thread      t = Thread.currentThread();
        if (_owner == null) {
            _owner = t;
            _depth = 1;
            _ownerGrantTime = System.currentTimeMillis();
            return null;
        }
        if (_owner.equals(t)) {
            _depth++;
            return null;
        }
        
        // The new request is returned so the caller waits on it after leaving this monitor.
        Request     r = new Request(_rid++, t);
        
        if (_lastInQueue == null) {
            _firstInQueue = r;
            _lastInQueue = r;
        } else {
            _lastInQueue.setNext(r);
            _lastInQueue = r;
        }
        _queueSize++;
        // A new maximum is recorded when the queue outgrows the last one, or after
        // resetMaxQueueLength has cleared it. _maxi is read once, as another thread may clear it.
        LockMaxInfo maxi = _maxi;
        if ((maxi == null) || (_queueSize > maxi.maxQueueLength())) {
            _maxi = new LockMaxInfo(_queueSize, SystemClock.currentTimeMillis());
            try {
                // The hook runs while the lock's monitor is held. Any throwable from it is
                // reported and dropped, so the caller still gets its queued request.
                maxQueueLengthExceeded();
            } catch (Throwable tt) {
                ExceptionReporter.unhandledException("lock: attempting to indicate lock queue has hit a new maximum length", tt);
            }
        }
        return r;
    }
    
    /**
     * Runs under the monitor taken by end. Ownership is set to the head request's thread before
     * grant, so the woken thread returns already owning the lock at depth 1. If grant refuses
     * because that waiter timed out, ownership is cleared and the next request is tried; the lock
     * is left free when the queue runs out.
     */
    private void allowNextInQueue()
    {
        boolean     allowing = true;
        while (allowing) {
            if (_firstInQueue == null) return;
            Request r = _firstInQueue;
            _firstInQueue = r.next();
            if (_firstInQueue == null) _lastInQueue = null;
            _queueSize--;
            _owner = r.thread();
            _depth = 1;
            _ownerGrantTime = System.currentTimeMillis();
            if (r.grant()) break;
            _owner = null;
        }
    }
    
    private synchronized Request end()
    {
        Thread  t = Thread.currentThread();
        // Calling unlock without a matching lock, or from a thread that is not the owner, throws
        // AssertionError.
        if (_owner == null) throw new AssertionError("Unbalanced end of exclusive lock");
        if (!_owner.equals(t)) throw new AssertionError("Attempt to unlock (exclusive) lock not held");
        _depth--;
        if (_depth != 0) return null;
        _owner = null;
        allowNextInQueue();
        return null;
    }
    
    public void lock()
    {
        Request     r = begin();
        if (r != null) r.waitUntilGranted(this, 0, _timeAfterWhichToWarn, _maxWaitBeforeError);
    }
    
    /**
     * A value of 0 takes the untimed path, with its warnings and timeout error, but still returns
     * true. A request that times out here stays queued and counted in queueLength until
     * allowNextInQueue reaches it and its grant returns false.
     */
    public boolean lock(long milliSeconds)
    {
        Request     r = begin();
        if (r != null) return r.waitUntilGranted(this, milliSeconds, _timeAfterWhichToWarn, _maxWaitBeforeError);
        return true;
    }
    
    public void unlock()
    {
        end();
    }
     
    private static String timeOutMessage(LockContextForTimeOut lc)
    {
        String      msg = "lock id=" + lc.lockId() + ", request id=" + lc.requestId() + " waiting for lock for " + lc.elapsedTimeInMilliSecs() + " millisecond(s).";
        msg += "\n" + callersThreadAndStack();
        // The context is a snapshot taken under the lock's monitor, so the holder may have moved
        // on by the time its stack is captured here.
        long        wdt = System.currentTimeMillis() - lc.ownerGrantTime();
        msg += "\nCurrently held since " + DateTime.string(new Date(lc.ownerGrantTime()), true) + " for " + wdt + " millisecond(s) [depth=" + lc.depth() + "] by: " + holdersThreadAndStack(lc.owner());
        msg += "\n\nThere is/are " + lc.queueSize() + " queued request(s).\n";
        msg += "\n";
        return msg;
    }
    
    /**
     * Runs under the monitor via generateLockContextForTimeOut. It finds r by identity, keeping
     * the predecessor pr, and relinks pr past it, moving _lastInQueue back when r was the tail. A
     * request already dequeued by allowNextInQueue is not found, and nothing changes.
     */
    private void removeFromQueue(Request r)
    {
        if (_firstInQueue == null) return;
        if (r != _firstInQueue) {
            Request     pr = _firstInQueue;
            for (Request rr = pr.next(); rr != null; rr = pr.next()) {
                if (r == rr) {
                    Request     nr = rr.next();
                    if (nr == null) {
                        _lastInQueue = pr;
                        _lastInQueue.setNext(null);
                    } else {
                        pr.setNext(nr);
                    }
                    _queueSize--;
                    return;
                }
                pr = rr;
            }
            return;
        }
        _firstInQueue = r.next();
        if (_firstInQueue == null) _lastInQueue = null;
        _queueSize--;
    }
    
    private static class LockContextForTimeOut
    {
        public LockContextForTimeOut(long lockId, long requestId, long dt, Thread owner, long ownerGrantTime, int depth, int queueSize)
        {
            _lockId = lockId;
            _requestId = requestId;
            _dt = dt;
            _owner = owner;
            _ownerGrantTime = ownerGrantTime;
            _depth = depth;
            _queueSize = queueSize;
        }
        
        public long lockId()
        {
            return _lockId;
        }
        
        public long requestId()
        {
            return _requestId;
        }
        
        public long elapsedTimeInMilliSecs()
        {
            return _dt;
        }
        
        public Thread owner()
        {
            return _owner;
        }
        
        public long ownerGrantTime()
        {
            return _ownerGrantTime;
        }
        
        public int depth()
        {
            return _depth;
        }
        
        public int queueSize()
        {
            return _queueSize;
        }
        
        private long            _lockId;
        private long            _requestId;
        private long            _dt;
        
        private Thread          _owner;
        private long            _ownerGrantTime;
        private int             _depth;
        
        private int             _queueSize;
    }
    
    private synchronized LockContextForTimeOut generateLockContextForTimeOut(Request r, long dt, boolean removeFromQueue)
    {
        // Only the timeout path removes the request; a warning leaves it queued so the waiter
        // keeps its place.
        if (removeFromQueue) removeFromQueue(r);
        return new LockContextForTimeOut(_id, r.id(), dt, _owner, _ownerGrantTime, _depth, _queueSize);
    }
        
    private void generateLockTimeOut(Request r, long dt)
    {
        LockContextForTimeOut       ltc = generateLockContextForTimeOut(r, dt, true);
        String                      msg = timeOutMessage(ltc);
        System.out.println(Log.createMessage(1, "lock", "timeout: " + msg, true));
        
        throw new ExLockTimeout(maxWaitBeforeTimeoutSecs(), msg);
    }
    
    private void generateLockTimeWarning(Request r, long dt)
    {
        LockContextForTimeOut       ltc = generateLockContextForTimeOut(r, dt, false);
        System.out.println(Log.createMessage(2, "lock", timeOutMessage(ltc), true));
    }
    
    private static String callersThreadAndStack()
    {
        Thread      t = Thread.currentThread();
        return ThreadUtil.identity(t) + "\n---------\nRequestor's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
    }
    
    private static String holdersThreadAndStack(Thread t)
    {
        // The snapshot's owner is null when the lock was free at that moment.
        if (t == null) return "No thread";
        return ThreadUtil.identity(t) + "\n---------\nHolder's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
    }
    
    /**
     * Called from begin, with the monitor held, each time the queue reaches a new maximum; it does
     * nothing unless a subclass overrides it.
     */
    protected void maxQueueLengthExceeded()
    {
    }
    
    /**
     * lock() sits outside the try, so if it throws ExLockTimeout, unlock is not called for a lock
     * never obtained. The finally releases the lock whatever op does.
     */
    public <T> T execute(LockProtectedOperation<T> op) throws Throwable
    {
        lock();
        try {
            return op.execute();
        } finally {
            unlock();
        }
    }

}
