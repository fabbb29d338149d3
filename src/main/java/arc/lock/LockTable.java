package arc.lock;

import arc.utils.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class adds the bookkeeping necessary to locate or create a 
 * lock based on a key.  It also ensures thread safety when creating
 * and destroying locks.  If a lock desired by a caller does not 
 * exist at the time a thread requests access, the lock is defined
 * whether or not it is subsequently granted.  Once a lock is
 * no-longer needed it can be destroyed.  A lock is destroyed if
 * there are no-longer threads associated with it; specifically
 * those that requested it or hold it.  To support this behavior
 * this class does a referrence count.
 */
public class LockTable {
	public static class ExTooManyLockReleases extends Exception {
		public ExTooManyLockReleases(NamedLock lock) {
			super("The lock '" + lock.key() + "' has been released too many times");
		}
	}
	
	/**
	 * Tables are keyed by name, so a second table with the same name replaces the first one in
	 * this registry.
	 */
	private static Map<String, LockTable> _lockTables = new HashMap<String, LockTable>();
	private static LockTableExternalState _es = null;
	private String _name;

	private HashMap<Object, NamedLock> _locks;
	
	public LockTable(String name) {
		_name = name;
		_locks = new HashMap<Object, NamedLock>();
		addLockTable(this);
	}

	public static void setExternalStateDump(LockTableExternalState es) {
		_es = es;
	}

	
	public String name() {
		return _name;
	}
	/**
	 * Returns a snapshot of the current lock tables.
	 */
	public static synchronized Collection<LockTable> lockTables() {
		// A copy is returned so callers can iterate without holding the class monitor while each
		// table's dump takes its own monitor.
		return new ArrayList<LockTable>(_lockTables.values());
	}

	/**
	 * The state source is whatever setExternalStateDump() last stored; if it is null, the
	 * external-state section is left out.
	 */
	protected static String dumpTablesAndExternalState() {
		return LockTable.dumpTables(_es);
	}
	
	public static String dumpTablesToString() {
		return dumpTablesToString(null);
	}
	
	public static String dumpTablesToString(LockTableExternalState es) {
		StringBuffer sb = new StringBuffer();
		sb.append("===============(B) LOCK TABLES DUMP ================== \n");
		sb.append("\n");
		sb.append("  At: ");
		sb.append(DateTime.currentTimeAsString(true));
		sb.append("\n\n");
		
		Collection<LockTable> tables = LockTable.lockTables();
		Iterator<LockTable> it = tables.iterator();
		while (it.hasNext()) {
			LockTable lt = it.next();
			lt.dump(sb);
			sb.append("\n");
		}

		if (es != null) {
			String state = es.dumpExternalState();
			if (state != null) {
				sb.append(state);
			}
		}
		
		sb.append("===============(E) LOCK TABLES DUMP ================== \n");
		return sb.toString();
	}
	public static String dumpTables() {
		return LockTable.dumpTables(null);
	}

	/**
	 * The dump is both printed to standard output and returned.
	 */
	private static String dumpTables(LockTableExternalState es) {
		String ltd = LockTable.dumpTablesToString(es);
		System.out.println(ltd);
		return ltd;
	}
	public synchronized void dump(StringBuffer sb) {
		sb.append("  Lock Table: ");
		sb.append(this.name());
		sb.append("\n");				
				
		// Dump out each lock
		Collection<NamedLock> locks = _locks.values();
		Iterator<NamedLock> it = locks.iterator();
		while (it.hasNext()) {
			NamedLock nl = it.next();
			nl.dump(sb);
			sb.append("\n");
		}
	}

	/**
	 * Every call increments the count, even for an existing lock, so each find() must be paired
	 * with exactly one release().
	 */
	public synchronized NamedLock find(Object key) {
		NamedLock l = _locks.get(key);
		// If not known to table create a new one
		if (l == null) {
			// We currently dont check if the key has a hashcode that supports locking
			l = new NamedLock(this, key, null);
			_locks.put(key, l);
		}
		
		// Record interest in the lock
		l.incRc();

		return l;
	}
	public synchronized Collection<NamedLock> locks() {
		return new ArrayList<NamedLock>(_locks.values());
	}

	/**
	 * Decrements the reference count on the lock. 
	 * Important for this to be a synchronized call. Don't allow new lookups while in this code.
	 */
	public synchronized void release(NamedLock lock) throws Throwable {
		// decrement
		int x = lock.decRc();
						
		if (x < 0) {
			throw new ExTooManyLockReleases(lock);
		} else if (x == 0) {
			// If no-longer interested in the lock - so remove it from the table
			_locks.remove(lock.key());
		}
	}

	// Static so it shares the class monitor used by lockTables()
	synchronized private static void addLockTable(LockTable t) {
		_lockTables.put(t.name(), t);
	}

}
