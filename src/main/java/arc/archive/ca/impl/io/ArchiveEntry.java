package arc.archive.ca.impl.io;

import arc.archive.ArchiveInput;
import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.mime.MimeType;
import arc.streams.LongInputStream;
import arc.streams.NullInputStream;
import arc.utils.AbortCheck;
import arc.utils.StringUtil;

import java.io.IOException;

/**
 * One entry of an archive read through ArchiveReader, starting at chunk _c. Its data can be
 * streamed or passed through only once, because the reader cannot go back.
 */
public class ArchiveEntry implements ArchiveInput.Entry {

  private ArchiveReader _ar;

  private Chunk _c;

  private ArchiveEntryInputStream _s;

  private boolean _streamRequested;

  public ArchiveEntry(ArchiveReader ar, Chunk c) {
    _ar = ar;
    _c = c;
    _s = null;
    _streamRequested = false;
  }

  @Override
  public String name() {
    return _c.entry().path();
  }

  @Override
  public String mimeType() {
    MimeType mt = _c.entry().type();
    if (mt == null) {
      return null;
    }
    return mt.name();
  }

  @Override
  public long size() {
    return _c.entry().size();
  }

  @Override
  public LongInputStream stream() throws Throwable {
    // A repeated call returns the same object. For an empty entry, or after close(), that is null.
    if (_streamRequested)
    /*
     * Note: this is not exactly true because the user may have requested the stream and subsequently closed it.
     * Anyway, many entries can't be restarted from scratch, so we have to keep track of the fact that it was reqested or not
     */
    {
      return _s;
    }
    _streamRequested = true;
    // A chunk that is both first and last holds the whole entry and carries no data.
    if (_c.firstAndLast()) {
      // The entry is empty so consume it to reach the next one and return an empty InputStream
      _ar.produce(_c);
      return new NullInputStream(0L);
    }

    // Create the stream
    _s = new ArchiveEntryInputStream(this, 4) {
      @Override
      public void close() throws IOException {
        super.close();
        _ar.discardAll(_c);
      }
    };

    // Chunks reach the stream through consume(). Production stops once close() has cleared _s.
    _ar.produceAll(_c, new AbortCheck() {
      @Override
      public boolean hasBeenAborted() {
        return ArchiveEntry.this.closed();
      }
    }, new ArchiveReader.ErrorHandler() {
      @Override
      public void setError(Throwable t) {
        // Passing the error to the stream wakes a blocked reader, which then throws.
        if (ArchiveEntry.this._s != null) {
          ArchiveEntry.this._s.setError(t);
        }
      }
    });
    return _s;
  }

  public boolean streamHasBeenConsumed() {
    if (_streamRequested)
    /*
     * Note: this is not exactly true because the user may have requested the stream and subsequently closed it.
     * Anyway, many entries can't be restarted from scratch, so we have to keep track of the fact that it was reqested or not
     */
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isDirectory() {
    // Directories are recognised only by this MIME type marker.
    return StringUtil.equals(_c.entry().mimeType(), "//DIRECTORY//");
  }

  // Consume a chunk that is part of the stream
  public void consume(Chunk c) {
    // Read once, as close() may clear _s meanwhile
    ArchiveEntryInputStream s = _s;
    if (s != null) {
      s.add(c);
    }
  }

  /**
   * Also true before any stream has been created.
   */
  private synchronized boolean closed() {
    if (_s == null) {
      return true;
    }
    return false;
  }

  // Close the entry - this can be called by the user of the entry that decides to close the entry or
  // by the ArchiveReader when it is shutting down
  public synchronized void close() throws IOException {
    if (_s == null) {
      return;
    }
    _s.close();
    _s = null;
  }

  /**
   * Forwards every chunk of this entry to the consumer, re-tagged with id, and stops after the
   * chunk flagged last.
   */
  public void passThroughTo(long id, Consumer c) throws Throwable {
    if (_c != null) {
      if (!_c.haveData()) {
        _ar.readData(_c);
      }
      consume(id, _c, c);
      if (_c.last()) {
        return;
      }
      // Clearing _c stops a later call from sending the first chunk again.
      _c = null;
    }
    // Read all the chunks till we reach the last one (i.e. the one that indicates the end of the entry)
    Chunk cc = _ar.next(ArchiveReader.ChunkDataAction.READ);
    while (cc != null) {
      consume(id, cc, c);
      if (cc.last()) {
        break;
      }
      cc = _ar.next(ArchiveReader.ChunkDataAction.READ);
    }
  }

  private void consume(long id, Chunk c, Consumer consumer) throws Throwable {
    // The copy shares the source's transform type and data. A CRC is set only when the source has
    // one.
    Chunk cc = c.clone(id);
    cc.setData(c.transformType(), c.data(), c.length());
    if (c.haveCRC()) {
      cc.setCRC(c.crc());
    }
    consumer.consume(cc, new AbortCheck() {

      @Override
      public boolean hasBeenAborted() {
        return ArchiveEntry.this.closed();
      }

    });
  }

  // Consume all the remaining chunks upto the next entry
  public void skipAllRemaining() throws Throwable {
    //
    // Note: if the stream of the entry as been requested - we can't skip so this is
    // a no-op because it will be done by the ArchiveEntryInputStream::close()
    // method
    //
    if (_streamRequested) {
      return;
    }
    _ar.skipAll(_c);
  }

}
