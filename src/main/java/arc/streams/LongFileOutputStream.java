/*
 * Writes a local file through the FileChannel of a RandomAccessFile, so the channel position and
 * seekTo decide where each write lands. Whether writes are synchronous depends on a static mode
 * read when each stream is opened. Opening either truncates the file or appends to it. Opening and
 * closing are reported to StreamMonitor.
 */
package arc.streams;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Implementation of an <code>LongOutputStream</code> that lays atop
 * a local file.
 * 
 */
public class LongFileOutputStream extends LongOutputStream {
  /**
   * Shared by all instances, so setSyncWrites affects only streams opened afterwards; "rwd" makes
   * RandomAccessFile write file content synchronously to the device.
   */
  private static String         _omode = "rw";
  
  private File                  _file;
  private RandomAccessFile      _out;
  private FileChannel           _channel;
  private byte[]                _bb;
  
  
  
  public static void setSyncWrites(boolean sw) {
    if (sw) _omode = "rwd";
    else    _omode = "rw";
  }
  
  
  
  public LongFileOutputStream(File file) throws Throwable { this(file,false); }
   
  public LongFileOutputStream(File file,boolean append) throws Throwable {
    _file    = file;
    _out     = new RandomAccessFile(file,_omode);
    _channel = _out.getChannel();
    _bb      = new byte[1];
    long length = _out.length();
    
    // In append mode existing content is kept and writing starts at the end; otherwise the file is
    // cut to zero length. A new or empty file needs neither.
    if (length > 0) {
      if (append) { _out.seek(length); }
      else        { _out.setLength(0); }
    }
    
    StreamMonitor.open(this,_file);
  }
  
  public File file() { return(_file); }

  public long position() { 
    try {
      return(_channel.position()); 
    }
    catch(Throwable t) { return(-1); }
  }
  
  public boolean canSeek() { return(true); }
  
  public void seekTo(long position) throws IOException {
    _channel.position(position);
  }
  
  public void write(byte[] data,int off,int length) throws IOException {
    _channel.write(ByteBuffer.wrap(data,off,length));
  }
  
  public void write(int v) throws IOException {
    // Reuses a one-byte array; only the low 8 bits of v are written.
    _bb[0] = (byte)v;
    _channel.write(ByteBuffer.wrap(_bb));
  }

  /**
   * This class does no buffering of its own, so there is nothing to flush; use force to reach
   * storage.
   */
  public void flush() throws IOException { }
  
  /**
   * With false only content is synced, and metadata such as the modification time may not be.
   */
  public void force(boolean metaData) throws IOException {
    _channel.force(metaData);
  }
  
  public void close() throws IOException {
    if (_out != null) {
      _out.close();
      _out = null;
      StreamMonitor.close(this,_file);
    }
  }
  
  
  // If the output stream is a file output stream, ensure that its data is flushed to physical storage.
  public static boolean syncDataToStorage(OutputStream os) throws IOException {
    // For any other stream type it returns false and does nothing.
    if (os instanceof LongFileOutputStream) {
      LongFileOutputStream fos = (LongFileOutputStream)os;
      fos.force(false);
      return(true);
    }
    else {
      return(false);
    }
  }
}
