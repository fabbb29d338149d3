/*
 * Defines a string data type with length bounds, an optional regular expression, an optional
 * dictionary, a case coercion and presentation hints (display length, line count, text flag).
 * constructFrom fills these fields from a definition element, preferring a nested restriction
 * element over attributes on the element itself. saveRestrictions writes the fields back, leaving
 * out values equal to their defaults. valid checks raw values against the bounds, pattern and
 * dictionary, while computeValue applies the case coercion. When a dictionary is named, the type
 * registers as its listener: destroy then throws for that dictionary, naming the definition path
 * kept in _context, and destroyed unregisters.
 */
package arc.dtype;

import arc.dictionary.Dictionary;
import arc.dictionary.DictionaryRef;
import arc.exception.NotFoundException;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.io.StringReader;
import java.util.Collection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringType extends DataType implements Dictionary.Listener, TextType {

    /**
     * Case does not override equals, so the comparisons in this class match only the same shared
     * constant; name() is the text written to and read from the case element.
     */
    private static class Case {
        public Case(String name) {
            _name = name;
        }
        public String name() {
            return _name;
        }
        private String _name;
    }

    /**
     * For mixed (unmodified) case text.
     */
    public static final Case CASE_MIXED = new Case("mixed");
    /**
     * For upper case text.
     */
    public static final Case CASE_UPPER = new Case("upper");
    /**
     * For lower case text.
     */
    public static final Case CASE_LOWER = new Case("lower");
    /**
     * For titlecase text.
     */
    public static final Case CASE_TITLE = new Case("title");

    /**
     * A string of any length, the default string.
     */
    public static final StringType DEFAULT = new StringType();
    /**
     * Its line count is set to Integer.MAX_VALUE in the static initializer near the end of the
     * class.
     */
    public static final StringType MULTI_LINE_TEXT = new StringType();

    /**
     * These blank finals are assigned in the static initializer, which runs after the Case
     * constants and DEFAULT have been created.
     */
    public static final StringType UPPER_CASE;
    public static final StringType LOWER_CASE;
    public static final StringType TITLE_CASE;

    /**
     * Numeric code returned by type(); the other types here return 13, 15 and 16.
     */
    public static final int TYPE = 14;

    /**
     * Constructs a non-limited length, non dictionary-backed string.
     */
    public StringType() {
    }

    /**
     * The length bounds keep their defaults of 1 and Integer.MAX_VALUE, so null and the empty
     * string are invalid.
     */
    public StringType(Case c) {
        _case = c;
    }

    /**
     * Constructs a length-limited, non dictionary-backed string.
     */
    public StringType(int maxLen) {
        // The minimum stays at 1, so this type rejects null and "".
        _maxLen = maxLen;
    }

    /**
     * Constructs a length-limited, non dictionary-backed string.
     */
    public StringType(int minLen, int maxLen) {
        // Bounds are taken as given; only constructFrom rejects a minimum above the maximum.
        _minLen = minLen;
        _maxLen = maxLen;
    }

    /**
     * Constructs a length-limited, non dictionary-backed string.
     */
    public StringType(int minLen, int maxLen, Case c) {
        _minLen = minLen;
        _maxLen = maxLen;
        _case = c;
    }

    /**
     * Constructs a length-limited, pattern-restricted, non dictionary-backed string.
     */
    public StringType(int maxLen, Pattern p) {
        _maxLen = maxLen;
        _pattern = p;
    }

    /**
     * Constructs a length-limited, pattern-restricted, non dictionary-backed string.
     */
    public StringType(int minLen, int maxLen, Pattern p) {
        _minLen = minLen;
        _maxLen = maxLen;
        _pattern = p;
    }

    /**
     * Return the dictionary used to validate this type, if any.
     */
    public DictionaryRef dictionary() {
        return _dict;
    }

    /**
     * Returns false.
     */
    public boolean isSingleTokenType() {
        return false;
    }

    /**
     * Compares this string type with another for equality.
     */
    public boolean equals(DataType dt) {
        // Every restriction field is compared, but _context is not, so types built from different
        // definition paths can be equal.
        if(!super.equals(dt)) {
            return false;
        }
        StringType ot = (StringType)dt;
        if(_minLen != ot._minLen) {
            return false;
        }
        if(_maxLen != ot._maxLen) {
            return false;
        }
        if(_displayLen != ot._displayLen) {
            return false;
        }
        if(!ObjectUtil.equals(_pattern, ot._pattern)) {
            return false;
        }
        if(!ObjectUtil.equals(_dict, ot._dict)) {
            return false;
        }
        if(_matchInDict != ot._matchInDict) {
            return false;
        }
        // This is an identity comparison, because Case has no equals of its own.
        if(!_case.equals(ot._case)) {
            return false;
        }
        if(_isText != ot._isText) {
            return false;
        }
        if(_lines != ot._lines) {
            return false;
        }
        return true;
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    /**
     * Also used through xpath(name()) in constructFrom to find the nested restriction element.
     */
    public static String name() {
        return "string";
    }

    public boolean isTextType() {
        return _isText;
    }

    /**
     * Returns the maximum length, which is Integer.MAX_VALUE when unbounded.
     */
    public int length() {
        return _maxLen;
    }

    public int lines() {
        return _lines;
    }

    public void setLines(int lines) {
        _lines = lines;
    }

    /**
     * Example: min 1 and max 20 gives "String[20]"; min 0 with no maximum gives
     * "String[0..infinity]"; the pattern and dictionary clauses are then appended.
     */
    public String validDefinition() {
        String vd;
        if(_maxLen == Integer.MAX_VALUE) {
            if(_minLen == 1) {
                vd = "String";
            } else {
                vd = "String[" + _minLen + "..infinity]";
            }
        } else {
            if(_minLen == 1) {
                vd = "String[" + _maxLen + "]";
            } else {
                vd = "String[" + _minLen + ".." + _maxLen + "]";
            }
        }
        if(_pattern != null) {
            vd += (" matching regular expression: " + _pattern.pattern());
        }
        if(_dict != null) {
            vd += (" containing words from the dictionary " + _dict.name());
        }
        return vd;
    }

    /**
     * Null is valid only when _minLen is 0 or less. A non-null value is checked against _minLen
     * and _maxLen.
     */
    public boolean valid(String v) {
        // Null returns here, so the pattern and dictionary are never consulted for it; ALLOW_NULL
        // (min 0) accepts null and DEFAULT (min 1) rejects it.
        if(v == null) {
            if(_minLen > 0) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            // Example: "" fails with the default minimum of 1; "abcd" fails when the maximum is 3.
            if(v.length() < _minLen || v.length() > _maxLen) {
                return false;
            }
        }
        if(_pattern != null) {
            // matches() requires the whole value to match the expression, not just a substring.
            Matcher m = _pattern.matcher(v);
            if(!m.matches()) {
                return false;
            }
        }
        // Only a dictionary marked for matching is checked; an auto-populated dictionary never
        // makes a value invalid, and any failure while resolving or reading counts as invalid.
        if(_dict != null && _matchInDict) {
            try {
                if(_dict.resolve().containsAll(new StringReader(v))) {
                    return true;
                }
                else {
                    return false;
                }
            }
            catch(Throwable t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts any object with toString, without case coercion; computeValue does the coercion.
     */
    public Object value(Object v) throws Throwable {
        if(v == null) {
            return null;
        }
        return v.toString();
    }

    /**
     * Example: "abc" gives "ABC" under CASE_UPPER; upper and lower casing use the default locale,
     * and the final branch handles CASE_LOWER.
     */
    public String computeValue(String v) throws Throwable {
        if(v == null) {
            return null;
        }
        if (_case.equals(CASE_MIXED)) {
            return v;
        }
        else if (_case.equals(CASE_TITLE)){
            return StringUtil.capitalise(v);
        }
        else if (_case.equals(CASE_UPPER)){
            return v.toUpperCase();
        }
        else {
            return v.toLowerCase();
        }
    }

    public String[] attributes() {
        return null;
    }

    /**
     * Describes the nested restriction element that constructFrom reads and saveRestrictions
     * writes; the base attribute must equal typeName().
     */
    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "String restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        XmlDocDefinition.Element de = new XmlDocDefinition.Element("dictionary", StringType.DEFAULT,
                "The name of a dictionary in which to resolve values.", 0, 1);
        de.add(new XmlDocDefinition.Attribute("auto", BooleanType.DEFAULT, "If set to true, then this dictionary will be populated with indexed values. Defaults to false.", 0));
        re.add(de);
        re.add(new XmlDocDefinition.Element("text", BooleanType.DEFAULT, "A string that is deemed to be 'text' is likely to contain words, and should be indexed as such. If not text, then not expected to contain words. Defaults to true.", 0, 1)).setDefaultValue("true");
        re.add(new XmlDocDefinition.Element("min-length", IntegerType.POSITIVE_ONE, "The minimum length of the string. By default has a value of 1.", 0, 1));
        re.add(new XmlDocDefinition.Element("max-length", IntegerType.POSITIVE_ONE, "The maximum length of the string. By default unbounded.", 0, 1));
        re.add(new XmlDocDefinition.Element("display-length", IntegerType.POSITIVE_ONE, "A suggested length for widgets. Typically defaults to 10 but is client dependent.", 0, 1));
        re.add(new XmlDocDefinition.Element("pattern", StringType.DEFAULT, "A regular expression with which the value must comply.", 0, 1));
        re.add(new XmlDocDefinition.Element("case", new EnumerationType(new String[]{"mixed", "lower", "upper", "title"}), "Forces the string to upper, lower or title case - not for validation, but for coersion. Use a pattern for validation.", 0, 1));
        re.add(new XmlDocDefinition.Element("lines", IntegerType.POSITIVE_ONE, "The number of lines. A value greater than one indicates multi-line text. Defaults to 1. This is typically a hint for presentation.", 0, 1)).setDefaultValue("1");
        return re;
    }

    public void saveRestrictions(XmlWriter w) throws Throwable {
        // When every field has its default, nothing is written; constructFrom then takes its
        // attribute branch, which gives the same length, pattern, case, text, lines and
        // display-length values.
        if ((dictionary() == null) &&
                (_minLen == 1) &&
                (_maxLen == Integer.MAX_VALUE) &&
                (_pattern == null) &&
                _case.equals(CASE_MIXED) && _isText && (_lines == 1) && (_displayLen == 0)) {
            return;
        }
        w.push("restriction", new String[] {"base", typeName()});
        if (!_isText) {
            w.add("text", false);
        }
        if(dictionary() != null) {
            boolean auto;
            // auto is written as the inverse of _matchInDict, and constructFrom negates
            // dictionary/@auto back; for example, a required dictionary is written with
            // auto="false".
            if (_matchInDict) {
                auto = false;
            } else {
                auto = true;
            }
            w.add("dictionary", new String[]{"auto", BooleanType.toString(auto)}, dictionary().name());
        }
        if (_minLen != 1) {
            w.add("min-length", _minLen);
        }
        if(_maxLen != Integer.MAX_VALUE) {
            w.add("max-length", _maxLen);
        }
        if (_displayLen != 0) {
            w.add("display-length", _displayLen);
        }
        if(_pattern != null) {
            w.add("pattern", _pattern.pattern());
        }
        if (!_case.equals(CASE_MIXED)) {
            w.add("case", _case.name());
        }
        if (_lines != 1) {
            w.add("lines", _lines);
        }
        w.pop();
    }

    public void constructFrom(XmlDoc.Element e, arc.xml.XmlDocDefinition.Defaults defaults) throws Throwable {
        // The element path is kept only for the message thrown by destroy.
        _context = e.path();
        String dname = null;
        boolean matchInDict = true;
        // With no nested restriction element, every setting comes from attributes on e; otherwise
        // each restriction child falls back to the matching attribute.
        XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {
            _isText = true;
            _minLen = e.intValue("@min-length", 1);
            // The maximum is read from the "length" attribute, not "max-length".
            _maxLen = e.intValue("@length", Integer.MAX_VALUE);
            _displayLen = e.intValue("@display-length", 0);
            String ps = e.value("@pattern");
            if (ps == null) {
                _pattern = null;
            } else {
                _pattern = Pattern.compile(ps);
            }
            _case = CASE_MIXED;
            _lines = 1;
            dname = e.value("@dictionary");
            if (dname == null) {
                dname = e.value("@dictionary-auto");
                // A default auto dictionary is used only when no dictionary attribute is given; it
                // may itself be null, in which case the type has no dictionary.
                if (dname == null && defaults != null) {
                    dname = defaults.dictionaryAuto;
                    matchInDict = false;
                }
                if (dname != null) {
                    matchInDict = false;
                }
            }
        } else {
            _isText = re.booleanValue("text", true);
            _minLen = re.intValue("min-length", e.intValue("@min-length", 1));
            _maxLen = re.intValue("max-length", e.intValue("@length", Integer.MAX_VALUE));
            _displayLen = re.intValue("display-length", e.intValue("@display-length", 0));
            String ps = re.stringValue("pattern", e.value("@pattern"));
            if (ps == null) {
                _pattern = null;
            } else {
                _pattern = Pattern.compile(ps);
            }
            // Any name other than mixed, upper or lower is treated as title case.
            String cname = re.stringValue("case", CASE_MIXED.name());
            if (cname.equals(CASE_MIXED.name())) {
                _case = CASE_MIXED;
            } else if (cname.equals(CASE_UPPER.name())) {
                _case = CASE_UPPER;
            } else if (cname.equals(CASE_LOWER.name())) {
                _case = CASE_LOWER;
            } else {
                _case = CASE_TITLE;
            }
            _lines = re.intValue("lines", 1);
            // Dictionary precedence is: the restriction's dictionary, then @dictionary, then
            // @dictionary-auto, then defaults.dictionaryAuto; only the first two can require
            // matching.
            dname = re.stringValue("dictionary");
            if (dname == null) {
                dname = e.value("@dictionary");
                if (dname == null) {
                    dname = e.value("@dictionary-auto");
                    if (dname == null && defaults != null) {
                        dname = defaults.dictionaryAuto;
                        matchInDict = false;
                    }
                    if (dname != null) {
                        matchInDict = false;
                    }
                }
            }
            else {
                // A nested dictionary requires matching unless its auto attribute is true.
                matchInDict = !re.booleanValue("dictionary/@auto", false);
            }
        }
        // This check runs after all the fields above have been assigned, so an exception leaves
        // them overwritten.
        if(_minLen > _maxLen) {
            throw new Exception("Attempt to define a String type with the minimum"
                    + " length greater than the maximum length");
        }
        if(dname != null) {
            // If the dictionary does not yet exist, NotFoundException is ignored: the type keeps
            // the reference by name but is not registered as a listener.
            _dict = new DictionaryRef(dname);
            try {
                _dict.resolve().addListener(this);
            } catch(NotFoundException e1) {
            }
            _matchInDict = matchInDict;
        }
    }

    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public DataType newInstance() {
        return new StringType();
    }

    public DataType singleValueType() {
        return DEFAULT;
    }

    /**
     * These are the attributes read by constructFrom's attribute branch; min-length accepts 0
     * here, which is how a definition allows null values.
     */
    public Collection attributeDefs() {
        Vector attrs = new Vector(2);
        attrs.add(new XmlDocDefinition.Attribute("min-length", new IntegerType(0, Integer.MAX_VALUE),
                "For strings, is the minimum length of the string. If not specified, defaults to 1.", 0));
        attrs.add(new XmlDocDefinition.Attribute("display-length", new IntegerType(0, Integer.MAX_VALUE),
                "For strings, a suggested length for widgets. Typically defaults to 10 but is client dependent.", 0));
        attrs.add(new XmlDocDefinition.Attribute("length", new IntegerType(1, Integer.MAX_VALUE),
                "For strings, is the maximum length of the string. If not specified, defaults to max. integer.", 0));
        attrs.add(new XmlDocDefinition.Attribute("pattern", StringType.DEFAULT,
                "For strings, defines a regular expression that the string must conform." +
                        " If not specified, an arbitrary pattern is used, equivalent to: '[^]+?'.", 0));
        attrs.add(new XmlDocDefinition.Attribute("dictionary", new StringType(Dictionary.MAX_NAME_LENGTH),
                "For strings, if set, requires the value(s) exist in the specified dictionary.", 0));
        attrs.add(new XmlDocDefinition.Attribute("dictionary-auto", new StringType(Dictionary.MAX_NAME_LENGTH),
                "For strings, if set, uses this dictionary to store (automatically populated) values" +
                        " found in the string.", 0));
        return attrs;
    }

    public void destroyed() {
        // Unregisters only when the reference has resolved, and ignores any failure, so teardown
        // always completes.
        if(_dict != null && _dict.resolved()) {
            try {
                _dict.resolve().removeListener(this);
            } catch(Throwable e) {
            }
        }
    }

    /**
     * Listener callback that always throws, which stops the destruction of a dictionary referenced
     * by this definition.
     */
    public void destroy(Dictionary d) throws Throwable {
        throw new Exception("The dictionary " + d.name()
                + " is used by a data type reference for document definition: "
                + _context);
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return String.class;
    }

    /**
     * Set only by constructFrom; remains null for types made with a constructor.
     */
    private String _context;
    private int _maxLen = Integer.MAX_VALUE;
    private int _minLen = 1;
    private int _displayLen;
    private Pattern _pattern = null;
    private int _lines = 1;
    private boolean _isText = true;
    private DictionaryRef _dict = null;
    /**
     * True means values must be found in the dictionary; false means the dictionary is only
     * populated from values.
     */
    private boolean _matchInDict = false;
    /**
     * Reads the static CASE_MIXED, which is initialized before DEFAULT in textual order, so the
     * static instances never see a null case.
     */
    private Case _case = CASE_MIXED;

    static {
        MULTI_LINE_TEXT.setLines(Integer.MAX_VALUE);
        UPPER_CASE = new StringType(CASE_UPPER);
        LOWER_CASE = new StringType(CASE_LOWER);
        TITLE_CASE = new StringType(CASE_TITLE);
    }

    /**
     * A minimum of 0 makes null and "" valid; it is created after the static initializer.
     */
    public final static StringType ALLOW_NULL = new StringType(0, Integer.MAX_VALUE);
}
