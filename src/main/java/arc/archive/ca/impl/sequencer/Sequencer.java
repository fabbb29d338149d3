package arc.archive.ca.impl.sequencer;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.Producer;
import arc.utils.AbortCheck;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reorders chunks so the downstream consumer receives them in (entry id, chunk id) order. Chunks
 * ahead of the expected one wait in a cache, and a caller blocks while its chunk lies beyond the
 * window of _maxLength chunks.
 */
public class Sequencer implements Consumer, Producer, ConsumerErrorListener {

    // stores the identifier of an Entry and a Chunk and is used to order
    // the cached chunks.
    private static class ChunkKey implements Comparable<ChunkKey> {

        private long _eid;
        private long _cid;

        public ChunkKey(long eid, long cid) {
            _eid = eid;
            _cid = cid;
        }

        public long entryId() {
            return _eid;
        }

        public long chunkId() {
            return _cid;
        }

        /**
         * Orders by entry id, then chunk id, so the TreeMap keeps chunks in consumption order;
         * [E=1, C=9] sorts before [E=2, C=0].
         */
        @Override
        public int compareTo(ChunkKey ok) {
            // Compare the numbers
            if (entryId() < ok.entryId()) {
                return -1;
            }
            if (entryId() > ok.entryId()) {
                return 1;
            }
            if (chunkId() < ok.chunkId()) {
                return -1;
            }
            if (chunkId() > ok.chunkId()) {
                return 1;
            }
            return 0;
        }

        public boolean matches(Chunk c) {
            if (entryId() != c.entry().id()) {
                return false;
            }
            return chunkId() == c.id();
        }

        @Override
        public String toString() {
            return "[E=" + entryId() + ", C=" + chunkId() + "]";
        }
    }

    // ChunkKey active: key of the next chunk expected to be consumed
    private ChunkKey _active = new ChunkKey(1, 0);

    // long activeSeq: active sequence ID from the consumer
    private long _activeSeq;

    // long nbResets: number of times sequencer resets to start new sequence
    private long _nbResets;

    // <map><ChunkKey, Chunk> cached: Chunks to be consumed later
    private Map<ChunkKey, Chunk> _cached = new TreeMap<ChunkKey, Chunk>();

    // int maxLength: maximum number of chunks we can cached
    private int _maxLength;

    // int blocked: how many threads want to execute consume
    private int _blocked;

    // boolean terminated: indicates whether the sequencer has been terminated
    private boolean _terminated;

    // Throwable error: if an error occurs in this Sequencer
    private Throwable _error;

    // Consumer c: the consumer that does the consuming
    private Consumer _c;

    public Sequencer(int maxLength) {
        _maxLength = maxLength;
        _blocked = 0;
        _terminated = false;
    }

    public synchronized void setMaxLength(int max) {
        _maxLength = max;
    }

    // register the consumer
    @Override
    public void setConsumer(Consumer c) {
        // Registers this sequencer as the consumer's error listener so consumer errors reach
        // notifyOfConsumerError and wake blocked callers.
        _c = c;
        _c.add(this);
    }

    // Check if the chunk falls within the window_length of the active Chunk's
    // entry. Return true if we are within the window, false otherwise.
    private boolean inWindow(Chunk c) {
        // With _active [E=3, C=10] and _maxLength 4, chunks 10 to 13 of entry 3 are in the window;
        // chunk 14, or any chunk of another entry, is not.
        if (_active.entryId() != c.entry().id()) {
            return false;
        }
        if (c.id() >= (_active.chunkId() + _maxLength)) {
            return false;
        }
        return true;
    }

    public synchronized void terminate() {
        _terminated = true;
        // stop blocked threads
        notifyAll();
    }

    public void setLastChunkId(long eid, long cid) {}

    /**
     * Consume Chunk c if within the window, queue it otherwise.
     */
    @Override
    public synchronized void consume(Chunk c, AbortCheck ac) throws Throwable {
        // test first for termination
        if (_terminated) {
            return;
        }
        // test the abort flag
        if (ac != null && ac.hasBeenAborted()) {
            return;
        }
        // If an error has been set, throw it to dispatcher
        if (_error != null) {
            throw _error;
        }

        // Consume Chunk c if within the window. Blocks while the current
        // window is full.
        if (!consumeNow(c, ac)) {
            boolean addToCache = true;
            while (!inWindow(c)) {
                // The reset count is kept before waiting so a sequence restart during the wait is
                // detected and this chunk is dropped instead of being cached into the new
                // sequence.
                long nbr = _nbResets;

                // Tell anyone we are waiting
                _blocked++;
                try {
                    // Wait releases the monitor. notifyAll wakes every waiter, so the loop
                    // re-tests the window after each wake-up.
                    wait();
                } catch (Throwable e) {
                    // Just ignore it. This consume method will return
                } finally {
                    // Tell anyone we are no longer waiting
                    _blocked--;
                }

                // If the chunk got posted when terminated, just return
                // without adding it
                if (_terminated == true) {
                    return;
                }

                // If there was an error, just forward it
                // and return without adding chunk
                if (_error != null) {
                    throw _error;
                }

                // If we have been waiting for chunks from
                // a sequence that has been cleared, we are
                // also done and don't need to add this chunk
                if (nbr != _nbResets) {
                    return;
                }
            }
            // Before we put the chunk in the cache, check that the waiting
            // has not caused the the chunk to be ready to be consumed
            // immediately
            if (consumeNow(c, ac)) {
                addToCache = false;
            }

            if (addToCache) {
                // The chunk must be cached. Do not cache the chunk if it was
                // just consumed.
                ChunkKey ck = new ChunkKey(c.entry().id(), c.id());
                _cached.put(ck, c);
            }
        }
    }

