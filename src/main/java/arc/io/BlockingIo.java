/*
 * Keeps a shared, lock-guarded list of in-progress blocking IO operations and, on request, asks
 * each one to cancel itself if it has timed out. initialize starts a named thread running
 * BlockingIoMonitor; callers register operations with add and unregister them with remove.
 */
package arc.io;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BlockingIo {

    private static LinkedList<BlockingIoOperation> _ops = new LinkedList<BlockingIoOperation>();

    public static void initialize() {
        Thread t = new Thread(new BlockingIoMonitor(), "Blocking IO Monitor");
        t.start();
    }

    public static void add(BlockingIoOperation op) {
        synchronized (_ops) {
            _ops.add(op);
        }
    }

    public static void remove(BlockingIoOperation op) {
        synchronized (_ops) {
            _ops.remove(op);
        }
    }

    public static void checkForTimeouts() {
        List<BlockingIoOperation> ops;
        synchronized (_ops) {
            // Iterating over a copy means the lock is not held while the callbacks run, and an add
            // or remove made during them cannot break the loop.
            ops = new ArrayList<BlockingIoOperation>(_ops);
        }
        for (BlockingIoOperation op : ops) {
            op.cancelBlockingOperationIfTimedOut();
        }
    }

}
