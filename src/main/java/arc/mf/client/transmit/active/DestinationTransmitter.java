/*
 * Sends collections, objects, object parts and symlinks to one server end point over several
 * parallel connections. The constructor starts one thread per allowed connection, and each thread
 * hands its task to NetworkProtocol.connectWithProtocol. Callers queue requests through the
 * transmit methods, and any connected task's transmit loop takes the next request from the shared
 * bounded queue. terminate queues one end marker per task. waitToComplete then blocks until every
 * task has connected and then disconnected, or rethrows the first error any task recorded.
 */
package arc.mf.client.transmit.active;

import arc.io.NetworkDataBuffer;
import arc.mf.client.transmit.TransmitChannelStatistics;
import arc.mf.client.transmit.TransmitDestinationStatistics;
import arc.mf.client.transmit.TransmitObjectAttributes;
import arc.mf.client.transmit.util.BufferPool;
import arc.streams.StreamUtil;
import arc.utils.ListUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DestinationTransmitter {

    /**
     * This is a sentinel that transmit compares by identity, so its execute body never runs.
     */
    private static final TransmitRequest TERMINATE = new TransmitRequest() {

        @Override
        public long execute(NetworkDataBuffer db, OutputStream os) {

            return 0;
        }
    };

    private String _targetHost;
    private TransmitSession _ts;
    private ServerEndPoint _ep;
    private boolean _checkSum;
    private List<TransmitTask> _tasks;
    /**
     * The queue is bounded at 1000, so producers wait in addNewRequest() while it is full.
     */
    private LinkedBlockingQueue<TransmitRequest> _requests = new LinkedBlockingQueue<TransmitRequest>(1000);
    /**
     * Counts objects announced with reserveForObject that are not yet queued. The object, part and
     * symlink methods decrement it after queuing, while transmitCollection leaves it unchanged.
     */
    private AtomicInteger _reservations = new AtomicInteger();
    /**
     * Both counters are changed only under the monitor and compared with the number of tasks in
     * waitToComplete.
     */
    private int _connected;
    /**
     * Stays -1 until setSendBufferSize is called. It is reported in statistics next to the end
     * point's own send buffer size.
     */
    private int _sendBufferSize = -1;
    private int _terminated;
    /**
     * Holds the first error from any task. It is volatile so that addNewRequest can read it
     * without taking the lock.
     */
    private volatile Throwable _error;

    public DestinationTransmitter(TransmitSession ts, boolean checkSum, ServerEndPoint ep) {

        _targetHost = ep.address();
        _ts = ts;
        _ep = ep;
        _checkSum = checkSum;
        int maxNbConnections = ep.maxNumberOfConnections();
        for (int i = 0; i < maxNbConnections; i++) {
            TransmitTask tt = new TransmitTask(this);
            _tasks = ListUtil.addTo(_tasks, tt);
        }
        // Threads start only after every task is in the list, so the size used by terminate and
        // waitToComplete is fixed before any connection runs.
        for (TransmitTask tt : _tasks) {
            Thread t = new Thread(tt, "Transmit [" + ts.id() + "] transmitter");
            t.start();
        }
    }

    public int pending() {

        // For example, 5 queued requests plus 2 reservations give 7. Between a reservation and its
        // request being queued, the object is counted once in one part or the other.
        return _requests.size() + _reservations.intValue();
    }

    public void reserveForObject() {

        _reservations.incrementAndGet();
    }

    public int sendBufferSize() {

        return _sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {

        this._sendBufferSize = sendBufferSize;
    }

    public void transmitCollection(final long oid, final String path, final TransmitObjectAttributes attrs)
            throws Throwable {

        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                return NetworkProtocol.transmitCollection(db, os, oid, path, _checkSum, attrs);
            }
        });
    }

    public void transmitObject(final long oid, final String path, final byte[] data, final int length,
            final boolean deallocate, final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                // When deallocate is set, the array goes back to BufferPool after the send, even
                // if sending throws. The caller must not touch the array after handing it over.
                try {
                    return NetworkProtocol.transmitObject(db, os, oid, path, data, length, _checkSum, attrs);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        // The reservation is released only after the request is in the queue. If addNewRequest
        // throws, the reservation stays counted.
        _reservations.decrementAndGet();
    }

    public void transmitObjectInitialPart(final long oid, final String path, final long nbParts,
            final long objectLength, final byte[] data, final int length, final boolean deallocate,
            final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                try {
                    return NetworkProtocol.transmitObjectInitialPart(db, os, oid, path, nbParts, objectLength, data,
                            length, _checkSum, attrs);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        _reservations.decrementAndGet();
    }

    public void transmitObjectSubsequentPart(final long oid, final long offset, final byte[] data, final int length,
            final boolean deallocate) throws Throwable {

        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                try {
                    return NetworkProtocol.transmitObjectSubsequentPart(db, os, oid, offset, data, length, _checkSum);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        _reservations.decrementAndGet();
    }

    public void transmitSymlink(final long oid, final String path, final String target,
            final TransmitObjectAttributes attrs) throws Throwable {

        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                return NetworkProtocol.transmitSymlink(db, os, oid, path, target, _checkSum, attrs);
            }
        });
        _reservations.decrementAndGet();
    }

    public TransmitDestinationStatistics statistics() {

        return new TransmitDestinationStatistics(_ts.destinationName(), _targetHost, _ep.sendBufferSize(),
                _sendBufferSize, _checkSum, _requests.size(), channelStatistics());
    }

    public List<TransmitChannelStatistics> channelStatistics() {

        // Returns null when no tasks were created.
        if (_tasks == null) {
            return null;
        }
        List<TransmitChannelStatistics> css = new ArrayList<TransmitChannelStatistics>(_tasks.size());
        for (TransmitTask tt : _tasks) {
            css.add(new TransmitChannelStatistics(tt.numberOfExecutions(), tt.numberOfBytes()));
        }
        return css;
    }

    public void terminate() throws Throwable {

        // Each task consumes exactly one end marker and then returns, so one marker per task stops
        // them all.
        for (int i = 0; i < _tasks.size(); i++) {
            addNewRequest(TERMINATE);
        }
    }

    /**
     * Waits while the queue stays full. Once a task has recorded an error, that error is thrown
     * instead, as no task may be left to take the request; an interruption is thrown as well.
     */
    private void addNewRequest(TransmitRequest r) throws Throwable {
        // The one-second timeout lets a blocked producer check for a recorded error each second
        // instead of waiting forever on a queue no task drains.
        while (!_requests.offer(r, 1, TimeUnit.SECONDS)) {
            if (_error != null) {
                throw _error;
            }
        }
    }

    private void connectAndTransmit(TransmitTask tt) {
        try {
            NetworkProtocol.connectWithProtocol(_ts, this, tt, _ep, _ts.readTimeout());
        } catch (Throwable t) {
            failedToConnect(t);
        }
    }

    private synchronized void failedToConnect(Throwable t) {

        // Only the first error is kept. notifyAll wakes waitToComplete so it can rethrow that
        // error.
        if (_error == null) {
            _error = t;
        }
        notifyAll();
    }

    private synchronized void failedToTransmit(Throwable t) {

        if (_error == null) {
            _error = t;
        }
        notifyAll();
    }

    private synchronized void connected() {

        _connected++;
        notifyAll();
    }

    private synchronized void disconnected() {

        _terminated++;
        notifyAll();
    }

    public long pingTime() throws Throwable {

        return _ep.ping();
    }

    protected void transmit(TransmitTask tt, NetworkDataBuffer db, OutputStream os, InputStream is) throws Throwable {

        // The task is counted as connected before it takes any request. The finally block counts
        // it as disconnected on every exit path, so waitToComplete's loops can finish.
        connected();
        boolean transmitting = true;
        try {
            while (transmitting) {
                TransmitRequest r = null;
                try {
                    // take blocks until a request arrives. An interruption leaves r null and the
                    // loop simply waits again.
                    r = _requests.take();
                } catch (InterruptedException ie) {
                    // ignore
                }
                if (r != null) {
                    if (r == TERMINATE) {
                        sendEndOfTransmit(db, os, is);
                        return;
                    }
                    // The returned length is added to this task's byte count for channel
                    // statistics.
                    long length = r.execute(db, os);
                    tt.executedRequest(length);
                }
            }
        } catch (Throwable t) {
            // The error is recorded before it is rethrown, so blocked producers and waitToComplete
            // see it.
            failedToTransmit(t);
            throw t;
        } finally {
            disconnected();
        }
    }

    /**
     * Sends the end-of-transmit marker and reads the reply. It then reads a fixed 44-byte trailer
     * of one int and five longs (4 + 5 × 8 = 44) into the buffer; the values are read in order and
     * not kept.
     */
    private void sendEndOfTransmit(NetworkDataBuffer db, OutputStream os, InputStream is) throws Throwable {
        NetworkProtocol.transmitObjectEnd(db, os);
        NetworkProtocol.readReply(db, is);
        db.setPosition(0);
        StreamUtil.readFully(is, db.data(), 0, 44);
        db.getInt(); // position 0
        db.getLong(); // position 4
        db.getLong(); // position 12
        db.getLong(); // position 20
        db.getLong(); // position 28
        db.getLong(); // position 36
    }

    public synchronized void waitToComplete() throws Throwable {
        if (_error != null) {
            throw _error;
        }
        // Waits first for all tasks to connect, then for all to disconnect. Interruptions of wait
        // are ignored, and the error is checked again on each wake.
        while (_connected < _tasks.size()) {
            if (_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable t) {
                // ignore
            }
        }
        while (_terminated < _tasks.size()) {
            if (_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * Runs one connection on its own thread. Its counters are written only by that thread through
     * executedRequest and are volatile so statistics can read them from other threads.
     */
    protected static class TransmitTask implements Runnable {

        private DestinationTransmitter _dt;
        private volatile long _executed;
        private volatile long _bytes;

        private TransmitTask(DestinationTransmitter dt) {

            _dt = dt;
        }

        public long numberOfExecutions() {

            return _executed;
        }

        public long numberOfBytes() {

            return _bytes;
        }

        @Override
        public void run() {

            _dt.connectAndTransmit(this);
        }

        protected void executedRequest(long bytes) {

            _executed++;
            _bytes += bytes;

        }
    }

    protected static interface TransmitRequest {

        /**
         * The returned value is added to the executing task's byte count.
         */
        long execute(NetworkDataBuffer db, OutputStream os) throws Throwable;
    }
}
