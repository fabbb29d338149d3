package arc.lock;

import arc.streams.log.Log;
import arc.utils.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is a reentrant lock that allows many readers or one writer. Requests that cannot be granted
 * at once are queued in FIFO order, and the waiting happens outside this object's monitor.
 */
public class MROWLock {
	/**
	 * Here each request/grant functions as a FIFO queue.  To prevent
	 * read-write starvation, if a write request is behind a read
	 * grant, then when the last read is granted, the write is allowed
	 * to proceed.  At this point no other reads or write will be allowed
	 * to proceed; eventually, the write lock will be released and
	 * then another read or write.
	 */

	private static class Request  {
		// Possible future states for a request
		private enum State {WAITING, GRANTED, TIMED_OUT}
		private enum WaitResult {WARNING, TIMEOUT, GRANTED, NOT_GRANTED}
		
		private Thread _t;
		private long _time;
		private boolean _exclusive;
		
		/**
		 * The state moves from WAITING to GRANTED through grant(), or from WAITING to TIMED_OUT
		 * through the waiter. Both moves happen under this Request's monitor, so a grant and a
		 * timeout can never both succeed.
		 */
		private State _state = State.WAITING;
		
		private ExclusiveLockNotify _ln;
		private Request _next; // For queueing
		
		public Request(Thread t, boolean exclusive, ExclusiveLockNotify ln) {
			_t = t;
			_time = System.currentTimeMillis();
			_exclusive = exclusive;
			_ln = ln;
		}		
		public Thread thread() {
			return _t;
		}
		public boolean exclusive() {
			return _exclusive;
		}
		public Request next() {
			return _next;
		}
		public ExclusiveLockNotify lockNotify() {
			return _ln;
		}
		public void setNext(Request r) {
			_next = r;
		}
		
		public synchronized boolean granted() {
			switch (_state) {
			case GRANTED: 
				return true;
			default:
				return false;
			}
		}
		/**
		 * notify() is enough because only the requesting thread waits on this Request.
		 */
		public synchronized boolean grant() {
			// Returns false if a timeout occurred
			switch (_state) {
			case WAITING:
				_state = State.GRANTED;
				notify();
				return true;
			case TIMED_OUT: 
				return false;
			case GRANTED:
				// Should never occur
                throw new AssertionError("Attempt to grant lock request more than once.");
			}
			return false;
		}
		
		private synchronized WaitResult synchronizedWaitUntilGranted(MROWLock lock, long timeBeforeWarn, long timeBeforeError) {
			// The wait is done in slices of the smaller limit so that the warn and timeout checks
			// run again. For example, with warn at 30000 and error at Long.MAX_VALUE, a WARNING is
			// returned roughly every 30 s.
			long maxTimeToWait = (timeBeforeWarn < timeBeforeError) ? timeBeforeWarn : timeBeforeError;
			// The loop absorbs spurious wakeups and slices that end before either limit is
			// reached.
			while(!_state.equals(State.GRANTED)) {
				try {
	                // Only this Request's monitor is released here. The MROWLock monitor is not
	                // held, so end() can still run and call grant().
	                wait(maxTimeToWait);
				} catch (Throwable t) {
					// Should never occur
				}
				switch (_state) {
				case GRANTED:
					return WaitResult.GRANTED;
				case WAITING:
					// Let the lock determine if we should generate a timeout
					if (lock.warnOrTimeout()) {
						long dt = System.currentTimeMillis() - _time;
						if (dt >= timeBeforeError) {
							// Take ourselves off the "grant" list so we don't get incremented after
							// the exception is thrown!
							_state = State.TIMED_OUT;
							return WaitResult.TIMEOUT;
						} else if (dt >= timeBeforeWarn) {
							return WaitResult.WARNING;
						}
					}
					break;
				}
			}
			return WaitResult.GRANTED;
		}
		/**
		 * After a WARNING the caller logs and then waits another slice. Once TIMED_OUT is set,
		 * granted() stays false, so generateLockTimeOut does not return early.
		 */
		public boolean waitUntilGranted(MROWLock lock, long timeBeforeWarn, long timeBeforeError) {
			boolean waiting = true;
			while (waiting) {
				WaitResult r = synchronizedWaitUntilGranted(lock, timeBeforeWarn, timeBeforeError);
				switch (r) {
				case GRANTED:
					return true;
				case TIMEOUT:
					{
						long dt = System.currentTimeMillis() - _time;
						lock.generateLockTimeOut(this, dt);
					}
					break;
				case WARNING:
					{
						long dt = System.currentTimeMillis() - _time;
						lock.generateLockTimeWarning(this, dt);
					}
					break;
				case NOT_GRANTED:
					return false;
				}
			}
			return true;
		}
	}
	private static class Reader {
		private Thread _t;
		private String _threadName;
		private boolean _waited; // true if the reader had to wait on the queue before being granted read access.  If false the reader was qranted read access immediatelly upon entering the lock.
		private int _depth; // likely to be 0-1 but...
		
