package arc.lock;

import arc.exception.ThrowableUtil;
import arc.utils.ThreadUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * This class handles the bookkeeping associated with an attempt to 
 * obtain a NamedLock (or to promote it).  It is used for debugging.
 */
public class LockRequest {
	/**
	 * The request is kept apart from the name so that threadIdentity() can report a rename that
	 * happened after the request.
	 */
	private Thread _thread;
	private String _threadName;
	private Object _key; // Name of lock
	private int _type; // SHARED or EXCLUSIVE
	private StackTraceElement[] _rst; // The stack when the request was first made
	private long _rtime; // Time request was made in milliseconds since the epoch
	private StackTraceElement[] _pst; // The stack when the promotion  was first made ; for shared to exclusive 
	private long _ptime; // Time promotion request was made in milliseconds since the epoch
	private boolean _granted; // True after the request is granted
	private long _gtime; // Time of grant in milliseconds since the epoch
	private static boolean _recordRequestStackTrace = false;
	// Record the stack trace
	
	/**
	 * Creates a record of a lock/promotion request or grant
	 * 
	 * @param type the lock type (SHARED or EXCLUSIVE)
	 * @param key the lock name
	 */
	public LockRequest(int type, Object key) {
		_thread = Thread.currentThread();
		_threadName = _thread.getName(); // record name because Thread embeds the name and it may change
		// When stack recording is off, _rst stays null and dump() prints only the request time
		// instead of a call stack.
		if (_recordRequestStackTrace) {
			_rst = Thread.currentThread().getStackTrace();
        } else {
        	_rst = null;
        }
		_rtime = System.currentTimeMillis();
		_pst= null;
		// A value of -1 means no promotion has been requested, and dump() prints the promotion
		// section only when _ptime differs from -1.
		_ptime = -1;
		_key = key;
		_type = type;
		_granted = false;
	}
	
	public Thread thread() {
		return _thread;
	}
	public String threadIdentity() {
		String id = ThreadUtil.identity(_thread);
		// The old name is appended only when the thread has been renamed since the request, so the
		// dump still shows the name the requester had.
		if (!_thread.getName().equals(_threadName)) {
			id += (" [was named \"" + _threadName + "\"]");
		}
		return id;
	}
	public long requestTime() {
		return _rtime;
	}
	public Object key() {
		return _key;
	}
	// Is this record on behalf of a particular thread and key?
	public boolean matches(Thread t, Object key) {
		if (!thread().equals(t)) {
			return false;
		}
		if (key == null) {
			if (key() == null) {
				return true;
			} else {
				return false;
			}
		}
		if (key() == null) {
			return false;
		}
		return key().equals(key);
	}
	public String keyName() {
		// The class name is included so that keys of different classes with the same toString()
		// text can be told apart.
		return (_key == null) ? "null" : (_key.getClass().getName() + " [" + _key.toString() + "]");
	}
	public StackTraceElement[] requestStackTrace() {
		return _rst;
	}
	public StackTraceElement[] currentStackTrace() {
		// Not guaranteed to be correct
		return _thread.getStackTrace();
	}

