/*
 * Maps the four supported HTTP methods to lowercase names; asArray lists them in declaration
 * order, and fromString matches case-insensitively.
 */
package arc.http;

public enum HttpVerb
{
    GET("get"),
    POST("post"),
    PUT("put"),
    DELETE("delete");


    private String _value;


    HttpVerb(String value) {
        _value = value;
    }

    public String value() {
        return _value;
    }

    public static String[] asArray()
    {
        int i = 0;
        String[] v = new String[values().length];
        for (HttpVerb hv : HttpVerb.values())
            v[i++] = hv.value();

        return v;
    }

    public static HttpVerb fromString(String v) {
        for (HttpVerb hv : HttpVerb.values()) {
            if (hv.value().equalsIgnoreCase(v))
                return hv;
        }
        // Unknown or null input falls back to GET, e.g. "PATCH" gives GET.
        return HttpVerb.GET;
    }
}
