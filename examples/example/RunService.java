package example;

import arc.mf.client.ConnectionSpec;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.TransportType;
import arc.mf.client.gui.ConnectionFailureMapper;
import arc.mf.client.gui.LoginDialog;
import arc.xml.XmlDoc;

import java.io.File;

/**
 * Example: logs on to a server through RemoteServer, runs one service with optional arguments,
 * input file and output file, prints the result XML and logs off.
 * <p>
 * Usage: RunService HOST PORT TRANSPORT DOMAIN USER PASSWORD SERVICE [-args XML] [-in FILE]
 * [-out FILE], where TRANSPORT is tcpip, http or https.
 * <p>
 * Dialog form: RunService SERVICE [-args XML] [-in FILE] [-out FILE] shows the LoginDialog,
 * logs on with what was entered (a failure is shown in the dialog, which asks again), keeps the
 * dialog's settings and runs the service.
 */
public class RunService {

    public static void main(String[] args) throws Throwable {

        boolean dialog = args.length > 0 && (args.length == 1 || args[1].startsWith("-"));
        if (args.length < 7 && !dialog) {
            System.err.println("Usage: RunService HOST PORT tcpip|http|https DOMAIN USER PASSWORD"
                    + " SERVICE [-args XML] [-in FILE] [-out FILE]");
            System.err.println("   or: RunService SERVICE [-args XML] [-in FILE] [-out FILE]");
            System.exit(1);
        }
        String xml = null;
        ServerClient.Input in = null;
        ServerClient.Output out = null;
        for (int i = dialog ? 1 : 7; i < args.length; i += 2) {
            if (args[i].equals("-args")) {
                xml = args[i + 1];
            } else if (args[i].equals("-in")) {
                in = new ServerClient.FileInput(new File(args[i + 1]));
            } else if (args[i].equals("-out")) {
                out = new ServerClient.FileOutput(new File(args[i + 1]));
            } else {
                throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (dialog) {
            LoginDialog ld = new LoginDialog(LoginDialog.TYPE_DOMAIN_USER, null, "Log on", null,
                    "<html>Log on to run <b>" + args[0] + "</b></html>");
            LoginDialog.setDefaultDialog(ld);
            ld.loadSettings();
            ServerClient.Connection cxn = logon(ld);
            if (cxn == null) {
                System.err.println("Cancelled");
                System.exit(2);
            }
            try {
                System.out.println(cxn.execute(args[0], xml, in, out));
                cxn.logoff();
            } finally {
                cxn.close();
            }
            System.exit(0);
        }
        // Over HTTPS the example accepts an untrusted (e.g. self-signed) server certificate.
        RemoteServer rs = RemoteServer.create(new ConnectionSpec().setHostName(args[0])
                .setPort(Integer.parseInt(args[1]))
                .setTransportType(TransportType.valueOf(args[2].toUpperCase()))
                .setAllowUntrustedServer(true));
        ServerClient.Connection cxn = rs.open();
        try {
            cxn.connect(args[3], args[4], args[5]);
            XmlDoc.Element re = cxn.execute(args[6], xml, in, out);
            System.out.println(re);
            cxn.logoff();
        } finally {
            cxn.close();
        }
    }

    /**
     * Shows the dialog until a logon with what was entered succeeds (the dialog's settings are
     * then saved) or the user cancels (null).
     */
    public static ServerClient.Connection logon(LoginDialog ld) throws Throwable {

        while (true) {
            ld.setVisible(true);
            if (ld.cancelled()) {
                return null;
            }
            ServerClient.Connection cxn = null;
            try {
                RemoteServer rs = new RemoteServer(ld.connectionDetails());
                rs.setProxy(ld.proxyDetails());
                cxn = rs.open();
                cxn.setCompression(ld.compressXML());
                cxn.connect(ld.authenticationDetails());
                ld.saveSettings();
                return cxn;
            } catch (Throwable t) {
                if (cxn != null) {
                    cxn.closeNe();
                }
                ld.displayFailure(new ConnectionFailureMapper(ld).mapThrowable(t));
            }
        }
    }
}
