/*
 * Writes HTTP output through a buffered PrintStream: CRLF-terminated lines, raw body text, and
 * generator output either plain or chunked. Nothing is guaranteed to reach the underlying stream
 * until a flush, and PrintStream reports write errors through its error flag instead of throwing.
 */
package arc.http;

import arc.streams.NonCloseOutputStream;
import arc.streams.generator.OutputStreamGenerator;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/*
 * Write HTTP payload to either the client or the server
 */

public class HttpOutputStream extends HttpStream
{
   ////// Static constants
   public static final int DEFAULT_BUFFER_SIZE = 1024;

   ////// Local variables
   private PrintStream _out;

   ////// Constructor
   public HttpOutputStream( OutputStream out )
   {
      this( out, DEFAULT_BUFFER_SIZE );
   }

   public HttpOutputStream( OutputStream out, int bsize )
   {
      _out = new PrintStream( new NonCloseOutputStream( new BufferedOutputStream( out, bsize ) ) );
   }

   ///////////////////////
   // Write a terminated line
   ///////////////////////

   public void writeLine( String line ) throws Throwable
   {
      // A null line writes just CRLF, the blank line that ends a header block.
      if ( line != null )
         _out.print( line );

      // Use \r\n as the line ending, regardless of the system or locale

      _out.print( (char)13 );
      _out.print( (char)10 );
   }

   public void writeBody( String line ) throws Throwable
   {
      if ( line != null )
         _out.print( line );
   }

   ////// Public methods
   public OutputStream stream() { return _out; }

   public void write( String data ) throws Throwable
   {
      _out.print( data );
   }

   public void write( OutputStreamGenerator in, boolean chunked ) throws Throwable
   {
      if ( chunked )
      {
         // Closing this buffer in finally pushes any remaining bytes into the chunked stream and
         // closes it, even if generate throws.
         OutputStream os = new BufferedOutputStream(
             new ChunkedHttpOutputStream( new NonCloseOutputStream( _out ) ), DEFAULT_BUFFER_SIZE );
         try
         {
            in.generate( os, null );
         }
         finally
         {
            os.close();
         }
      }
      else
         in.generate( new NonCloseOutputStream( _out ), null );

      // Flushes so that header and body bytes reach the underlying stream.
      _out.flush();
   }

   public void flush() throws Throwable
   {
      _out.flush();
   }
}
