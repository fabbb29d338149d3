/*
 * Accepts any XML fragment: valid accepts every string, and value parses strings into an XmlDoc
 * while passing existing XmlDoc objects through unchanged. A parse failure is rethrown as
 * ExInvalid, whose message quotes the source text and the parser's message. There are no
 * restrictions, so constructFrom does nothing, and newInstance returns the shared DEFAULT.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.StringReader;
import java.util.Collection;

/**
 * Represents a free format of XML with no restrictions.
 * In particular, the root node may have an arbitrary name.
 */
public class XmlDocType extends DataType {

    public final static XmlDocType DEFAULT = new XmlDocType();

    public final static int TYPE = 16;

    public static class ExInvalid extends Throwable {
        public ExInvalid(String doc, String error) {
            super("Cannot convert '" + doc + "' to data type " + XmlDocType.name() + ": " + error);
        }
    }

    public boolean valid(String v) {
        return true;
    }

    public String[] attributes() {
        return null;
    }

    public Object value(Object v) throws Throwable {
        if (v instanceof XmlDoc) {
            return v;
        }
        // Because valid always returns true, malformed XML is caught only here; an object that is
        // not an XmlDoc is converted through toString before parsing.
        String xdoc = v.toString();
        try {
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(xdoc));
            return doc;
        } catch (Throwable t) {
            throw new ExInvalid(xdoc, t.getLocalizedMessage());
        }
    }

    public String validDefinition() {
        return "XML document fragment";
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "document";
    }

    public void constructFrom(XmlDoc.Element e, arc.xml.XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public DataType newInstance() {
        return XmlDocType.DEFAULT;
    }

    public DataType singleValueType() {
        return StringType.DEFAULT;
    }

    public Collection attributeDefs() {
        return null;
    }

    public boolean isLeafType() {
        return false;
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return null;
    }
}
