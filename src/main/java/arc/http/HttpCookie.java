package arc.http;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * An HTTP cookie is a set of key-value-pairs.
 * <P>
 * Entries are added by calling {@link #add}. Once entries are added the
 * cookie must be added to {@link HttpCookieSet} (or entries simply added 
 * via {@link HttpCookieSet#add(String,String)} which is simpler).
 * <P>
 * Entries are deleted with {@link #remove}. Setting a max age of 0 with
 * {@link #setMaxAge} tells the client to discard the cookie.
 * <P>
 * The raw string value of the cookie can be obtained by {@link #toString}.
 * For the <code>mflux</code> cookie this joins the entries with
 * <code>|</code> and encodes the result.
 */
public class HttpCookie
{
    public static final String MY_COOKIE_NAME       = "mflux";

    /**
     * An entry within an HTTP cookie. A cookie has one or more entries.
     * Cookies are required to be represented in an encoded fashion, but
     * entries are not.
     */
    public static class Entry {
        public Entry(String name,String value) {
            _name = name;
            _value = value;
        }

        public String name() {
            return _name;
        }

        public String value() {
            return _value;
        }
        
        public void setValue(String value) {
            _value = value;
        }
        
        private String   _name;
        private String   _value;
    }

    /**
     * Creates a cookie with the specified name.
     *
     * @param name   the name of the cookie
     */
    public HttpCookie(String name) {
        _name = name;
        _entries = null;
        _maxAge = HttpMessage.MAX_COOKIE_AGE;
        _path = "/";
    }

    /**
     * The name of this cookie.
     */
    public String name() {
        return _name;
    }
    
    /**
     * Sets the lifespan of the cookie[s]. This determine how long the
     * cookie will be stored by the client for. Set to 0 to immediately
     * delete cookies.
     *
     * @param age   number of seconds to use cookies for. Set to 0 to
     *              discard the cookies
     */
    public void setMaxAge(int age) {
        _maxAge = age;
    }

    /**
     * Defines the path that this cookie is valid within
     *
     * @param path   the path to use for the cookie (default <code>/</code>)
     */
    public void setPath(String path) {
        _path = path;
    }
    
    /**
     * Returns the number of values held inside this cookie
     */
    public int size() {
        if (_entries == null) {
            return 0;
        } else {
            return _entries.size();
        }
    }
    
    /**
     * Adds a named entry to the cookie, or replaces its value if already
     * occuring.
     *
     * @param key    the name of the cookie entry
     * @param value  the value of the cookie to add (or null to delete)
     */
    public void add(String key,String value) {
        add(new Entry(key,value),true);
    }
    
    /**
     * Adds a name entry to the cookie, or replaces its value if already
     * occuring.
     * 
     * @param entry  the entry to add
     */
    public void add(Entry entry) {
        add(entry,true);
    }
    
    /**
     * Adds a named entry to the cookie, or replaces its value if already
     * occuring. If the cookie entry is already there, and <code>replace</code> is
     * <code>false</code> then the value is not replaced.
     * 
     * @param entry    the entry to add
     * @param replace  <code>true</code> to replace, otherwise it ignored
     */
    public void add(Entry entry,boolean replace) {
        if (_entries == null) {
            _entries = new ArrayList<Entry>();
        }
        // try replace
        boolean found = false;
        for (Iterator it = _entries.iterator();it.hasNext();) {
            Entry e = (Entry) it.next();
            if (e.name().equals(entry.name())) {
                if (replace) {
                    e.setValue(entry.value());
                }
                found = true;
                break;
            }
        }
        if (!found) {
            _entries.add(entry);
        }
    }
    
    /**
     * Adds all cookie entries in <code>oc</code>. If the cookie is already
     * there then the value is replaced if <code>replace</code> is
     * <code>true</code> otherwise it ignored.
     *
     * @param oc       the cookie to append to this cookie
     * @param replace  <code>true</code> to replace, otherwise it ignored
     */
    public void add(HttpCookie oc,boolean replace) {
        if (oc == null) {
            return;
        }
        if (oc.entries() == null) {
            return;
        }
        for (Iterator it=oc.entries().iterator();it.hasNext();) {
            Entry e = (Entry) it.next();
            add(e,replace);
        }
    }
    
    /**
     * Removes the name/value pair associated with <code>name</code> if it
     * exists.  
     *
     * @param name   the name of the cookie to erase
     */
    public void remove(String name) {
        if (_entries == null) {
            return;
        }
        for (Iterator it = _entries.iterator();it.hasNext();) {
            Entry e = (Entry) it.next();
            if (e.name().equals(name)) {
                it.remove();
                break;
            }
        }
    }
    
    /**
     * @return a live collection of the entries in this cookie
     */
    public Collection<Entry> entries() {
        // todo: should not return live set
        return _entries;
    }
    
    /**
     * Returns the cookie entry associated with the <i>name</i> or null
     * if that is not defined.
     */
    public Entry entry(String name) {
        if (_entries == null) {
            return null;
        }
        for (Iterator it = _entries.iterator();it.hasNext();) {
            Entry e = (Entry) it.next();
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * Returns the value of the cookie entry associated with the <i>name</i>
     * or null if that is not defined.
     */
    public String value(String name) {
        Entry e = entry(name);
        if (e == null) {
            return null;
        } else {
            return e.value();
        }
    }

    /**
     * Erases the cookie. Call this and then {@link #toString} to tell the 
     * client to erase the cookie.
     */
    public void erase() {
        if (_entries != null) {
            _entries.clear();
        }
    }
        
    /**
     * Creates a string value of the entire cookie. Only the <code>mflux</code>
     * cookie carries its entries.
     * <P>
     * For an <code>mflux</code> cookie with the entry <code>herbs</code> of
     * value <code>meat</code> this would generate the cookie string: 
     * <pre>
     * &nbsp; mflux=herbs_7cmeat; Version=1 ; Max-Age=1800 ; Path=/
     * </pre>
     */
    public String toString() {
        String value = "";
        if (_entries != null) {
            boolean first = true;
            for (Iterator it=_entries.iterator();it.hasNext();) {
                Entry e = (Entry) it.next();
                if (e.value() != null) {
                    if (first) {
                        first = false;
                    } else {
                        value += "|";
                    }
                    value += e.name() + "|" + e.value();
                }
            }
        }
        String val = name() + "=";
        if (_name.equals(MY_COOKIE_NAME)) {
            val += encode(value);
        }
        val += "; Version=1 ; Max-Age=" + _maxAge + " ; Path=" + _path;
        return val;
    }
    
    //--------------------------------------------------------------------

    protected static String encode(String val) {
        StringBuilder sb = new StringBuilder(val.length() * 2);
        final int len = val.length();
        for (int i = 0;i < len;i++) {
            char ch = val.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append("_");
                sb.append(ch > 0xFF ? String.format("u%04x",(int)ch) : String.format("%02x",(int)ch));
            }         
        }
        return sb.toString();
    }
    
    protected static String decode(String val) {
        StringBuilder sb = new StringBuilder(val.length() * 2);
        final int len = val.length();
        for (int i = 0;i < len;i++) {
            char ch = val.charAt(i);
            switch (ch) {
            case '_':
                boolean wide = (val.charAt(i+1) == 'u');
                ch = (char) Integer.parseInt(wide ? val.substring(i+2,i+6) : val.substring(i+1,i+3),16);
                i += wide ? 5 : 2;
                break;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private String _name;
    private String _path;
    private int    _maxAge;
    private Collection<Entry> _entries;
}
