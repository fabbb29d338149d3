package arc.mf.client;

/**
 * What RemoteServer.connect needs to reach a server and log on. A port of -1 is unset.
 */
public class Configuration {

    public static enum Transport {
        TCPIP, HTTP, HTTPS, HTTPS_TRUSTED, HTTPS_UNTRUSTED
    }

    private Transport _transport;
    private String _host;
    private int _port = -1;
    private String _proxyHost;
    private int _proxyPort = -1;
    private String _proxyUser;
    private String _proxyPassword;
    private String _domain;
    private String _user;
    private String _password;
    private String _token;
    private String _tokenApp;

    public Transport transport() {

        return _transport;
    }

    public String host() {

        return _host;
    }

    public int port() {

        return _port;
    }

    public String proxyHost() {

        return _proxyHost;
    }

    public int proxyPort() {

        return _proxyPort;
    }

    public String proxyUser() {

        return _proxyUser;
    }

    public String proxyPassword() {

        return _proxyPassword;
    }

    public String domain() {

        return _domain;
    }

    public String user() {

        return _user;
    }

    public String password() {

        return _password;
    }

    public String token() {

        return _token;
    }

    public String tokenApp() {

        return _tokenApp;
    }
}