		public Reader(Thread t, boolean waited) {
			_t = t;
			_threadName = t.getName();
			_waited = waited;
		}
		public Thread thread() {
			return _t;
		}
		public boolean waitedBeforeGrant() {
			return _waited;
		}
		public String threadNameAtEnqueue() {
			return _threadName;
		}
		public int depth() {
			return _depth;
		}
		public void incDepth() {
			_depth++;
		}
		public boolean decDepth() {
			// Returns true when the depth reaches zero, which tells the caller to drop this reader
			// from the map.
			if (--_depth == 0) {
				return true;
			}
			return false;
		}
	}
	
	public static final long MAX_TO_WAIT_BEFORE_WARN = 30000;
	
	private static AtomicLong _ids = new AtomicLong(0); // global ids
	
	private long _id; // id for this lock
	
	private Thread _writer;
	private long _writerGrantTime;
	private int _writeDepth;
	
	private Request _firstInQueue;
	private Request _lastInQueue;
	private int _queueSize;
	private int _maxQueueLength;
	
	private Map<Long, Reader> _readers = new HashMap<Long, Reader>();

	private long _maxWaitBeforeError;

	/**
	 * This is volatile because waiting threads read it without holding the lock monitor.
	 */
	private volatile boolean _warningOrTimeoutEnabled = true;
	
	/**
     * By default, there is no limit to how long waiting threads are
     * allowed to stay blocked.
     */
	public MROWLock() {
		// With Long.MAX_VALUE, the elapsed time never reaches the error limit, so waits only
		// produce warnings.
		this(Long.MAX_VALUE);
	}

	/**
     * Create a lock and set the the limit for how long waiting threads
     * are allowed to stay blocked.  When set, waiting threads
     * block only up to a maximum before they receive an exception.
     *  
     * @param timeout the number of milliseconds a thread should remain
     * blocked while waiting for a lock.
     */
	public MROWLock(long timeout) {
		_maxWaitBeforeError = timeout;
		// Ids are unique within the process and are used only to identify this lock in timeout
		// messages.
		_id = _ids.incrementAndGet();
	}
	public double maxWaitBeforeTimeoutSecs() {
		return _maxWaitBeforeError / 1000.0;
	}
	public boolean warnOrTimeout() {
		return _warningOrTimeoutEnabled;
	}
	/**
	 * Disables timeouts and the exceptions they generate
	 */
	public void disableWarningOrTimeout() {
		_warningOrTimeoutEnabled = false;
	}
	/**
	 * Enables timeouts and the exceptions they generate
	 */
	public void enableWarningOrTimeout() {
		_warningOrTimeoutEnabled = true;
	}

