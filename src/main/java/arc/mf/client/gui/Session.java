package arc.mf.client.gui;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

/**
 * What the desktop client asks of the server outside a logged-on session.
 */
public class Session {

    /**
     * The identity providers of the domain (result of authentication.domain.provider.list),
     * asked without logging on of the server and proxy entered in the default login dialog.
     * Null when there is no default dialog.
     */
    public static XmlDoc.Element providers(String domain) throws Throwable {
        LoginDialog ld = LoginDialog.defaultDialog();
        if (ld == null) {
            return null;
        }
        RemoteServer rs = new RemoteServer(ld.connectionDetails());
        rs.setProxy(ld.proxyDetails());
        ServerClient.Connection cxn = rs.open();
        try {
            XmlStringWriter w = new XmlStringWriter();
            w.add("domain", domain);
            return cxn.execute(ServerClient.SERVICE_PROVIDER_LIST, w.document());
        } finally {
            cxn.close();
        }
    }
}
