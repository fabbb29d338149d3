/*
 * Turns exceptions raised while connecting or logging in into FailureInfo messages for the user.
 * mapThrowable unwraps WrappedException, then tests the throwable against authentication,
 * authorization, network, remote-server and SSL types in a fixed order and takes the first match.
 * SSL exceptions go to a static helper that inspects the handshake cause and message text. The
 * login dialog supplies the host name shown when a host cannot be resolved, and anything unmatched
 * becomes a fatal failure listing every message in the cause chain.
 */
package arc.mf.client.gui;

import arc.exception.FailureInfo;
import arc.exception.ThrowableMapper;
import arc.exception.WrappedException;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.network.secure.ExEmptyTrustStore;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class ConnectionFailureMapper implements ThrowableMapper {

    /**
     * Read only for unknown-host failures, to choose between the proxy name and the server name
     * from the dialog's current settings.
     */
    private final LoginDialog _loginDialog;

    public ConnectionFailureMapper(LoginDialog loginDialog) {

        _loginDialog = loginDialog;
    }

    @Override
    public FailureInfo mapThrowable(Throwable t) {

        FailureInfo fi;

        // If WrappedException is reported, get the cause
        if (t instanceof WrappedException) {
            // Maps the cause instead of the wrapper, so nested wrappers are peeled one level per
            // call until a non-wrapper is reached.
            fi = mapThrowable(t.getCause());
        } else if (t instanceof ServerClient.ExAuthenticationFailure) {
            fi = new FailureInfo("Authentication failure");
        } else if (t instanceof ServerClient.ExAuthenticationFailureAttemptsRemain) {
            ServerClient.ExAuthenticationFailureAttemptsRemain far = (ServerClient.ExAuthenticationFailureAttemptsRemain) t;
            // The count is formatted with %s, so 2 attempts gives "Authentication failure, 2
            // attempts remaining".
            fi = new FailureInfo(String.format("Authentication failure, %s attempts remaining", far.attemptsRemaining()));
        } else if (t instanceof ServerClient.ExAuthenticationPasswordExpired) {
            fi = new FailureInfo("Authentication failure, password expired");
        } else if (t instanceof ServerClient.ExAuthenticationFailureLocked) {
            fi = new FailureInfo("Account locked, contact administrator");
        } else if (t instanceof ServerClient.ExNotAuthorized) {
            fi = new FailureInfo("Not authorized: " + t.getMessage());
        } else if (t instanceof UnknownHostException) {
            // The message names whichever host the dialog is configured to contact: the proxy when
            // proxy use is on, otherwise the server.
            if (_loginDialog.useProxyServer()) {
                fi = new FailureInfo(String.format("Proxy server '%s' is unknown", _loginDialog.proxyServer()));
            } else {
                fi = new FailureInfo(String.format("Server '%s' is unknown", _loginDialog.server()));
            }
        } else if (t instanceof ConnectException) {
            fi = new FailureInfo("Service unavailable");
        } else if (t instanceof RemoteServer.ExConnect) {
            fi = new FailureInfo("Cannot establish connection to server");
        } else if (t instanceof RemoteServer.ExSSLConnect) {
            fi = new FailureInfo("Cannot establish connection to server using SSL");
        } else if (t instanceof SSLException) {
            fi = getFailureInfo((SSLException) t);
        } else {
            // Joins the message of the throwable and of each cause with newlines: "A" caused by
            // "B" caused by "C" gives "A\nB\nC", used as both summary and detail.
            String msg = t.getLocalizedMessage();
            Throwable cause = t.getCause();
            while (cause != null) {
                msg += "\n" + cause.getLocalizedMessage();
                cause = cause.getCause();
            }
            fi = new FailureInfo(msg, msg, FailureInfo.Severity.FATAL);
        }

        return fi;
    }

    private static FailureInfo getFailureInfo(SSLException rootException) {

        // Located in javax.net.ssl.* (not in arc/exception)
        // javax.net.ssl.SSLKeyException (ssl problem with rsa key)
        // javax.net.ssl.SSLHandshakeException (ssl negotiation failed or ssl protocol failed)
        // javax.net.ssl.SSLPeerUnverifiedException (when trying to extract server's peer certificates chain)
        // javax.net.ssl.SSLProtocolException
        FailureInfo fi;
        // Only handshake failures are broken down further; every other SSLException subtype gets
        // one generic fatal result.
        if (rootException instanceof SSLHandshakeException) {
            String msg = rootException.getMessage();
            Throwable cause = rootException.getCause();
            // The cause is checked before the message text, and the empty trust store case is
            // tested ahead of the broader CertificateException case.
            if (cause instanceof ExEmptyTrustStore) {
                fi = new FailureInfo("No local trust certificates installed.",
                        "<html>Install the server certificate into the local trust store to allow SSL connection.</html>");
            } else if (cause instanceof CertificateException) {
                // The handshake message is embedded in the HTML detail so the user sees the
                // underlying validation error.
                fi = new FailureInfo("Failed to validate server certificate.",
                        "<html><p>" + msg
                                + "</p><p>Ensure that the server certificate is installed in the local trust store.</p></html>");
            } else if (msg.contains("bad_certificate")) {
                fi = new FailureInfo("Server failed to validate client certificate.",
                        "<html>Ensure that you have an identity installed in the local trust store and <br/>"
                                + "that the certificate is installed in the trust store of the server.</html>");
            } else {
                // Within this helper, only this branch and the non-handshake branch pass FATAL
                // explicitly.
                fi = new FailureInfo("Failed to negotiate SSL security.",
                        "<html>Could not negotiate SSL configuration with the server.<br/>Contact your administrator.</html>",
                        FailureInfo.Severity.FATAL);
            }
        } else {
            fi = new FailureInfo("SSL connection failed",
                    "<html>SSL connection could not be established.<br/>Contact your administrator.</html>",
                    FailureInfo.Severity.FATAL);
        }
        return fi;
    }
}
