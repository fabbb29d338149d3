package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.Producer;
import arc.mime.MimeType;
import arc.utils.AbortCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each chunk to a transform chosen by MIME type and runs transforms on worker tasks, at most
 * _maxTasks at once. Chunks with no transform go to the consumer on the calling thread.
 */
public class TransformSelector implements Consumer, Producer {

    public static final int DEFAULT_MAX_TASKS = 8;

    // Map<MimeType, TransformFactory> txs: the map of transform factories
    private Map<MimeType, TransformFactory> _txs = new HashMap<MimeType, TransformFactory>();

    // TransformFactory dt: the default transform
    private TransformFactory _dt = null;

    // Consumer c: the consumer that does the consuming
    private Consumer _c = null;

    // List<Transform> tasks: the list of transform tasks ready to consume
    // Transform objects
    private List<TransformTask> _tasks = null;

    // int activeTaskCount: number of active tasks
    private int _activeTaskCount = 0;

    // int maxTasks: maximum number of tasks for this class
    private int _maxTasks;

    // Throwable error: the error thrown by a TransformTask
    private volatile Throwable _error;

    // boolean inverse: set to true for decoding
    private boolean _inverse;

    // boolean terminated: indicates whether the selector has been terminated
    private boolean _terminated;

    // Object tcLock: object used for synchronization when modifying task count.
    private Object _tcLock = new Object();

    public TransformSelector(boolean inverse) {
        // One task per processor, capped at DEFAULT_MAX_TASKS: 16 processors give 8 tasks, 4 give
        // 4.
        int mts = Runtime.getRuntime().availableProcessors();
        if (mts > DEFAULT_MAX_TASKS) {
            mts = DEFAULT_MAX_TASKS;
        }
        _maxTasks = mts;
        _error = null;
        _inverse = inverse;
        _terminated = false;
    }

    public void setDefaultTransform(TransformFactory tf) {
        _dt = tf;
    }

    public synchronized void setMaxTasks(int nb) {
        _maxTasks = nb;
    }

    // register the consumer
    @Override
    public void setConsumer(Consumer c) {
        _c = c;
    }

    private synchronized void checkIfTerminatedOrThereIsAnError() throws Throwable {
        // If an error has been set, throw it to dispatcher
        if (_error != null) {
            throw _error;
        }
    }

    @Override
    public void consume(Chunk c, AbortCheck ac) throws Throwable {
        checkIfTerminatedOrThereIsAnError();
        // Find a Transform object for this chunk, if any.
        Transform t = null;
        // Only try to instantiate a transform if the chunk has data!
        if (c.haveData()) {
            // Decoding picks the inverse by the transform type recorded on the chunk; encoding
            // picks by the entry's MIME type, then falls back to the default factory.
            if (_inverse) {
                t = TransformRegistry.inverseFor(c.transformType(), _c);
            } else {
                t = transformFor(c.entry().type());
                // If there is not transform excat match,
                // then try the default transform (if set)
                if (t == null && _dt != null) {
                    t = _dt.instantiate(_c);
                }
            }
            // Make sure the Transform that was retreived can handle this chunk
            if (t != null && !t.sensibleFor(c)) {
                t = null;
            }
        }

        // If a transform was be found, create a task and add to the list
        // of tasks being worked on. If there is no applicable transform,
        // just pass onto the consumer directly.
        if (t == null) {
            addTransformTask(null, c, ac);
            return;
        }
        // Must make sure we don't run more than the maximum number of
        // tasks.  Release the blocking task count as needed.
        incNbTasks();
        if (!addTransformTask(t, c, ac)) {
            decNbTasks();
        }
    }

    // Get the transform to use for type mt
    private Transform transformFor(MimeType mt) {
        if (mt == null) {
            return null;
        }

        TransformFactory tx = _txs.get(mt);
        if (tx == null) {
            // No transform for this mime type was registered.
            // Get the super type and keep looking recursively.
            try {
                // Walks up the super types until a factory is registered. An exception from
                // superType ends the search with no transform.
                MimeType st = mt.superType();
                if (st == null) {
                    return null;
                }
                return transformFor(st);
            } catch (Throwable t) {
                // ignore
            }
            // No super type is registered either.
            return null;
        }
        return tx.instantiate(_c);
    }

    private void incNbTasks() {
        synchronized (_tcLock) {
            // Loops because notifyAll wakes every waiter; interrupts are swallowed and the wait
            // resumes.
            while (_activeTaskCount >= _maxTasks) {
                try {
                    _tcLock.wait();
                } catch (Throwable ignore) {
                }
            }
            _activeTaskCount++;
        }
    }

    public void decNbTasks() {
        decNbTasks(1);
    }

    private void decNbTasks(int nb) {
        synchronized (_tcLock) {
            _activeTaskCount -= nb;
            _tcLock.notifyAll();
        }
    }

    // Find a free task and assign it the transform object
    private boolean addTransformTask(Transform t, Chunk c, AbortCheck ac) throws Throwable {
        if (_terminated) {
            return false;
        }
        if (t == null) {
            _c.consume(c, ac);
            return true;
        }
        if (_tasks == null) {
            _tasks = new ArrayList<TransformTask>();
        }
        // An existing task is reused when execute accepts the chunk. Otherwise a new thread is
        // started, and tasks are never removed from the list.
        for (TransformTask tt : _tasks) {
            if (tt.execute(t, c, ac)) {
                return true;
            }
        }
        TransformTask tt = new TransformTask(this, t, c, ac);
        _tasks.add(tt);
        Thread thread = new Thread(tt, "Archive Transform");
        thread.start();
        return true;
    }

    protected void finished(TransformTask task) {
        decNbTasks();
    }

    protected void finished(TransformTask task, Throwable t) {
        // The stored error is thrown from the next call to consume.
        _error = t;
        decNbTasks();
    }

    @Override
    public void begin() throws Throwable {
        _c.begin();
    }

    /**
     * Setting the flag and copying happen under one lock, and the copy lets flush iterate outside
     * it.
     */
    private synchronized List<TransformTask> activeTasks(boolean terminated) {
        if (terminated) {
            _terminated = true;
        }
        return new ArrayList<TransformTask>(_tasks);
    }

    private void flush(boolean terminate) {
        if (_tasks == null) {
            return;
        }
        List<TransformTask> tasks = activeTasks(terminate);
        for (TransformTask tt : tasks) {
            if (terminate) {
                tt.terminate();
            }
            // Once an error is set, remaining tasks are not waited for.
            if (_error == null) {
                tt.waitToFinish();
            }
        }
        decNbTasks(tasks.size());
    }

    @Override
    public void end() {
        flush(true);
    }

    public boolean hasError() {
        if (_error == null) {
            return false;
        }
        return true;
    }

    @Override
    public void add(ConsumerErrorListener el) {
    }

    @Override
    public void remove(ConsumerErrorListener el) {
    }

    @Override
    public void discardAll(Chunk c) {
        _c.discardAll(c);
    }
}
