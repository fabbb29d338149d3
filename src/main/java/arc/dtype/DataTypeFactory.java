package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A singleton that manages the available data types.
 */
public class DataTypeFactory {
	/**
	 * Thrown by newInstance when no type is registered under the requested name.
	 */
	public static class ExInvalidType extends Exception {
		public ExInvalidType(String name) {
			super("The data type '" + name + "' is not known");
		}

	}

	/**
	 * Types are keyed by typeName, so registering a second type with the same name replaces the
	 * first.
	 */
	public static synchronized void add(DataType type) {
		_types.put(type.typeName(), type);
	}

	/**
	 * Same as the three-argument form with no defaults.
	 */
	public static DataType newInstance(String type, XmlDoc.Element defn)
			throws Throwable {
		return newInstance(type, defn, null);
	}

	/**
	 * The registered entry only serves as a prototype. Every call gets its own instance,
	 * configured from defn when one is given and left at its defaults when defn is null.
	 */
	public static DataType newInstance(String type, XmlDoc.Element defn,
			XmlDocDefinition.Defaults defaults) throws Throwable {
		DataType dtype = _types.get(type);
		if (dtype == null) {
			throw new ExInvalidType(type);
		}
		// Configure a copy, never the shared prototype, so one definition cannot change the
		// settings seen by later callers.
		dtype = dtype.newInstance();
		if (defn != null) {
			dtype.constructFrom(defn, defaults);
		}
		return dtype;
	}

	/**
	 * Provides a list of the supported data types.
	 */
	public static synchronized EnumerationType types() {

		Collection keys = _types.keySet();
		String[] types = new String[keys.size()];
		int idx = 0;
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			types[idx++] = (String) it.next();
		}
		// The map is sorted, so the names come out in alphabetical order.
		return new EnumerationType(types, false);
	}

	/**
	 * Returns the shared registered prototype, or null for an unknown name, where newInstance
	 * throws instead.
	 */
	public static DataType type(String name){
		return _types.get(name);
	}
	
	public static void addRestrictionDefs(XmlDocDefinition.Element e) {
		Iterator it = _types.values().iterator();
		while (it.hasNext()) {
			DataType dt = (DataType) it.next();
			XmlDocDefinition.Element re = dt.restrictionDef();
			// Types without a restriction definition return null and contribute nothing.
			if (re != null) {
				re.setValidateAllTypes(false);
				e.add(re);
			}
		}

	}

	public static Collection attributeDefinitions() {
		Collection attrs = new Vector(16);
		attrs.add(new XmlDocDefinition.Attribute("type", types(),
				"Data type of the value.",
				1));
		
		attrs.add(new XmlDocDefinition.Attribute("min", FloatType.DEFAULT,
		"For numbers (integer or float) is the minimum value. If not specified, defaults to min. integer or float.",
		0));
		attrs.add(new XmlDocDefinition.Attribute("max", FloatType.DEFAULT,
		"For numbers (integer or float) is the maximum value. If not specified, defaults to max. integer or float.",
		0));
			
		// Each registered type appends its own attributes after the common type, min and max ones.
		Iterator it = _types.values().iterator();
		while (it.hasNext()) {
			DataType dt = (DataType) it.next();
			Collection as = dt.attributeDefs();
			if (as != null) {
				attrs.addAll(as);
			}
		}
		return attrs;
	}

	/**
	 * Converts the given string to a native type for the specified data type.
	 * Returns null if the data type is not known.
	 */
	public static Object convertToNativeType(String value, String type)
			throws Throwable {
		DataType dt = _types.get(type);
		if (dt == null) {
			return null;
		}
		// Only an unknown type gives null; a value the type cannot parse makes dt.value throw.
		return dt.value(value);
	}

	/**
	 * Attempts to convert the object back to a string. Can handle all the built
	 * in types.
	 * 
	 * @param value
	 *            An object of one of the built-in native types (Long, Float,
	 *            etc.) or a string. If passed a string, simply returns the
	 *            string.
	 * @return The object as a string.
	 */
	public static String convertToString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		DataType dt = typeOf(value);
		if (dt == null) {
			return value.toString();
		}
		// A failing conversion yields a marker string rather than an exception, so this method
		// never throws.
		try {
			return dt.toString(value);
		} catch (Throwable t) {
			return "<convert-to-string-error: " + value.toString() + ">";
		}
	}

	/**
	 * Returns the type name of the supplied native object, or null if the
	 * object is not of a known type.
	 */
	public static String typeNameOf(Object value) throws Throwable {
		DataType dt = typeOf(value);
		if (dt == null) {
			return null;
		}
		return dt.typeName();
	}

	/**
	 * An exact class match in the first pass wins over a supertype match in the second. A type
	 * registered for a subclass is therefore not shadowed by one registered for its superclass.
	 * Within a pass, the first match in name order wins.
	 */
	public static DataType typeOf(Object value) {
		if (value == null) {
			return null;
		}
		Class cl = value.getClass();
		for (DataType dt : _types.values()) {
			if ((dt.nativeObjectType() != null)
					&& (dt.nativeObjectType().equals(cl))) {
				return dt;
			}
		}
		for (DataType dt : _types.values()) {
			if ((dt.nativeObjectType() != null)
					&& (dt.nativeObjectType().isAssignableFrom(cl))) {
				return dt;
			}
		}
		return null;
	}

	/**
	 * Returns true only so it can initialise a static field, which makes registration happen
	 * during class initialisation.
	 */
	private static boolean registerDefaultTypes() {
		add(new BooleanType());
		// Only this prototype carries MAYBE. Its newInstance returns a plain DateType whose time
		// setting is YES.
		add(new DateType(Fuzzy.MAYBE));
		add(new EnumerationType());
		add(new FloatType());
		add(new DoubleType());
		add(new IntegerType());
		add(new LongType());
		add(new StringType());
		add(new XmlDocType());
		add(new EmailAddressType());
		add(new IdentifierType());
		add(new ConstantType(null));
		add(new KeywordType());
		add(new HierarchicalIdType());
		add(new PasswordType());
		add(new UrlType());
		return true;
	}

	private static Map<String, DataType> _types = new ConcurrentSkipListMap<String, DataType>();
	private static Integer _integer = new Integer(0);
	private static Long _long = new Long(0);
	private static String _string = new String();
	/**
	 * Must stay below the declaration of _types, since static initialisers run in textual order
	 * and add needs the map to exist.
	 */
	private static boolean _reg = registerDefaultTypes();
}
