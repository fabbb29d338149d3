package example;

import arc.mf.client.ConnectionSpec;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.TransportType;
import arc.xml.XmlDoc;

import java.io.File;

/**
 * Example: logs on to a server through RemoteServer, runs one service with optional arguments,
 * input file and output file, prints the result XML and logs off.
 * <p>
 * Usage: RunService HOST PORT TRANSPORT DOMAIN USER PASSWORD SERVICE [-args XML] [-in FILE]
 * [-out FILE], where TRANSPORT is tcpip, http or https.
 */
public class RunService {

    public static void main(String[] args) throws Throwable {

        if (args.length < 7) {
            System.err.println("Usage: RunService HOST PORT tcpip|http|https DOMAIN USER PASSWORD"
                    + " SERVICE [-args XML] [-in FILE] [-out FILE]");
            System.exit(1);
        }
        String xml = null;
        ServerClient.Input in = null;
        ServerClient.Output out = null;
        for (int i = 7; i < args.length; i += 2) {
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
        RemoteServer rs = RemoteServer.create(new ConnectionSpec().setHostName(args[0])
                .setPort(Integer.parseInt(args[1]))
                .setTransportType(TransportType.valueOf(args[2].toUpperCase())));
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
}