	/**
	 * op runs under the lock monitor before the grant decision. A null result means the lock was
	 * granted at once. Otherwise the caller must wait on the returned Request after this method
	 * has released the monitor.
	 */
	private synchronized Request begin(boolean exclusive, ExclusiveLockNotify ln, ThreadSafeOperation op) {
		if (op != null) {
			op.execute();
		}
		
		boolean addToQueue = false;
		
		Thread t = Thread.currentThread();
		
		if (exclusive) {
			// Determine if to wait
			if (_writer == null) {
				if (_readers.size() <= 0) {
					// Grant
					_writer = t;
					_writeDepth = 1;
					_writerGrantTime = System.currentTimeMillis();
					// Callbacks run under the lock monitor.
					if (ln != null) {
						ln.granted();
					}
					return null;
				} else {
					// Queue - wait for readers lock
					addToQueue = true;
				}
			} else {
				// A reentrant exclusive request only deepens the hold. endExclusive() must be
				// called once per begin.
				if (_writer.equals(t)) {
					_writeDepth++;
					return null;
				} else {
					// Queue - wait for writers lock
					addToQueue = true;
				}
			}
		} else {
			// Determine if to wait
			if (_writer == null) {
				// A new reader is granted at once only when nothing is queued, so it cannot
				// overtake a queued writer.
				if (_queueSize == 0) {
					// Ok to grant
					incRead();
					return null;
				} else {
					// Can only grant reader lock to existing reader
					// Otherwise we may starve writers queued behind this read
					if (callerIsReader()) {
						// Grant
						incRead();
						return null;
					} else {
						// Queue - wait as reader for writer
						addToQueue = true;
					}
				}
			} else {
				if (_writer.equals(t)) {
					// The caller already holds the writers lock, so granting the read
					// cannot starve other writers
					incRead();
					return null;
				} else {
					// Queue - wait as reader for writer
					addToQueue = true;
				}
			}
		}
		if (addToQueue) {
			// The hook runs under the lock monitor, before the request becomes visible in the
			// queue.
			addingRequestToQueue(exclusive);
			Request r = new Request(t, exclusive, ln);
			if (_lastInQueue == null) {
				// add to head
				_firstInQueue = r;
				_lastInQueue = r;
			} else {
				// add to end
				_lastInQueue.setNext(r);
				_lastInQueue = r;
			}
			_queueSize++;
			if (_queueSize > _maxQueueLength) {
				_maxQueueLength = _queueSize;
			}
			return r;
		}
		return null;
	}
	
	private boolean callerIsReader() {
		Thread t = Thread.currentThread();
		// Readers are keyed by thread id, and nested shared holds by one thread share a single
		// Reader entry.
		long tid = t.getId();
		return _readers.containsKey(tid);
	}
	
	private void  incRead() {
		Thread t = Thread.currentThread();
		incRead(t, false);
	}
	private void incRead(Thread t, boolean waitedBeforeGrant) {
		long tid = t.getId();
		Reader r = _readers.get(tid);
		if (r == null) {
			// waitedBeforeGrant is recorded only on a thread's first shared hold, and nested holds
			// keep it.
			_readers.put(tid, r = new Reader(t, waitedBeforeGrant));			
		}
		r.incDepth();
	}
	private void decRead() {
		Thread t = Thread.currentThread();
		decRead(t);
	}
	private void  decRead(Thread t) {
		long tid = t.getId();
		Reader r = _readers.get(tid);
		if (r == null) {
			throw new AssertionError("Thread " + ThreadUtil.identity(t) + " does not hold read access to lock");
		}
		if (r.depth() == 0) {
			throw new AssertionError("Thread " + ThreadUtil.identity(t) + " attempting to end read access to lock when depth is already equal to zero.");
		}
		if (r.decDepth()) {
			_readers.remove(tid);
		}
	}
	
	protected void addingRequestToQueue(boolean exclusive) {
		// Hook for subclasses; called before a request is queued
	}
	
