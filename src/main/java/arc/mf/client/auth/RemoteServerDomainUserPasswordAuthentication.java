/*
 * Holds a domain, user and password and authorizes a server connection by passing all three to the
 * connection's connect call, returning that call's result.
 */
package arc.mf.client.auth;

import arc.mf.client.ServerClient;

public class RemoteServerDomainUserPasswordAuthentication implements RemoteServerAuthentication {

    private String _domain;
    private String _user;
    private String _pass;

    public RemoteServerDomainUserPasswordAuthentication(String domain, String user, String pass) {

        _domain = domain;
        _user = user;
        _pass = pass;
    }

    public String domain() {

        return _domain;
    }

    public String user() {

        return _user;
    }

    public boolean passwordIsSet() {

        // The password may be null. It is passed to connect unchanged either way.
        return _pass != null;
    }

    public String password() {

        return _pass;
    }

    @Override
    public String authorize(ServerClient.Connection cxn) throws Throwable {
        return cxn.connect(_domain, _user, _pass);
    }
}
