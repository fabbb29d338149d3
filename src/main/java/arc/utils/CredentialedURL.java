package arc.utils;

/**
 * A URL together with the user and password to reach it with. The URL is kept as given: no
 * credentials are taken out of it here (a protocol handler may do that).
 */
public class CredentialedURL {

    public CredentialedURL(String url) {
        this(url, null, null);
    }

    public CredentialedURL(String url, String user, String pass) {
        _url = url;
        _user = user;
        _pass = pass;
    }

    /**
     * True when a user is given. The password may then be null or empty.
     */
    public boolean hasCredentials() {
        return _user != null;
    }

    public String path() {
        return _url;
    }

    public String user() {
        return _user;
    }

    public String password() {
        return _pass;
    }

    public String toString() {
        return _url;
    }

    private String _url;
    private String _user;
    private String _pass;
}
