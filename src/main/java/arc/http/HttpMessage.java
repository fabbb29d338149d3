/*
 * Holds an HTTP message's version and an ordered list of header pairs, here called controls.
 * Lookups compare keys case-insensitively and return the first match. Adding a key that is already
 * present appends the new value after a comma, or replaces it when asked. The list is created
 * lazily and a null list reads as no headers. The cookie set is parsed from the Cookie header on
 * first request and cached from then on.
 */
package arc.http;

import arc.utils.KeyValuePair;
import arc.utils.ListUtil;
import arc.utils.StringUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the type and version of a message sent or received via the HTTP
 * protocol.
 * @see HttpRequest
 */

public class HttpMessage
{
   ////// Public constants
   public static final int MAX_COOKIE_AGE = 60*30;

   public static final char ARG_DELIMITER = '?';
   public static final char ARG_PAIR_DELIMITER = '&';
   public static final char FORM_URL_ARG_DELIMITER = '&';

   ////// HTTP-specific client-server communication constants
   public static final String CONTROL_ACCEPT = "Accept";
   public static final String CONTROL_ACCEPT_ENCODING = "Accept-Encoding";
   public static final String CONTROL_CONTENT_TYPE = "Content-Type";
   public static final String CONTROL_CONTENT_LOCATION = "Content-Location";
   public static final String CONTROL_CONTENT_LENGTH = "Content-Length";
   public static final String CONTROL_CONTENT_ENCODING = "Content-Encoding";
   public static final String CONTROL_LOCATION = "Location";
   public static final String CONTROL_SET_COOKIE = "Set-Cookie";
   public static final String CONTROL_COOKIE = "Cookie";
   public static final String CONTROL_REFERRER = "Referer";
   public static final String CONTROL_RETRY_AFTER = "Retry-After";
   public static final String CONTROL_CACHE_CONTROL = "Cache-Control";
   public static final String CONTROL_TRANSFER_ENCODING = "Transfer-Encoding";
   public static final String CONTROL_CONNECTION = "Connection";
   public static final String CONTROL_HOST = "Host";
   public static final String CONTROL_EXPIRES = "Expires";
   public static final String CONTROL_EXPECT = "Expect";
   public static final String CONTROL_AUTHENTICATE = "WWW-Authenticate";
   public static final String CONTROL_AUTHORIZATION = "Authorization";
   public static final String CONTROL_LAST_MODIFIED = "Last-Modified";
   public static final String CONTROL_ETAG = "ETag";
   public static final String CONTROL_VIA = "Via";
   public static final String CONTROL_X_FORWARDED_FOR = "X-Forwarded-For";
   public static final String CONTROL_KEEP_ALIVE = "Keep-Alive";
   public static final String CONTROL_SERVER = "Server";
   public static final String CONTROL_DATE = "Date";
   public static final String CONTROL_NONCE = "Nonce";
   public static final String CONTROL_OPAQUE = "Opaque";
   public static final String CONTROL_PRAGMA = "Pragma";
   public static final String CONTROL_USER_AGENT = "User-Agent";
   public static final String CONTROL_IF_MODIFIED_SINCE = "If-Modified-Since";

   public static final String CONTROL_ORIGIN = "Origin";
   public static final String CONTROL_ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
   public static final String CONTROL_ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";
   public static final String CONTROL_ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
   public static final String CONTROL_ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
   public static final String CONTROL_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
   public static final String CONTROL_ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";

   ////// De facto standards and other useful non-standard HTTP constants
   public static final String X_FORWARDED_FOR = "X-Forwarded-For";       // De facto std
   public static final String X_FORWARDED_HOST = "X-Forwarded-Host";     // De facto std
   public static final String X_FORWARDED_SERVER = "X-Forwarded-Server"; // De facto std

   /**
    * Major and minor protocol numbers; the fields are package-private, so only classes in this
    * package read them.
    */
   public static class Version
   {
      public Version( int major, int minor ) { this.major = major; this.minor = minor; }
      int major;
      int minor;
   }
   
   ////// Public constructors
   public HttpMessage( Version version )
   {
      _version = version;
      // Null until addControl or controls() creates the list; each reader treats null as "no
      // headers".
      _controls = null;
   }

   public HttpMessage( Version version, List ctrls )
   {
      _version = version;
      // The caller's list is kept by reference, so later addControl or clearControls calls change
      // that same list. Its elements must be KeyValuePair objects or the casts below fail.
      _controls = ctrls;
   }

   ////// Public methods
   public Version version() { return _version; }

   public boolean haveControlKey( String key )
   {
      if ( _controls == null )
         return false;
      
      for( int i = 0; i < _controls.size(); i++ )
      {
         KeyValuePair kvp = (KeyValuePair)_controls.get( i );
         if ( kvp.key().equalsIgnoreCase( key ) )
            return true;
      }
      return false;
   }

   /**
    * A missing header passes null to StringUtil.equalsIgnoreCase; only a value matching "chunked"
    * there gives true.
    */
   public boolean hasChunkedInput()
   {
      String te = controlValue( CONTROL_TRANSFER_ENCODING );
      if ( StringUtil.equalsIgnoreCase( te, "chunked" ) )
         return true;
      else
         return false;
   }

