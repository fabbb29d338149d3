package arc.mf.client;

import arc.xml.XmlWriter;

/**
 * Identifies the application to the server: it writes its own elements into every logon.
 */
public abstract class ApplicationSignature {

    public abstract void add(XmlWriter w) throws Throwable;
}
