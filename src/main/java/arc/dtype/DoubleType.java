package arc.dtype;

import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Holds a double bounded by the inclusive range [_min, _max], and may also have symbolic values.
 * The strings "-infinity" and "infinity" stand for the open ends of the range.
 */
public class DoubleType extends DataType {

	public static final String SYMBOLIC_MIN = "-infinity";
	public static final String SYMBOLIC_MAX = "infinity";
	public static final DoubleType DEFAULT = new DoubleType();
	/**
	 * The bounds are inclusive, so 0 itself is valid for POSITIVE.
	 */
	public static final DoubleType POSITIVE = new DoubleType(0, Double.POSITIVE_INFINITY);

	public final static int TYPE = 8;

	public DoubleType() {
		_min = Double.NEGATIVE_INFINITY;
		_max = Double.POSITIVE_INFINITY;
	}

	public DoubleType(double min, double max) {
		_min = min;
		_max = max;
	}

	@Override
	public boolean equals(DataType dt) {
		if (!super.equals(dt)) {
			return false;
		}

		DoubleType ot = (DoubleType) dt;

		if (_min != ot._min) {
			return false;
		}
		if (_max != ot._max) {
			return false;
		}

		// Symbolics
		if (!SymbolicValues.equals(_sym, ot._sym)) {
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
		return "double";
	}

	public boolean isNumberType() {
		return true;
	}

	public boolean valid(String v) {
		if (v == null) {
			return false;
		}

		// Could be symbolic or a number
		// Allow for symbolic value that are range "keys"
		if ((_sym != null) && _sym.matches(v)) {
			return true;
		}

		double f;
		try {
			f = doubleValue(v);
		} catch (Throwable ex) {
			return false;
		}
		// Both bounds are inclusive. NaN compares false both ways, so a bounded type rejects it
		// explicitly.
		if ((f < _min) || (f > _max)
				|| (Double.isNaN(f) && ((_min != Double.NEGATIVE_INFINITY) || (_max != Double.POSITIVE_INFINITY)))) {
			return false;
		}

		return true;
	}

	/**
	 * Checks run in this order: an existing Double, then a symbolic value, then a range
	 * expression, then a plain number.
	 */
	public Object value(Object v) throws Throwable {
		if (v instanceof Double) {
			return v;
		}

		if (_sym != null) {
			Object o = _sym.value(v.toString());
			if (o != null) {
				return o;
			}
		}

		String vs = v.toString();
		if (Range.isRange(vs)) {
			// Each range bound goes through doubleValue, so "-infinity" and "infinity" work as
			// open bounds.
			return Range.parse(vs, new Range.ValueParser<Double>() {
				public Double parse(String vs) throws Throwable {
					return doubleValue(vs);
				}
			});
		}

		try {
			return new Double(doubleValue(vs));
		} catch (Throwable t) {
			// When symbolics exist, the error lists them. Otherwise the parse error from
			// doubleValue is rethrown unchanged.
			if (_sym != null) {
				List<String> values = _sym.symbolicValues();
				throw new Exception("Cannot convert \"" + v + "\" to double precision floating point number, or any of the following symbolic values: "
						+ StringUtil.toString(values));
			}
			throw t;
		}
	}

	/**
	 * Convert data string to platform double data type.
	 * 
	 * @param v
	 *            the data string.
	 * @return the platform base data type.
	 * @exception Throwable
	 *                Data string cannot be converted to a base data type.
	 */
	public static Double parse(String v) throws Throwable {
		return Double.valueOf(v);
	}

	/**
	 * Convert data string to long value.
	 * 
	 * @param v
	 *            the data string.
	 * @return the long value.
	 * @exception Throwable
	 *                Data string cannot be converted to a base data type.
	 */
	public static long convertToLong(String v) throws Throwable {
		// Returns the raw IEEE 754 bit pattern, not a truncated number. For example, "1.0" gives
		// 0x3FF0000000000000.
		return Double.doubleToLongBits(Double.valueOf(v));
	}

	public String validDefinition() {
		return "A double-precision 64-bit IEEE 754 floating point number in the range [" + String.valueOf(_min) + "," + String.valueOf(_max) + "]";
	}

	@Override
	public String[] attributes() {
		return null;
	}

	@Override
	public XmlDocDefinition.Element restrictionDef() {
		XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "Double precision point number restriction.", 0, 1);
		re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
		re.add(new XmlDocDefinition.Element("minimum", DEFAULT, "The minimum value. Defaults to " + SYMBOLIC_MIN + ".", 0, 1));
		re.add(new XmlDocDefinition.Element("maximum", DEFAULT, "The maximum value. Defaults to " + SYMBOLIC_MAX + ".", 0, 1));
		addSymbolicDefn(re, DEFAULT);
		return re;
	}