	private void allowNextInQueue() {
		// Head of queue may be reader or writer
		boolean allowing = true;
		while (allowing) {
			// Look at the first in queue
			if (_firstInQueue == null) {
				// No queue to empty
				return;
			}
			
			// Otherwise grant first in queue and continue to grant those behind
			// as long as they are reads
			Request r = _firstInQueue;
			
			// Pull the request off the queue
			_firstInQueue = r.next();
			// _lastInQueue must be null whenever the queue is empty, because begin() tests it to
			// decide whether to add at the head.
			if (_firstInQueue == null) {
				_lastInQueue = null;
			}
			_queueSize--;
			
			if (!r.exclusive()) {
				boolean granting = true;
				while (granting) {
					// Grant to reader
					if (r.grant()) {
						incRead(r.thread(), true);
					}

					// Are the following requests in the queue reads?  Stop
					// when there are no more requests or we've found some
					// writer requests.
					if (_firstInQueue == null || _firstInQueue.exclusive()) {
						granting = false;
					} else {
						// Consume the next reader request
						r = _firstInQueue;
						_firstInQueue = r.next();
						if (_firstInQueue == null) {
							_lastInQueue = null;
						}
						_queueSize--;
					}
				}
				// Granted readers now hold the lock; a writer behind them waits for the last to end
				if (_readers.size() > 0) {
					return;
				}
			} else {
				// Grant to writer if someone still around
				_writer = r.thread();
				_writeDepth = 1;
				_writerGrantTime = System.currentTimeMillis();
				// Notify if necessary
				ExclusiveLockNotify ln = r.lockNotify();
				if (ln != null) {
					ln.granted();
				}
				if (r.grant()) {
					// Granted
					return;
				}
				
				// Undo the grant; the request timed out
				_writer = null;
			}
		}
	}
	
	private synchronized void end(boolean exclusive, boolean checkOwner) {
		if (exclusive) {
			// writer
			Thread t = Thread.currentThread();
			if (_writer == null) {
				// Should never occur
				throw new AssertionError("Unbalanced end of exclusive lock");
			}
			// With checkOwner false, a thread other than the writer may end the exclusive hold.
			if (checkOwner) {
				if (!_writer.equals(t)) {
					// Should never occur
					throw new AssertionError("Attempt to unlock (exclusive) lock not held");
				}
			}
			// Only the outermost end releases the lock and wakes the queue.
			if (--_writeDepth == 0) {
				_writer = null;
				allowNextInQueue();
			}
		} else { 
			// reader
			decRead();
			// The queue is served only when the last reader leaves and no writer is present.
			if (_writer == null && _readers.size() == 0) {
				// Then allow requests in the queue
				allowNextInQueue();
			}
		}
	}
	public synchronized int queueLength() {
		return _queueSize;
	}
	public synchronized int maxQueueLength() {
		return _maxQueueLength;
	}
	public synchronized boolean isExclusivelyLocked() {
		if (_writer == null) {
			return false;
		}
		return true;
	}
	public synchronized long exclusiveLockTime() {
		if (_writer == null) {
			return -1;
		}
		return _writerGrantTime;
	}
	
	public interface ThreadSafeOperation {
		// Called when beginning a lock, in a synchronized context
		public void execute();
	}
	protected interface ExclusiveLockNotify {
		public void granted();
	}
	
	public void beginExclusive() {
		this.beginExclusive(null, null);
	}
	public void beginExclusive(ThreadSafeOperation op) {
		this.beginExclusive(null, op);
	}
	protected void beginExclusive(ExclusiveLockNotify ln, ThreadSafeOperation op) {
		Request r = begin(true, ln, op);
		if (r != null) {
			r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
		}
	}
	public void endExclusive() {
		// Don't allow unbalanced end exclusive!
		this.end(true, true);
	}
	protected void endExclusive(boolean checkOwner) {
		this.end(true, checkOwner);
	}
	
