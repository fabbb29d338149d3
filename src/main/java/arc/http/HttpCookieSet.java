package arc.http;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A collection of cookies.
 * <P>
 * A set of cookies can be parsed from a string value using
 * {@link #createFrom}.
 * <P>
 * Entries added with {@link #add(String,String)} go into the
 * <code>mflux</code> cookie.
 */
public class HttpCookieSet
{
    public int size() {
        if (_cs == null) {
            return 0;
        }
        return _cs.size();
    }

    public List<HttpCookie> cookies() {
        return _cs;
    }

    /**
     * Returns the cookie of the specified name, or null if it's not been defined
     */
    public HttpCookie cookie(String name) {
        if (_cs == null) {
            return null;
        }
        for (HttpCookie c : _cs) {
            if (c.name().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds a cookie to this set.
     *
     * @param cookie the cookie to add to the set.
     */
    public void add(HttpCookie cookie) {
        if (_cs == null) {
            _cs = new ArrayList<HttpCookie>();
        }
        _cs.add(cookie);
    }

    /**
     * Adds a pair value to the <code>mflux</code> cookie. If this cookie has not been
     * created in this set, then a new one is created. All other cookies are left
     * untouched.
     *
     * @param name   the key of pair value to add to the mflux cookie
     * @param value  the value of the pair value to add
     */
    public void add(String name,String value) {
        HttpCookie c = cookie(HttpCookie.MY_COOKIE_NAME);
        if (c == null) {
            c = new HttpCookie(HttpCookie.MY_COOKIE_NAME);
            add(c);
        }
        c.add(name,value);
    }

    /**
     * Adds the <code>mflux</code> cookie entries contained by <code>c</code> to
     * the <code>mflux</code> cookie of this set, without replacing existing
     * values. All other cookies are unchanged.
     *
     * @param c       the cookie set to append to this cookie
     */
    public void addAllEntries(HttpCookieSet c) {
        if (c == null) {
            return;
        }
        if (c.size() == 0) {
            return;
        }
        // get mflux cookie of other set
        HttpCookie mc = c.cookie(HttpCookie.MY_COOKIE_NAME);
        if ((mc == null) || (mc.size() == 0)) {
            return;
        }
        // get mflux cookie in our set
        HttpCookie mcc = cookie(HttpCookie.MY_COOKIE_NAME);
        if (mcc == null) {
            mcc = new HttpCookie(HttpCookie.MY_COOKIE_NAME);
            add(mcc);
        }
        // add the set of values from other into our set
        mcc.add(mc,false);
    }

    /**
     * Searches all the cookies defined and returns the first value that
     * matches the specified key.
     *
     * @return the value matching the specified key, or null
     */
    public String value(String name) {
        if (_cs == null) {
            return null;
        }
        for (HttpCookie c : _cs) {
            String v = c.value(name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Constructs a set of cookies from a string value, such as a GET request
     * or a POST response.
     *
     * @param cval  a string describing a set of cookies
     * @return the cookie
     */
    public static HttpCookieSet createFrom(String cval) {
        HttpCookieSet cookies = new HttpCookieSet();

        if (cval == null) {
            return cookies;
        }
        
        StringTokenizer ct = new StringTokenizer(cval,";");
        while (ct.hasMoreTokens()) {
            String c = ct.nextToken();
            if (c.endsWith("=")) {
                c = c.substring(0,c.length()-1);
            }
            int idx = c.indexOf('=');
            if (idx != -1) {
                String name = c.substring(0,idx);
                name = name.trim();
                HttpCookie cookie = new HttpCookie(name);
                if (name.equals(HttpCookie.MY_COOKIE_NAME)) {
                    String value = HttpCookie.decode(c.substring(idx+1));
                    String[] st = value.split("\\|",-1);
                    for (int i = 0;i + 1 < st.length;i += 2) {
                        cookie.add(new HttpCookie.Entry(st[i],st[i+1]),true);
                    }
                } else {
                    String value = c.substring(idx+1);
                    cookie.add(new HttpCookie.Entry(name,value),true);
                }
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    //--------------------------------------------------------------------
        
    private List<HttpCookie> _cs;
}