   /**
    * Linear scan returning the first match, so if a list passed to the constructor holds the same
    * key twice, the later entry is never returned here.
    */
   public String controlValue( String key )
   {
      if ( _controls == null )
         return null;
      
      for( int i = 0; i < _controls.size(); i++ )
      {
         KeyValuePair kvp = (KeyValuePair)_controls.get( i );
         if ( kvp.key().equalsIgnoreCase( key ) )
            return kvp.value();
      }
      return null;
   }

   /**
    * Returns null rather than an empty map when there are no controls. Map keys keep their stored
    * case and are case-sensitive, so "Host" and "host" become separate entries, while an exact
    * duplicate key keeps the later value.
    */
   public Map<String,String> controlValues()
   {
      if ( ListUtil.isEmpty( _controls ) )
         return null;

      Map<String,String> headers = new HashMap<String, String>( _controls.size() );
      for( int i = 0; i < _controls.size(); i++ )
      {
         KeyValuePair kvp = (KeyValuePair)_controls.get( i );
         headers.put( kvp.key(), kvp.value() );
      }

      return headers;
   }

   // Adds the control to the end of the list. If the control already exists,
   // the new value is added to the existing data.
   public void addControl( String key, String value )
   {
      addControl( key, value, false );
   }

   /**
    * Example: with "Accept: text/html" stored, addControl("accept", "text/plain") gives
    * "text/html,text/plain" under the original key "Accept"; with replace set, the value becomes
    * "text/plain".
    */
   public void addControl( String key, String value, boolean replace )
   {
      if ( _controls == null )
         _controls = new ArrayList( 8 );
      
      KeyValuePair kvp = null;
      for( int i = 0; i < _controls.size(); i++ )
      {
         KeyValuePair kv = (KeyValuePair)_controls.get( i );
         if ( kv.key().equalsIgnoreCase( key ) )
         {
            kvp = kv;
            break;
         }
      }
      
      // New keys go at the end, so header order follows insertion order.
      if ( kvp == null )
         _controls.add( kvp = new KeyValuePair( key, value ) );
      else
         if ( replace )
            kvp.setValue( value );
         else
            kvp.setValue( kvp.value() + "," + value );
   }

   /**
    * Empties the list in place, which also empties a list handed to the constructor.
    */
   protected void clearControls()
   {
      if ( _controls != null )
         _controls.clear();
   }

   /**
    * Returns a new, modifiable list of keys in stored order; changing it does not affect this
    * message.
    */
   public Collection controlKeys()
   {
      if ( _controls == null )
         return new ArrayList();

      List controls = new ArrayList( _controls.size() );
      for( int i = 0; i < _controls.size(); i++ )
      {
         KeyValuePair kvp = (KeyValuePair)_controls.get( i );
         controls.add( kvp.key() );
      }

      return controls;
   }

   /**
    * Never returns null. The returned view cannot be changed, but it reflects later addControl
    * calls.
    */
   public Collection controls()
   {
      if ( _controls == null )
         _controls = new ArrayList( 8 );
      return Collections.unmodifiableCollection( _controls );
   }

   /**
    * Absent header and null value count as equal; an absent header never equals a non-null value.
    * Otherwise the whole value is compared, ignoring case.
    */
   public boolean controlValueEquals( String key, String value )
   {
      String cval = controlValue( key );
      if ( cval == null )
         if ( value == null )
            return true;
         else
            return false;
      else
         return cval.equalsIgnoreCase( value );
   }

   public void displayControls( PrintStream ps )
   {
      displayControls( ps, this );
   }

   /**
    * Being static and synchronized, it locks on the class, so lines from two concurrent calls of
    * this method do not interleave. A null value prints as empty.
    */
   public static synchronized void displayControls( PrintStream ps, HttpMessage msg )
   {
      ps.println( " -- HTTP Controls -- " );
      if ( msg._controls != null )
      {
         for( int i = 0; i < msg._controls.size(); i++ )
         {
            KeyValuePair kvp = (KeyValuePair)msg._controls.get( i );
            String key = kvp.key();
            String value = kvp.value();
            if ( value == null )
               value = "";
            ps.println( "  " + key + ": " + value );
         }
      }
      ps.println( " ------------------- " );
   }

   /**
    * Does nothing here; subclasses may override it to release resources.
    */
   public void discard() throws Throwable
   {
   }

   ////// HttpMessage-Internal stuff

   private Version _version;
   private List _controls;
   /**
    * Cache for cookie(); stays null until cookie() is first called.
    */
   private HttpCookieSet _cookie;

   /**
    * Reads only the cache, so it returns false until cookie() has been called, even if a Cookie
    * header is present.
    */
   public boolean haveCookie()
   {
      if ( _cookie == null || _cookie.size() == 0 )
         return false;
      else
         return true;
   }

   public HttpCookieSet cookie()
   {
      // Parsed once from the current Cookie header, which may be absent; later changes to that
      // header are not picked up.
      if ( _cookie == null )
         _cookie = HttpCookieSet.createFrom( controlValue( CONTROL_COOKIE ) );
      return _cookie;
   }
}
