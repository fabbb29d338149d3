/*
 * Defines an enumerated text type whose allowed terms are either a fixed list of named values with
 * optional descriptions or the terms of a named dictionary, with the dictionary taking precedence
 * in validation, definition text and saving. A restriction is loaded by constructFrom from either
 * legacy attributes or a nested restriction element and written back by saveRestrictions in the
 * nested form. For a dictionary-backed type, validity and language-specific values are resolved
 * from the dictionary on each call, and any resolution failure is treated as an invalid value or
 * falls back to the input.
 */
package arc.dtype;

import arc.dictionary.Dictionary;
import arc.dictionary.DictionaryRef;
import arc.utils.ObjectUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

public class EnumerationType extends DataType implements TextType {

	public final static int TYPE = 5;

	/**
	 * An allowed term; the name is what input is matched against and toString returns it, so
	 * definition text lists names only.
	 */
	public static class Value {
		private String _name;
		private String _desc;

		public Value(String name, String description) {
			_name = name;
			_desc = description;
		}

		public String name() {
			return _name;
		}

		public String description() {
			return _desc;
		}

		/**
		 * Names must match exactly whatever the type's case flag; descriptions may both be null.
		 */
		public boolean equals(Value v) {
			// check name
			if (!_name.equals(v._name)) {
				return false;
			}

			// check description
			if (!ObjectUtil.equals(_desc, v._desc)) {
				return false;
			}

			return true;
		}

		public String toString() {
			return _name;
		}
	}

	public EnumerationType() {
		_values = null;
		_caseSensitive = false;
	}

	public EnumerationType(boolean caseSensitive) {
		_values = null;
		_caseSensitive = caseSensitive;
	}

	public EnumerationType(String values[]) {
		this(values, false);
	}

	public EnumerationType(String values[], boolean caseSensitive) {
		_values = new Value[values.length];
		int i = 0;
		for (String v : values) {
			_values[i++] = new Value(v, null);
		}
		_caseSensitive = caseSensitive;
	}

	public EnumerationType(Enum[] values) {
		this(values, false);
	}

	public EnumerationType(Value[] values) {
		this(values, false);
	}

	/**
	 * When case-insensitive, enum names are stored lower-cased, e.g. FOO_BAR becomes "foo_bar",
	 * which is how they appear in definitions and saved restrictions.
	 */
	public EnumerationType(Enum[] values, boolean caseSensitive) {
		_values = new Value[values.length];
		int i = 0;
		for (Enum e : values) {
			_values[i++] = new Value(caseSensitive ? e.name() : e.name().toLowerCase(), null);
		}
		_caseSensitive = caseSensitive;
	}

	public EnumerationType(Value[] values, boolean caseSensitive) {
		_values = values;
		_caseSensitive = caseSensitive;
	}

	/**
	 * Leaves _values null and the case flag at its initializer value true; validation then goes
	 * through the dictionary only.
	 */
	public EnumerationType(String dictionaryName) {
		setDictionaryName(dictionaryName);
	}

	public Value[] values() {
		return _values;
	}