    /**
     * A promotion makes the record read as waiting again until setGranted() is called. _pst is set
     * only when stack recording is on, and it is what dumpLock(), dumpWait() and dump() test to
     * label the record as a promotion. _ptime is set in every case.
     */
    public void promote() {
    	if (_recordRequestStackTrace) {
    		_pst = _thread.getStackTrace();
    	}
		_ptime = System.currentTimeMillis();
		_granted = false;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		dump(sb);
		return sb.toString();
	}
	public void dumpLock() {
		String details = "LOCK";
		if (!_granted) {
			details += " REQUEST";
		}
		if (_pst == null) {
			details += " - " + lockTypeToString() + " on " + keyName();
			details += (" [requested at " + new Date(_rtime) + "]");
		} else {
			details += " - PROMOTE to " + lockTypeToString() + " on " + keyName();
			details += (" [requested at " + new Date(_ptime) + "]");
		}
		if (_granted) {
			details += (" [granted at " + new Date(_gtime) + "]");
		}
		printStackTrace(details);
	}
	public String lockTypeToString() {
		// Every type other than EXCLUSIVE is reported as SHARED.
		if (_type == ThreadSafeLock.EXCLUSIVE) {
			return "EXCLUSIVE";
		} else {
			return "SHARED";
		}
	}
	public void dumpUnlock() {
		String details = "UNLOCK - " + lockTypeToString() + " on " + keyName();
		printStackTrace(details);
	}
	public void dumpWait() {
		String details = "WAIT - ";
		if (_pst != null) {
			details += " PROMOTE to ";
		}
		details += lockTypeToString() + " on " + keyName();
		printStackTrace(details);
	}
	/**
	 * _gtime is the end of the wait time and the start of the hold time that dump() reports.
	 */
	protected void setGranted() {
		_granted = true;
	    _gtime = System.currentTimeMillis();
	}
	public void dump(StringBuffer sb) {
		String type = ThreadSafeLock.lockTypeName(_type);
		Thread t = thread();
		String threadName = t.getName();
		sb.append(threadName);
		if (_pst == null) {
			sb.append(": requested " + type);
		} else {
			// A promotion is always reported as a promotion to EXCLUSIVE, whatever _type holds.
			sb.append (": requested lock promotion to " + ThreadSafeLock.lockTypeName(ThreadSafeLock.EXCLUSIVE));
		}
		sb.append(" lock on " + keyName() + "\n");

		double delta;
		long now = System.currentTimeMillis();
		sb.append("Current time: " + new Date(now) + "\n");
		
		if (t instanceof arc.utils.Thread) {
			sb.append("---- Execution Context ----\n");
			arc.utils.Thread at = (arc.utils.Thread) t;
			at.getExecutionStack(sb);
			sb.append("\n--------------------------\n");
		}
		
		// The millisecond difference is converted to seconds, so 2500 ms prints as 2.5.
		delta = ((now - _rtime) / 1000.0);
		if (_rst == null) {
			sb.append("\nLock requested at: ");
			sb.append(new Date(_rtime));
			sb.append(" - " + delta + " sec(s) ago\n");
		} else {
			sb.append("\nLock request: call stack:\n");
			sb.append("[requested at: " + new Date(_rtime));
			sb.append(" - " + delta + " sec(s) ago]\n");
			ThrowableUtil.appendStackTrace(sb, _rst);
		}
                      
		if (_ptime != -1) {
			delta = ((now - _ptime) / 1000.0);
			if (_pst == null) {
				sb.append("\nLock promote at: ");
				sb.append(new Date(_ptime));
				sb.append(" - " + delta + " sec(s) ago\n");
			} else {
				sb.append("\nLock promotion request call stack:\n");
				sb.append("[requested at: " + new Date(_ptime));
				sb.append(" - " + delta + " sec(s) ago]\n");
				ThrowableUtil.appendStackTrace(sb, _pst);
			}
		}

		
		// Run over current stack if available
		StackTraceElement[] cst = currentStackTrace();
		if (cst != null) {
			sb.append("\nRequestor's current call stack:\n");
			ThrowableUtil.appendStackTrace(sb, cst);
		}
        
		sb.append("\nGranted? ");
		if (_granted) {
			sb.append("YES");
			// Wait time
			if (_ptime == -1) {
				// For a promotion, the wait is measured from the promotion request, not from the
				// original request.
				delta = ((_gtime - _rtime) / 1000.0);
			} else {
				delta = ((_gtime - _ptime) / 1000.0);
			}
			sb.append(" - waited for " + delta + " sec(s)");
			// Hold time
			delta = ((now - _gtime) / 1000.0);
			sb.append(", held for " + delta + " sec(s)\n");
		} else {
			sb.append("NO");
			// Wait time
			if (_ptime == -1) {
				delta = ((now - _rtime) / 1000.0);
			} else {
				delta = ((now - _ptime) / 1000.0);
			}
			sb.append(" - waiting for " + delta + " sec(s)\n");
		}
		sb.append("\n");
	}
	
	/**
	 * Null entries are skipped and idx counts only the records printed, so the numbers stay
	 * contiguous. For example, [a, null, b] prints as [0] and [1].
	 */
	public static String dumpAsString(LockRequest[] lrs) {
		StringBuffer sb = new StringBuffer();
		sb.append("Lock requestor(s) and holder(s):\n");
		int idx = 0;
		for (int i = 0; i < lrs.length; i++) {
			if (lrs[i] != null) {
				sb.append("========= begin [" + idx  + "] ===========\n");
				lrs[i].dump(sb);	
				sb.append("========= end [" + idx  + "] ===========\n");
				idx++;
			}
		}
		return sb.toString();
	}
	/**
	 * The new Throwable captures the stack of the thread calling this method, which need not be
	 * the requesting thread.
	 */
	private void printStackTrace(String action) {
		StringWriter s = new StringWriter();
		(new Throwable()).printStackTrace(new PrintWriter(s));
		System.out.println(Thread.currentThread() + " -- " + action + ": " +  s.toString());
	}
}
