package arc.http;

import arc.streams.SizedInputStream;
import arc.utils.KeyValuePair;
import arc.utils.UrlEncode;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for HTTP messages.
 */
public class HttpParser
{
   ////// Public methods

   // Try to read the next request
   public static HttpRequest nextRequest( int proto, int port, HttpInputStream hs ) throws Throwable
   {
      // Read in the first control line
      hs.skipEmptyLines();
      // Returns null when no request line is available.
      if ( !hs.moveToNextLine() )
         return null;

      String method = hs.next();
      if ( method == null )
         throw new EOFException( "Garbage in the stream?" );

      // In "GET /a%20b HTTP/1.1" the URI is decoded to "/a b" before the request is built. A
      // missing version makes getVersion throw EOFException.
      String uri = hs.next();
      String httpVersion = hs.next();
      if ( uri == null )
         throw new EOFException( "Garbage in the stream?" );

      HttpMessage.Version version = getVersion( httpVersion );
      List ctrls = getControls( hs );
      return new HttpRequest( proto, port, method, UrlEncode.decodeUTF8( uri ), version, ctrls, hs );
   }

   // Try to read the next response
   public static HttpRequest nextResponse( HttpInputStream hs ) throws Throwable
   {
      // Read in the first control line
      hs.skipEmptyLines();
      if ( !hs.moveToNextLine() )
         return null;

      String httpVersion = hs.next();  // (HTTP version)
      String statusCode = hs.next();   // (status code)
      // The status text is the rest of the line, so it can hold spaces, as in "Not Found".
      String statusValue = hs.remainder();  // (status value)

      HttpMessage.Version version = getVersion( httpVersion );

      if ( statusCode == null )
         throw new Exception( "Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': "
                            + "missing status code." );

      // The reason phrase may be empty, as in "HTTP/1.1 200".
      if ( statusValue == null )
         statusValue = "";

      int sc;
      try
      {
         sc = Integer.parseInt( statusCode );
      }
      catch ( Throwable t )
      {
         throw new Exception( "Expected HTTP response of the form: 'HTTP/<version> "
                            + "<status code> <status value>': status code is not an integer. Found '" + statusCode + "'" );
      }

      // Controls are read before the status check, so an error body can be read after them.
      List ctrls = getControls( hs );
      HttpRequest httpr = new HttpRequest( 0, 0, null, null, version, ctrls, hs );

      // Only 200 is accepted. Every other code, including 204 and 3xx, throws.
      switch( sc )
      {
      case 200:
         break;

      case 407:
         // Thrown without reading the body.
         throw new Http.ExProxyAuthenticationRequired( statusValue );

      default:
         // See if we have text we can use to help describe the error.
         String info = contentIfText( httpr, hs );
         throw new Http.ExError( Integer.parseInt( statusCode ), statusValue, info );
      }

      return httpr;
   }

   /////// Private methods local to  HttpParser

   // Reads the content as text if it has a known length and a content type,
   // using the content encoding as the character set when one is given.

   private static String contentIfText( HttpRequest httpr, HttpInputStream hs ) throws Throwable
   {
      // When the length is -1 the body is not read. Otherwise at most contentLength bytes are
      // consumed.
      if ( httpr.contentLength() == -1 )
         return null;

      String type = httpr.contentType();
      if ( type == null )
         return null;

      // Content-Encoding is used as the charset name. An unknown name makes InputStreamReader
      // throw. With null, the platform default charset is used.
      String enc = httpr.contentEncoding();
      BufferedReader r;

      if ( enc == null )
      {
         r = new BufferedReader( new InputStreamReader( new SizedInputStream( hs.stream(), httpr.contentLength() ) ) );
      }
      else
      {
         r = new BufferedReader( new InputStreamReader( new SizedInputStream( hs.stream(), httpr.contentLength() ), enc ) );
      }

      StringBuffer sb = new StringBuffer();

      // readLine drops line breaks, so the lines are joined with nothing between them.
      for( String line = r.readLine(); line != null; line = r.readLine() )
         sb.append( line );

      return sb.toString();
   }

   /**
    * Extracts the HTTP version from a string. String come in the form "HTTPS/x.y"
    * or "HTTP/x.y".
    */
   private static HttpMessage.Version getVersion( String version ) throws Throwable
   {
      if ( version == null )
         throw new EOFException();

      // lastIndexOf keeps only the text after the final slash: "HTTP/1.1" gives "1.1". "HTTP/2"
      // has no dot and throws. Non-numeric parts throw NumberFormatException.
      int idx = version.lastIndexOf( '/' );
      if ( idx == -1 )
         throw new Exception( "Expected HTTP version token. Found '" + version + "'" );

      version = version.substring( idx+1 );

      idx = version.indexOf( '.' );
      if ( idx == -1 )
         throw new Exception( "Expected HTTP version token. Found '" + version + "'" );

      return new HttpMessage.Version( Integer.parseInt( version.substring( 0, idx ) ), Integer.parseInt( version.substring( idx+1 ) ) );
   }

   /**
    * Exctracts all HTTP controls on the input stream.
    *
    * @return a list of KeyValuePair objects found on the stream, or null if there are none.
    */
   private static List getControls( HttpInputStream hs ) throws Throwable
   {
      List ctrls = null;

      while ( hs.moveToNextLine() )
      {
         String key = hs.next();
         // "Host: x" gives the key "Host". In "Host : x" the separate ":" token is skipped. The
         // first colon is the split point, so "Host:a:1 b" gives "Host" and "a:1 b".
         int idx = key.indexOf( ':' );
         String rest = "";
         if ( idx == -1 )
            hs.next();          // Skip over the colon.
         else
         {
            rest = key.substring( idx+1 );
            key = key.substring( 0, idx );
         }

         String value = hs.remainder();
         if ( rest.length() > 0 )
            value = ( value == null ) ? rest : rest + " " + value;

         if ( ctrls == null )
            ctrls = new ArrayList( 8 );
         // Repeated keys are kept in order. The list stays null when no control lines follow.
         ctrls.add( new KeyValuePair( key, value ) );
      }
      return ctrls;
   }
}