	@Override
	public void saveRestrictions(XmlWriter w) throws Throwable {
		// A fully unbounded type writes no restriction element, and constructFrom then falls back
		// to the infinities.
		if ((_min == Double.NEGATIVE_INFINITY) && (_max == Double.POSITIVE_INFINITY)) {
			return;
		}

		w.push("restriction", new String[] { "base", typeName() });
		if (_min != Double.NEGATIVE_INFINITY) {
			w.add("minimum", toString(_min));
		}
		if (_max != Double.POSITIVE_INFINITY) {
			w.add("maximum", toString(_max));
		}
		if (_sym != null) {
			_sym.save(w);
		}
		w.pop();
	}

	@Override
	public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
		// Need to deal with the old way first
		XmlDoc.Element re = e.element(xpath(name()));
		if (re == null) {
			_min = e.doubleValue("@min", Double.NEGATIVE_INFINITY);
			_max = e.doubleValue("@max", Double.POSITIVE_INFINITY);
		} else {
			_min = re.doubleValue("minimum", e.doubleValue("@min", Double.NEGATIVE_INFINITY));
			_max = re.doubleValue("maximum", e.doubleValue("@max", Double.POSITIVE_INFINITY));
		}

		_sym = SymbolicValues.restoreFrom(re, DEFAULT);
	}

	public String toString(Object o) throws Throwable {
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof Range) {
			if (_sym == null) {
				return o.toString();
			}
			String sv = _sym.symbolicValue((Range) o);
			if (sv != null) {
				return sv;
			}
			return o.toString();
		}

		Double v = (Double) o;
		return toString(v.doubleValue());
	}

	/**
	 * Infinities are written as the symbolic strings so that doubleValue can read them back.
	 */
	public static String toString(double v) {
		if (v == Double.NEGATIVE_INFINITY) {
			return SYMBOLIC_MIN;
		}
		if (v == Double.POSITIVE_INFINITY) {
			return SYMBOLIC_MAX;
		}
		// DecimalFormat is not thread-safe, so uses of the shared instance are serialised.
		synchronized (_format) {
			return _format.format(v);
		}
	}

	public DataType newInstance() {
		return new DoubleType();
	}

	@Override
	public DataType singleValueType() {
		return DoubleType.DEFAULT;
	}

	public String convertToNumber(String v) throws Throwable {
		return String.valueOf(doubleValue(v));
	}

	/**
	 * Trims the input and matches the symbols case-insensitively, so "Infinity" also maps to
	 * positive infinity. Parse failures are rewrapped with the offending text.
	 */
	public static double doubleValue(String v) throws Throwable {
		if (v == null) {
			throw new Exception("Null value cannot be converted to a floating point number.");
		}
		v = v.trim();
		if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
			return Double.NEGATIVE_INFINITY;
		}
		if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
			return Double.POSITIVE_INFINITY;
		}
		try {
			return Double.parseDouble(v);
		} catch (Throwable t) {
			throw new Exception("Cannot convert \"" + v + "\" to double precision floating point number");
		}
	}

	/**
	 * A null input returns defaultValue. A malformed input throws NumberFormatException directly,
	 * without the wrapped message.
	 */
	public static double doubleValue(String v, double defaultValue) throws Throwable {
		if (v == null) {
			return defaultValue;
		}
		v = v.trim();
		if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
			return Double.NEGATIVE_INFINITY;
		}
		if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
			return Double.POSITIVE_INFINITY;
		}
		return Double.parseDouble(v);
	}

	@Override
	public Collection attributeDefs() {
		return null;
	}

	public DataType indexValueType() throws Throwable {
		return this;
	}

	public Class nativeObjectType() {
		return double.class;
	}

	private double _min;
	private double _max;
	private SymbolicValues<Double> _sym = null;

	/**
	 * No grouping and no exponent, and trailing zeros are dropped. For example, 2.50 formats as
	 * "2.5" and 1e20 as "100000000000000000000". English symbols give a "." decimal separator
	 * whatever the default locale, so parseDouble reads the text back.
	 */
	private static final DecimalFormat _format = new DecimalFormat("0.##################################################################",
			DecimalFormatSymbols.getInstance(Locale.ENGLISH));
}
