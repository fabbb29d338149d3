/*
 * Defines a data type that carries no value: valid accepts only null or the empty string, value
 * always yields null, and toString returns null. It has no restrictions to read, so constructFrom
 * does nothing, and newInstance and singleValueType both return the shared DEFAULT.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class UntypedType extends DataType {

    public final static UntypedType DEFAULT = new UntypedType();

    public final static int TYPE = 13;

    
    public boolean valid(String v) {
	// An empty string counts as absent and is accepted like null; any character makes the value
	// invalid.
	if(v == null) {
            return true;
        }
        if(v.length() == 0) {
            return true;
        }
        return false;
    }

    public String[] attributes() {
        return null;
    }

    /**
     * Whatever is passed, the stored value is null, which matches the "no value" definition.
     */
    public Object value(Object v) throws Throwable {
        return null;
    }

    public String validDefinition() {
        return "no value";
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "null";
    }
    
    public void constructFrom(XmlDoc.Element e, arc.xml.XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    public String toString(Object o) throws Throwable {
        return null;
    }
    
    public DataType newInstance() {
	return UntypedType.DEFAULT;
    }
    
    public DataType singleValueType() {
	return UntypedType.DEFAULT;
    }

    public Collection attributeDefs() {
	return null;
    }
    
    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return null;
    }
    
}