    /**
     * Consume Chunk c if active, returns false if it isn't.
     */
    private boolean consumeNow(Chunk c, AbortCheck ac) throws Throwable {
        // If the active entry is null, initialize to chunk received
        if ((_active == null) || (c.id() == -1)) {
            // A chunk id of -1 marks the end of a sequence. That chunk, or a cleared _active,
            // restarts at chunk 0 of the chunk's entry and adopts its sequence. Bumping _nbResets
            // makes blocked callers abandon their chunks.
            _active = new ChunkKey(c.entry().id(), 0);
            _activeSeq = c.sequence();
            _nbResets++;
            // Flush the cache, this sequence is over
            if (_cached.size() > 0) {
                _cached.clear();
            }
            // If any threads are waiting, tell to to all wake up.
            if (_blocked > 0) {
                notifyAll();
            }
            // If the new chunk was an end-of-sequence,
            // return with success
            if (c.id() == -1) {
                return true;
            }
        }

        // The sequence number must correspond to the one of last chunk
        // posted in the current active window (Use the last active Chunk
        // ID for this!). If not, then we are parsing the beginning of a new
        // sequence, so cached chunks should be ignored.
        if (c.sequence() != _activeSeq) {
            // Returning true tells consume the chunk is handled, so this chunk is neither passed
            // on nor cached.
            return true;
        }

        // Must use _active first in case there was a reset on a new sequence
        if (!_active.matches(c)) {
            return false;
        }

        // Otherwise, we are in sequence so consume current chunk
        _c.consume(c, ac);
        ChunkKey ck;
        // After a last chunk the next expected key is chunk 0 of the following entry id; [E=4,
        // C=7] marked last leads to [E=5, C=0].
        if (c.last() || c.firstAndLast()) {
            ck = new ChunkKey(c.entry().id() + 1, 0);
        } else {
            ck = new ChunkKey(c.entry().id(), c.id() + 1);
        }
        // Drain every cached chunk that is now contiguous with the one just consumed, removing
        // each before passing it on.
        Chunk nc = _cached.get(ck);

        // continue trying to consume chunks in the chunk cache
        while (nc != null) {
            // We can remove now the new cached chunk and consume it
            _cached.remove(ck);
            _c.consume(nc, ac);

            if (nc.last() || nc.firstAndLast()) {
                ck = new ChunkKey(ck.entryId() + 1, 0);
            } else {
                ck = new ChunkKey(ck.entryId(), ck.chunkId() + 1);
            }
            nc = _cached.get(ck);
        }

        // Fix the active entry cid and eid
        _active = ck;

        // if another thread waiting
        if (_blocked > 0) {
            // The window has moved, so waiting callers must re-test inWindow.
            notifyAll();
        }
        return true;
    }

    @Override
    public synchronized void discardAll(Chunk c) {
        // Only the expected chunk triggers a discard. Clearing _active makes the next consumeNow
        // restart at chunk 0 of the arriving chunk's entry. Bumping _nbResets makes blocked
        // callers abandon their chunks.
        if ((_active != null) && _active.matches(c)) {
            _cached.remove(_active);
            _active = null;
            _nbResets++;
            notifyAll(); // In case any threads are waiting...
            return;
        }
    }

    /**
     * Only the chunk at the active key, plus any contiguous cached chunks consumeNow drains after
     * it, is passed on; everything else in the cache is dropped.
     */
    public synchronized void flush() throws Throwable {
        // Flush the cache, consuming the active chunk if it is cached
        if (_active != null) {
            Chunk c = _cached.get(_active);
            if (c != null) {
                consumeNow(c, null);
            }
        }
        _cached.clear();
    }

    @Override
    public void begin() throws Throwable {
        _c.begin();
    }

    @Override
    public synchronized void end() throws Throwable {
        // Flush the cache if any..
        flush();
        // With _active cleared, the next chunk consumed starts a new sequence, and callers woken
        // by the flush abandon their chunks.
        _active = null;
        _nbResets++;
    }

    private void dump() {
        System.out.println("Sequence: ");
        for (ChunkKey ck : _cached.keySet()) {
            System.out.println(" C: " + ck);
        }
        System.out.println(" W: E=" + _active.entryId() + " ["
                + _active.chunkId() + ".."
                + (_active.chunkId() + _maxLength - 1) + "] "
                + _maxLength);
    }

    @Override
    public void add(ConsumerErrorListener e) {
    }

    @Override
    public synchronized void notifyOfConsumerError(Consumer c, Throwable e) {
        // The stored error is thrown to the next caller of consume and to blocked callers once
        // they wake.
        _error = e;
        notifyAll();
    }

    @Override
    public void remove(ConsumerErrorListener e) {
    }
}
