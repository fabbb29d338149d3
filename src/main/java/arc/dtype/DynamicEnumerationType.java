/*
 * Defines an enumerated text type whose allowed values come from a Values callback that is asked
 * again at every use, so the set can change at runtime. valid, validDefinition and attributes each
 * call values() afresh, and matching follows the case-sensitivity flag. No XML restriction is read
 * or written; constructFrom does nothing, so the value source is whatever the constructor set.
 */
package arc.dtype;

import arc.dictionary.DictionaryRef;
import arc.utils.CollectionUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

/**
 * DynamicEnumerationType DataType. Implements a TextLike enumeration type that is derived from runtime
 * information.
 * 
 */
public class DynamicEnumerationType extends DataType implements TextType {

	public final static int TYPE = 6;

	/**
	 * Supplies the current allowed values; the result is not cached, so each validity check,
	 * definition text and attribute build queries it again.
	 */
	public interface Values {
		public Collection<String> values();
	}

	public DynamicEnumerationType() {
		_values = null;
		_caseSensitive = false;
	}

	public DynamicEnumerationType(Values values, boolean caseSensitive) {
		_values = values;
		_caseSensitive = caseSensitive;
	}

	public DynamicEnumerationType(Values values) {
		_values = values;
		_caseSensitive = false;
	}

	/**
	 * Value sources are compared only by whether each side has one, so two instances with
	 * different non-null Values objects are equal when their case flags match.
	 */
	@Override
	public boolean equals(DataType dt) {
		if (!super.equals(dt)) {
			return false;
		}

		DynamicEnumerationType et = (DynamicEnumerationType) dt;

		if (_caseSensitive != et._caseSensitive) {
			return false;
		}

		if ((_values == null) && (et._values != null)) {
			return false;
		}
		if ((_values != null) && (et._values == null)) {
			return false;
		}

		return true;
	}

	@Override
	public int type() {
		return TYPE;
	}

	public String typeName() {
		return name();
	}

	public static String name() {
		return "enumeration";
	}

	@Override
	public boolean isTextType() {
		return true;
	}

	@Override
	public String validDefinition() {
		String defn;
		defn = "one of [";
		int i = 0;
		// Builds the text from the live values, e.g. values red and blue give "one of [red,
		// blue]".
		for (String val : _values.values()) {
			if (i != 0) {
				defn += ", ";
			}
			defn += val;
			i = i + 1;
		}
		defn += "]";
		return defn;
	}

	@Override
	public boolean valid(String v) {
		if (v == null) {
			return false;
		}

		// Returns on the first match; when case-insensitive, input "RED" matches a value "red".
		for (String val : _values.values()) {
			if (_caseSensitive) {
				if (val.equals(v)) {
					return true;
				}
			} else if (val.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}

	public Object value(Object v) throws Throwable {
		return v;
	}

	@Override
	public DictionaryRef dictionary() {
		return null;
	}

	public boolean isSingleTokenType() {
		return true;
	}

	/**
	 * Joins the current values with commas, so red and blue give "red,blue", paired with the
	 * case-sensitive flag as text; an empty collection yields no attributes at all.
	 */
	public String[] attributes() {
		// Create enumerated value attribute
		String values = "";

		if (CollectionUtil.isEmpty(_values.values())) {
			return null;
		}

		int i = 0;
		for (String val : _values.values()) {
			if (i != 0) {
				values += ",";
			}
			values += val;
			i++;
		}

		return new String[] { "enumerated-values", values, "case-sensitive", BooleanType.toString(_caseSensitive) };

	}

	public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
	}

	public String toString(Object o) throws Throwable {
		return o.toString();
	}

	public DataType newInstance() {
		return new DynamicEnumerationType(null, false);
	}

	@Override
	public DataType singleValueType() {
		return StringType.DEFAULT.singleValueType();
	}

	@Override
	public Collection attributeDefs() {
		return null;
	}

	public DataType indexValueType() throws Throwable {
		return this;
	}

	public Class nativeObjectType() {
		return null;
	}

	private Values _values;
	/**
	 * Every constructor assigns this field, so the initializer's true is always replaced.
	 */
	private boolean _caseSensitive = true;

}
