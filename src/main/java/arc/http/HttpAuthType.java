/*
 * Names the HTTP authentication schemes, each paired with its header spelling; lookup by name
 * ignores case.
 */
package arc.http;

public enum HttpAuthType
{
    BASIC("Basic"),
    DIGEST("Digest"),
    NTLM("NTLM"),
    OAUTH("OAuth");
    
    private HttpAuthType(String value)
    {
        _value = value;
    }
    
    public String value() {
        return _value;
    }
    
    /**
     * @return the value of each element in the enumeration in all lowercase
     */
    public static String[] asArray()
    {
        int i = 0;
        String[] v = new String[HttpAuthType.values().length];
        for (HttpAuthType hv : HttpAuthType.values()) {
            // Entries follow declaration order, giving "basic", "digest", "ntlm", "oauth".
            v[i++] = hv.value().toLowerCase();
        }
        return v;
    }
    
    public static HttpAuthType fromString(String v) {
        for (HttpAuthType hv : HttpAuthType.values()) {
            if (hv.value().equalsIgnoreCase(v)) {
                return hv;
            }
        }
        // Unknown or null input yields null rather than an exception.
        return null;
    }

    private String _value;
}
