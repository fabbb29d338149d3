/*
 * Validates URL strings by their protocol prefix. With no restriction, a value passes when it
 * starts with one of the built-in protocol names followed by a colon, or when ProtocolConfig.valid
 * accepts it. A restriction element with protocol children replaces both checks with that list
 * alone. constructFrom reads the list, saveRestrictions writes it back only when it is present,
 * and validDefinition builds its text from the same source. Values are kept as given, and the
 * index value type is the default string type.
 */
package arc.dtype;

import arc.protocols.ProtocolConfig;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Restricts to a small set of supported protocols (eg. http, https, file, dods). Protocols can also be restricted.
 *
 */
public class UrlType extends DataType {

    public final static UrlType DEFAULT = new UrlType();

    public final static int TYPE = 15;

    public UrlType() {
    }

    public UrlType(List<String> protocols) {
        // The list is stored by reference.
        _protocols = protocols;
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void constructFrom(XmlDoc.Element e, arc.xml.XmlDocDefinition.Defaults defaults) throws Throwable {
        XmlDoc.Element re = e.element(xpath(name()));
        // Without a restriction element the protocol list is left unset, so the built-in protocols
        // and ProtocolConfig apply.
        if (re != null) {
            _protocols = re.values("protocol");
        }

    }

    @Override
    public void saveRestrictions(XmlWriter w) throws Throwable {
        // A null list means unrestricted, and no restriction element is written.
        if (_protocols == null) {
            return;
        }
        w.push("restriction", new String[] {"base", typeName()});
        for (String p : _protocols) {
            w.add("protocol", p);
        }
        w.pop();
    }

    @Override
    public DataType newInstance() {
        return new UrlType();
    }

    @Override
    public DataType singleValueType() {
        // This resolves to StringType.DEFAULT.
        return StringType.DEFAULT.singleValueType();
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public String typeName() {
        return name();
    }

    public static String name() {
        return "url";
    }

    @Override
    public boolean valid(String v) {
        if (_protocols == null) {
            for (String p : DEFAULT_PROTOCOLS) {
                if (v.startsWith(p + ":")) {
                    return true;
                }
            }
            // Protocols known to ProtocolConfig are accepted only when no explicit list is set.
            if (ProtocolConfig.valid(v)) {
                return true;
            }
        }
        else {
            for (String p : _protocols) {
                if (v.startsWith(p + ":")) {
                    return true;
                }
            }
        }

        return false;
    }

    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "URL restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("protocol", StringType.DEFAULT, "Supported protocol.", 0, Integer.MAX_VALUE));
        return re;
    }

    @Override
    public String validDefinition() {
        String vd = "URL of the form [";
        if (_protocols == null) {
            boolean first = true;
            for (String p : DEFAULT_PROTOCOLS) {
                if (first) {
                    first = false;
                }
                else {
                    vd += ", ";
                }
                vd += p;
                // A colon is added only when the name does not already end with one.
                if (!p.endsWith(":")) {
                    vd += ":";
                }
                vd += "<path>";
            }
            // Configured protocol names are appended after the built-in ones, each with ":<path>"
            // and no colon check.
            Collection protos = ProtocolConfig.protocols();
            Iterator it = protos.iterator();
            while (it.hasNext()) {
                vd += ", " + it.next() + ":<path>";
            }
        } else {
            boolean first = true;
            for (String p : _protocols) {
                if (first) {
                    first = false;
                }
                else {
                    vd += ", ";
                }
                vd += p;
                if (!p.endsWith(":")) {
                    vd += ":";
                }
                vd += "<path>";
            }
        }
        vd += "]";
        return vd;
    }

    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }
    
    private Collection<String> _protocols;

    private final static String[] DEFAULT_PROTOCOLS = new String[] {"http", "https", "file", "folder", "dods", "doi",
            "udp", "s3"};

    public Collection attributeDefs() {
        return null;
    }

    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }

    public Class nativeObjectType() {
        return null;
    }
}