	public void beginShared() {
		Request r = begin(false, null, null);
		if (r != null) {
			r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
		}
	}
	public void beginShared(ThreadSafeOperation op) {
		Request r = begin(false, null, op);
		if (r != null) {
			r.waitUntilGranted(this, Lock.timeAfterWhichToWarn(), _maxWaitBeforeError);
		}
	}
	public void endShared() {
		this.end(false, true);
	}
	/**
	 * Callers hold the lock monitor.
	 */
	private void removeFromQueue(Request r) {
		// allowNextInQueue may already have taken the request off the queue
		if (_firstInQueue == null) {
			return;
		}
		if (r == _firstInQueue) {
			_firstInQueue = r.next();
			if (_firstInQueue == null) {
				_lastInQueue = null;
			}
			_queueSize--;
		} else {
			// Search through queue for the request
			Request pr = _firstInQueue; // Can't be null
			Request rr = pr.next();
			
			while (rr != null) {
				if (r == rr) {
					// Take out by setting prev to next and associating prev with end if no next
					Request nr = rr.next();
					// When the tail is unlinked, _lastInQueue moves back to the previous request
					// so that later appends stay reachable.
					if (nr == null) {
						_lastInQueue = pr;
						_lastInQueue.setNext(null);
					} else {
						pr.setNext(nr);
					}	
					_queueSize--;
					return;
				} else {
					pr = rr;
					rr = pr.next();
				}
			}
		}
	}
	private String timeOutMessage(Request r, long dt) {
		String mode = (r.exclusive()) ? "exclusive" : "shared";
		String msg = "lock id=" + _id + " waiting for " + mode + " lock for " + dt + " millisecond(s).";
		msg += "\n" + callersThreadAndStack();
		
		if (_writer == null) {
			// Lock held for reading; report the number of readers and dump the thread
			// of the first reader
			msg += "\nCurrently held for shared access by " + _readers.size() + " thread(s).";
			if (_readers.size() > 0) {
				int nb = _readers.size();
				// Only one reader's stack is dumped to keep the message bounded. HashMap order is
				// unspecified, so which reader is dumped is arbitrary.
				if (nb > 1) {
					nb = 1;
				}
				msg += "  Dumping first " + nb + " reader(s):\n";
                int i = 0;
                for (Map.Entry<Long, Reader> me : _readers.entrySet()) {
					Long tid = me.getKey();
					Reader tr = me.getValue();
					msg += "   [" + i + "]: tid=" + tid + ", depth=" + tr.depth() + ", thread name at request=\"" + tr.threadNameAtEnqueue() + "\", waited before grant=" + tr.waitedBeforeGrant() + ": " + MROWLock.holdersThreadAndStack(tr.thread());
                    i += 1;
                    if (i >= nb) {
                        break;
                    }
				}
			}
		} else {
			// Summarize exclusive lock usage
			long wdt = System.currentTimeMillis() - this._writerGrantTime;
			msg += "\nCurrently exclusively held for " + wdt + " millisecond(s) by: " + holdersThreadAndStack(_writer);
		}
		msg += "\n\nThere is/are " + _queueSize + " queued request(s).\n\n";
		return msg;
	}
	/**
	 * This is synchronized so the granted() check and the dequeue are atomic with respect to
	 * allowNextInQueue().
	 */
	private synchronized void generateLockTimeOut(Request r, long dt) {
		// Raise an exception if the lock hasn't been granted yet!
		if (r.granted()) {
			return;
		}
		
		removeFromQueue(r);
		
		throw new ExLockTimeout(this.maxWaitBeforeTimeoutSecs(), MROWLock.this.timeOutMessage(r, dt));
	}
	private synchronized void generateLockTimeWarning(Request r, long dt) {
		// Only warn if the lock hasn't been granted yet
		if (r.granted()) {
			return;
		}
		
		// Print a warning
		System.out.println(Log.createMessage(2, "mrow-lock", MROWLock.this.timeOutMessage(r, dt), true));
	}
	private static String callersThreadAndStack() {
		Thread t = Thread.currentThread();
		return ThreadUtil.identity(t) + "\n---------\nRequestor's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
	}
	private static String holdersThreadAndStack(Thread t) {
		return ThreadUtil.identity(t) + "\n---------\nHolder's current stack:\n" + ThreadUtil.currentStackTrace(t) + "\n----------\n";
	}
	public <T> T  executeShared(LockProtectedOperation<T> op) throws Throwable {
		// beginShared() is outside the try, so a timeout while waiting does not call endShared()
		// for a hold that was never granted.
		this.beginShared();
		try {
			return op.execute();
		} finally {
			this.endShared();
		}
	}
	public <T> T executeExclusive(LockProtectedOperation<T> op) throws Throwable {
		this.beginExclusive();
		try {
			return op.execute();
		} finally {
			this.endExclusive();
		}
	}
}
