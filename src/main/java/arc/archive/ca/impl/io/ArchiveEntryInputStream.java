/*
 * Presents one archive entry's data as a stream by buffering chunks in a small bounded queue
 * between a producer thread and a reader. The producer calls add(), which blocks while maxNbChunks
 * chunks are queued and requires chunk ids to arrive in order from zero. Readers drain the queue
 * through read() or copyTo() and block while it is empty. A chunk flagged last marks the end of
 * data and is never copied. setError() and close() wake all waiters so that blocked calls can
 * throw or return.
 */
package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Chunk;
import arc.streams.DirectCopyTo;
import arc.streams.LongInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class ArchiveEntryInputStream extends LongInputStream implements DirectCopyTo {

  private ArchiveEntry _e;

  private long _read;

  private List<Chunk> _chunks;

  /**
   * Offset within the head chunk of bytes already handed to the reader.
   */
  private int _cidx;
  
  private byte[] _bb;

  private Throwable _error;

  private boolean _eos;

  private int _maxNbChunks;
  
  /**
   * Id that the next added chunk must carry.
   */
  private long _next;

  public ArchiveEntryInputStream(ArchiveEntry e, int maxNbChunks) {
    _e = e;
    _read = 0;
    _chunks = new LinkedList<Chunk>();
    _cidx = 0;
    _bb = new byte[1];
    _error = null;
    _eos = false;
    _maxNbChunks = maxNbChunks;
    _next = 0;
  }

  @Override
  public long remaining() {
    if (_eos) {
      return 0;
    }
    long length = length();
    if (length == -1) {
      return -1;
    } else {
      // For example, a size of 100 with 30 bytes read gives 70.
      return length - _read;
    }
  }

  @Override
  public long length() {
    return _e.size();
  }

  @Override
  public int read() throws IOException {
    int nr = read(_bb, 0, 1);
    while (nr == 0) {
      nr = read(_bb, 0, 1);
    }
    if (nr == -1) {
      return -1;
    }

    int bb = _bb[0];
    // Maps the signed byte into 0..255, so -1 becomes 255.
    if (bb < 0) {
      bb += 256;
    }
    return bb;

  }

  @Override
  public synchronized int read(byte[] b, int off, int length) throws IOException {
    if (_eos) {
      return -1;
    }
    int read = 0;
    int remain = length;
    while (remain > 0) {
      if (_error != null) {
        throw new IOException(_error);
      }
      while (_chunks.isEmpty()) {
        if (_eos) {
          throw new EOFException();
        }
        if (_error != null) {
          throw new IOException(_error);
        }
        /*
         * There is no chunks - just return what we have (if anything),
         * otherwise wait for them
         */
        if (read > 0) {
          return read;
        }
        try {
          // wait() releases the monitor so add() can run, and interrupts are ignored because the
          // loop rechecks its state.
          wait();
        } catch (Throwable t) {
        }
      }
      Chunk c = _chunks.get(0);
      if (c.last()) {
        /*
         * This is the last chunk - we can't consume it till we have reached the
         * end while reading
         */
        _chunks.remove(0);
        _eos = true;
        if (read == 0) {
          return -1;
        } else {
          return read;
        }
      }
      // Copies at most what is left in the head chunk: with a length of 10, _cidx 6 and remain 8,
      // rsize is 4.
      int chunkRemain = c.length() - _cidx;
      int rsize = remain;
      if (rsize > chunkRemain) {
        rsize = chunkRemain;
      }
      c.copyDataFrom(_cidx, b, off, rsize);
      off += rsize;
      read += rsize;
      remain -= rsize;
      _read += rsize;
      _cidx += rsize;
      if (_cidx == c.length()) {
        _chunks.remove(0);
        _cidx = 0;
        // Wakes a producer blocked in add() now that the queue has shrunk.
        notifyAll();
      }
    }
    return read;
  }

  private synchronized Chunk next() throws IOException {
    if (_eos) {
      return null;
    }
    if (_error != null) {
      throw new IOException(_error);
    }
    while (_chunks.isEmpty()) {
      if (_eos) {
        throw new EOFException();
      }
      if (_error != null) {
        throw new IOException(_error);
      }
      /*
       * There is no chunks - wait for them
       */
      try {
        wait();
      } catch (Throwable t) {
      }
    }
    return _chunks.get(0);
  }

  private synchronized void remove() {
    _chunks.remove(0);
    notifyAll();    
  }
  
  /**
   * Writes each queued chunk whole to os until the last chunk and returns the bytes written, which
   * is 0 if the stream has already ended.
   */
  @Override
  public long copyTo(OutputStream os) throws IOException {
    long total = 0;
    Chunk c = next();
    while (c != null) {
      if (c.last()) {
        _eos = true;
        remove();
        return total;
      }
      total += c.copyDataTo(os);
      remove();
      c = next();
    }
    return total;
  }

  // Add a new chunk to this entry
  protected synchronized void add(Chunk c) {
    while (_chunks.size() >= _maxNbChunks) {
      if (_eos) {
        return;
      }
      try {
        wait();
      } catch (Throwable t) {
      }
    }
    
    // Any gap or repeat in the ids throws instead of queueing the chunk.
    if (this._next != c.id()) {
      throw new AssertionError("Invalid chunk in sequence: " + c);
    }
    
    this._next++;
    
    _chunks.add(c);
    notifyAll();
  }

  protected synchronized void setError(Throwable t) {
    _error = t;
    notifyAll();
  }

  @Override
  public synchronized void close() throws IOException {
    if (_eos) {
      return;
    }
    // Queued chunks stay in place, but later reads return -1 and a full add() returns.
    _eos = true;
    notifyAll();
  }

}