	@Override
	public boolean equals(DataType dt) {
		if (!super.equals(dt)) {
			return false;
		}

		EnumerationType et = (EnumerationType) dt;

		if (_caseSensitive != et._caseSensitive) {
			return false;
		}

		if ((_values == null) && (et._values != null)) {
			return false;
		}
		if ((_values != null) && (et._values == null)) {
			return false;
		}
		if (_values != null) {
			if (_values.length != et._values.length) {
				return false;
			}
			// Values are compared pairwise by position, so the same names in a different order
			// make the types unequal.
			for (int i = 0; i < _values.length; i++) {
				if (!_values[i].equals(et._values[i])) {
					return false;
				}
			}
		}

		if (!ObjectUtil.equals(_dict, et._dict)) {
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

	public DictionaryRef dictionary() {
		return _dict;
	}

	public void setDictionaryName(String dname) {
		_dict = new DictionaryRef(dname);
	}

	public boolean isSingleTokenType() {
		return true;
	}

	public boolean isTextType() {
		return true;
	}

	public boolean isCaseSensitive() {
		return _caseSensitive;
	}

	/**
	 * With a dictionary the value list is not consulted, e.g. "one of [a, b]" is replaced by the
	 * dictionary sentence.
	 */
	public String validDefinition() {
		String defn;
		if (_dict == null) {
			defn = "one of [";
			for (int i = 0; i < _values.length; i++) {
				if (i != 0) {
					defn += ", ";
				}
				defn += _values[i];
			}
			defn += "]";
		} else {
			defn = "a term contained in the dictionary " + _dict.name();
		}
		return defn;
	}

	public boolean valid(String v) {
		if (v == null) {
			return false;
		}

		// The dictionary is resolved on every call, and a failure to resolve or look up the term
		// counts as invalid rather than propagating.
		if (_dict != null) {
			try {
				Dictionary d = _dict.resolve();
				if (!d.contains(v)) {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}
			return true;
		}

		// Else must be contained in the values list
		for (int i = 0; i < _values.length; i++) {
			Value e = _values[i];
			if (_caseSensitive) {
				if (e.name().equals(v)) {
					return true;
				}
			} else {
				if (e.name().equalsIgnoreCase(v)) {
					return true;
				}
			}
		}

		return false;
	}

	public Object value(Object v) throws Throwable {
		return v;
	}

	/**
	 * Each missing piece returns the input unchanged: no dictionary, empty language, a language
	 * the dictionary lacks, or no translation for the term.
	 */
	@Override
	public Object value(Object v, String language) throws Throwable {
		if (_dict == null) {
			return v;
		}

		if ((language == null) || language.equals("")) {
			return v;
		}

		Dictionary d = _dict.resolve();
		if (!d.supportsLanguageVariant(language)) {
			return v;
		}

		String defaultVersion = d.translate(v.toString(), language, null);
		if (defaultVersion == null) {
			return v;
		}
		return defaultVersion;
	}

	/**
	 * Only dictionary-backed types report an attribute, the longest term length; an unknown length
	 * or a resolution failure yields null.
	 */
	public String[] attributes() {
		// We by-pass this if we have a dictionary reference
		if (_dict == null) {
			return null;
		}

		// Get maximum term length
		try {
			Dictionary dict = _dict.resolve();
			Integer max = dict.maxTermLength();
			if (max == null) {
				return null;
			}
			return new String[] { "max-term-length", max.toString() };
		} catch (Throwable t) {
			return null;
		}
	}

	public String[] attributesForDefinition() {
		return null;
	}

	@Override
	public XmlDocDefinition.Element restrictionDef() {
		XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "Enumeration restriction.", 0, 1);
		re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
		re.add(new XmlDocDefinition.Element("dictionary", StringType.DEFAULT, "The name of a dictionary in which to resolve values.", 0, 1));
		XmlDocDefinition.Element ve = new XmlDocDefinition.Element("value", StringType.DEFAULT, "A specified value.", 0, Integer.MAX_VALUE);
		ve.add(new XmlDocDefinition.Attribute("description", StringType.DEFAULT, "A description for the value", 0));
		re.add(ve);
		re.add(new XmlDocDefinition.Element("case-sensitive", BooleanType.DEFAULT, "Indicates whether comparisons are case sensitive or not. Defaults to false.", 0, 1));
		return re;
	}

	/**
	 * The dictionary name, when set, is written instead of the value list; the case flag is
	 * written only when true, matching the false default that constructFrom assumes.
	 */
	@Override
	public void saveRestrictions(XmlWriter w) throws Throwable {
		w.push("restriction", new String[] { "base", typeName() });
		if (dictionary() != null) {
			w.add("dictionary", dictionary());
		} else if (_values != null) {
			for (Value v : _values) {
				w.add("value", new String[] { "description", v.description() }, v.name());
			}
		}
		if (_caseSensitive) {
			w.add("case-sensitive", true);
		}
		w.pop();
	}

	@Override
	public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
		// With no nested restriction element, the legacy attribute form is read instead.
		XmlDoc.Element re = e.element(xpath(name()));
		if (re == null) {
			String dname = e.value("@dictionary");
			if (dname == null) {
				String values = e.value("@enumerated-values");
				if (values != null) {
					// Empty tokens are skipped and spaces are kept, so "a,,b" gives two values and
					// "a, b" gives "a" and " b"; countTokens sizes the array to match.
					StringTokenizer st = new StringTokenizer(values, ",", false);
					_values = new Value[st.countTokens()];
					int i = 0;
					while (st.hasMoreTokens()) {
						_values[i++] = new Value(st.nextToken(), null);
					}
				}
				// A dictionary-backed type always becomes case-insensitive; the list form reads
				// the flag from the attribute.
				_caseSensitive = e.booleanValue("@case-sensitive");
			} else {
				_dict = new DictionaryRef(dname);
				_caseSensitive = false;
			}
		} else {
			String dname = re.value("dictionary");
			if (dname == null) {
				Collection<XmlDoc.Element> vals = re.elements("value");
				// The nested form must give either a dictionary or value elements; otherwise
				// loading fails.
				if (vals == null) {
					throw new Exception("Missing restriction 'value' for enumerated type");
				}

				_values = new Value[vals.size()];
				int i = 0;
				for (XmlDoc.Element ve : vals) {
					_values[i++] = new Value(ve.value(), ve.value("@description"));
				}
				_caseSensitive = re.booleanValue("case-sensitive", false);
			} else {
				_dict = new DictionaryRef(dname);
				_caseSensitive = false;
			}
		}

	}

	public String toString(Object o) throws Throwable {
		return o.toString();
	}

	public DataType newInstance() {
		return new EnumerationType(false);
	}

	@Override
	public DataType singleValueType() {
		return StringType.DEFAULT.singleValueType();
	}

	/**
	 * Describes the legacy attributes that constructFrom reads when no restriction element is
	 * present.
	 */
	@Override
	public Collection attributeDefs() {
		Vector attrs = new Vector(2);
		attrs.add(new XmlDocDefinition.Attribute("enumerated-values", StringType.DEFAULT, "For enumeration types, is a comma separated list of valid values. Mandatory for enumeration types if 'dictionary' is not specified.", 0));
		attrs.add(new XmlDocDefinition.Attribute("case-sensitive", BooleanType.DEFAULT, "For enumeration types, indicates whether case is important. Default is case insensitive.", 0));
		return attrs;
	}

	public DataType indexValueType() throws Throwable {
		return this;
	}

	public Class nativeObjectType() {
		return null;
	}

	/**
	 * Null when the type is dictionary-backed or has not yet been loaded.
	 */
	private EnumerationType.Value[] _values = null;
	private boolean _caseSensitive = true;
	private DictionaryRef _dict = null;
}
