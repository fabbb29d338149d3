/*
 * Defines the "date" data type: it parses text into java.util.Date, formats dates back to text,
 * and describes and stores its own options as XML restrictions. Each instance holds four options:
 * a Fuzzy time flag, whether seconds and milliseconds are shown, and a human-age flag for
 * two-digit years. Parsing goes through the static parseDate and dateValue overloads, which all
 * pass to DateTime.parseDate, optionally with a SimpleDateFormat. Formatting mostly uses
 * SimpleDateFormat with ThreadLocale.locale(). constructFrom reads the options that
 * saveRestrictions writes, and both use the same defaults, so an all-default type round-trips as
 * no restriction element at all.
 */
package arc.dtype;

import arc.clock.SystemClock;
import arc.thread.ThreadLocale;
import arc.utils.DateTime;
import arc.utils.TypeCast;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateType extends DataType {

	/**
	 * Shared preset: dateOnly() turns time off on a fresh default instance, so formatting and
	 * validDefinition use the date-only forms.
	 */
	public static final DateType DATE_ONLY = dateOnly();

	public static final DateType DATE_TIME = new DateType();
	
	public static final DateType DATE_TIME_MS = dateTimeWithMilliSecs();
	
	/**
	 * DEFAULT is the same object as DATE_TIME, not a copy, so changing one changes the other.
	 */
	public static final DateType DEFAULT = DATE_TIME;

	/**
	 * Built once during class initialization, so the epoch text uses whatever
	 * ThreadLocale.locale() and the default time zone return at that moment.
	 */
	public static final String VALID_DATE_TIME_DEFINITION = "Date in the format 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS'"
			+ " with a 24 hour clock. The time is optional. Dates use the proleptic Gregorian and Julian calendar. "
			+ "Dates also support the symbolic values: "
			+ "['now' is current time, 'today' is current date, 'epoch' is the origin of time values ("
			+ epochToString()
			+ ")]."
			+ " Expressions of the form: "
			+ "'<date> <+|-> <range> <unit>' "
			+ "where unit is one of: [sec,min,hour,day,week,month,year]";

	public static final String VALID_DATE_DEFINITION = "Date in the format 'DD-MMM-YYYY'"
			+ ". Dates use the proleptic Gregorian and Julian calendar. "
			+ "Dates also support the symbolic values: "
			+ "['now' is current time, 'today' is current date, 'epoch' is the origin of date values ("
			+ dateAsString(new Date(0)) + ")]."
			+ " Expressions of the form: "
			+ "'<date> <+|-> <range> <unit>' "
			+ "where unit is one of: [sec,min,hour,day,week,month,year]";

	public static final String DATE_FORMAT = "dd-MMM-yyyy";

	public static final String DATE_TIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";
	
	public static final String DATE_TIME_MS_FORMAT = "dd-MMM-yyyy HH:mm:ss.SSS";

	public static final String DATE_TIME_WITHOUT_SECONDS_FORMAT = "dd-MMM-yyyy HH:mm";

	public static final String SYMBOLIC_NOW = "now";
	public static final String SYMBOLIC_TODAY = "today";
	public static final String SYMBOLIC_EPOCH = "epoch";
	public static final int TYPE = 4;

	/**
	 * Shared zone used only by dateTimeAsStringUTC.
	 */
	private static TimeZone _utc = TimeZone.getTimeZone("UTC");
	/**
	 * Whether values carry a time of day; hasTime, dateFormat, formatValue, toString and
	 * saveRestrictions all test it with yes().
	 */
	private Fuzzy _time;
	private boolean _includeSeconds = true;
	private boolean _includeMilliSeconds = false;
	private boolean _humanAge;

	/**
	 * An instance built this way has time on, seconds on, milliseconds off and human-age off,
	 * which is exactly the state saveRestrictions treats as needing no restriction element.
	 */
	public DateType() {
		this(Fuzzy.YES);
	}

	public DateType(Fuzzy hasTime) {
		_time = hasTime;
	}

	public boolean hasTime() {
		return _time.yes();
	}

	public void setHasTime(boolean time) {
		_time = Fuzzy.booleanValue(time);
	}

	public boolean hasSeconds() {
		return _includeSeconds;
	}

	public void setHasSeconds(boolean seconds) {
		_includeSeconds = seconds;
	}

	public boolean hasMilliSeconds() {
        return _includeMilliSeconds;
    }

    public void setHasMilliSeconds(boolean millisec) {
        _includeMilliSeconds = millisec;
    }

    /**
     * Overloads equals with a DataType parameter rather than overriding equals(Object). The
     * DateType cast is reached only after super.equals returns true; a non-DateType argument
     * reaching it would throw ClassCastException.
     */
    public boolean equals(DataType dt) {
		if (!super.equals(dt)) {
			return false;
		}
		DateType ot = (DateType) dt;
		if (!_time.equals(ot._time)) {
			return false;
		}
		if (_includeSeconds != ot.hasSeconds()) {
			return false;
		}
		if (_includeMilliSeconds != ot.hasMilliSeconds()) {
            return false;
        }		
		if (_humanAge != ot._humanAge) {
			return false;
		}
		return true;
	}

	/**
	 * Any parse exception, or a null result, counts as invalid, so callers get a boolean and never
	 * an error.
	 */
	public boolean valid(String v) {
		if (v == null) {
			return false;
		}
		try {
			Date d = (Date) value(v);
			if (d == null) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public String[] attributes() {
		return null;
	}

	public Object value(Object v) throws Throwable {
		return value(v, null);
	}

	/**
	 * A Date is returned as it is. Without a pattern, the instance's time, seconds and human-age
	 * flags control parsing. With a pattern, those flags other than time are not used.
	 */
	public Object value(Object v, String format) throws Throwable {
		if (v instanceof Date) {
			return v;
		}
		if (format == null) {
			return parseDate(v.toString(), _time, _includeSeconds, _humanAge);
		}
		SimpleDateFormat df = new SimpleDateFormat(format, ThreadLocale
				.locale());
		try {
			// Tries the thread's locale first, then English, so English month names such as "Mar"
			// still parse when the thread locale differs. If both fail, the first error is
			// rethrown rather than the English one.
			return parseDate(df, v.toString(), TimeZone.getDefault(), _time);
		} catch (Throwable t) {
			try {
				df = new SimpleDateFormat(format, Locale.ENGLISH);
				return parseDate(df, v.toString(), TimeZone.getDefault(),
						_time);
			} catch (Throwable tt) {
				throw t;
			}
		}
	}

	/**
	 * Expands a symbolic or expression value into ordinary date text, matching the words without
	 * regard to case. "today" always uses the date-only pattern, and "epoch" always includes the
	 * time, whatever this instance's flags say. Text that is neither a symbol nor a parsable
	 * expression is returned unchanged.
	 */
	public String computeValue(String v) throws Throwable {
		if (v == null) {
			return v;
		}
		if (v.equalsIgnoreCase(SYMBOLIC_NOW)) {
			SimpleDateFormat df = dateFormat();
			return df.format(SystemClock.currentDateAndTime());
		}
		if (v.equalsIgnoreCase(SYMBOLIC_TODAY)) {
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, ThreadLocale
					.locale());
			return df.format(SystemClock.currentDateAndTime());
		}
		if (v.equalsIgnoreCase(SYMBOLIC_EPOCH)) {
			return epochToString();
		}
		Date d = DateTime.parseExpr(v,null);
		if (d != null) {
			SimpleDateFormat df = dateFormat();
			return df.format(d);
		}
		return v;
	}

	/**
	 * Picks the output pattern from the time and seconds flags. Milliseconds are never included
	 * here, even when _includeMilliSeconds is set.
	 */
	private SimpleDateFormat dateFormat() {
		String format;
		if (_time.yes()) {
			if (_includeSeconds) {
				format = DATE_TIME_FORMAT;
			} else {
				format = DATE_TIME_WITHOUT_SECONDS_FORMAT;
			}
		} else {
			format = DATE_FORMAT;
		}
		return new SimpleDateFormat(format, ThreadLocale.locale());
	}

	/**
	 * new Date(0) is the instant 1970-01-01 00:00:00 UTC, but the formatter uses the default time
	 * zone, so the text differs between zones.
	 */
	public static String epochToString() {
		SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, ThreadLocale
				.locale());
		return df.format(new Date(0));
	}

	/**
	 * Creates a date value.
	 * 
	 * @param v
	 *            The date-time or if null, the default value.
	 * @param defValue
	 *            The default date value.
	 * @return The supplied or default date-time.
	 */

	public static Date dateValue(String v, Date defValue) throws Throwable {
		return dateValue(v, true, true, defValue);
	}

	public static Date dateValue(String v, boolean time, boolean seconds,
			Date defValue) throws Throwable {
		return dateValue(v, time, seconds, false, defValue);
	}

	/**
	 * Only this overload maps a null string to defValue; the other dateValue overloads pass null
	 * on to the parser.
	 */
	public static Date dateValue(String v, boolean time, boolean seconds,
			boolean humanAge, Date defValue) throws Throwable {
		if (v == null) {
			return defValue;
		}
		return parseDate(v, time, seconds, humanAge);
	}

	public static Date dateValue(String v) throws Throwable {
		return parseDate(v, TimeZone.getDefault());
	}

	/**
	 * Parses with the given format, always allowing time and seconds.
	 */
	public static Date dateValue(String v, DateFormat df) throws Throwable {
		return parseDate(df, v, TimeZone.getDefault(), true, true);
	}

	public static Date dateValue(String v, boolean time, boolean seconds)
			throws Throwable {
		return parseDate(v, TimeZone.getDefault(), time, seconds, false);
	}

	public static Date parseDate(String v) throws Throwable {
		return parseDate(v, TimeZone.getDefault());
	}

	public static Date parseDate(String v, boolean time, boolean seconds)
			throws Throwable {
		return parseDate(v, time, seconds, false);
	}

	public static Date parseDate(String v, boolean time, boolean seconds,
			boolean humanAge) throws Throwable {
		return parseDate(v, TimeZone.getDefault(), time, seconds, humanAge);
	}

	public static Date parseDate(String v, Fuzzy time, boolean includeSeconds)
			throws Throwable {
		return parseDate(v, TimeZone.getDefault(), time, includeSeconds);
	}

	public static Date parseDate(String v, Fuzzy time, boolean includeSeconds,
			boolean humanAge) throws Throwable {
		return parseDate(v, TimeZone.getDefault(), time, includeSeconds,
				humanAge);
	}

	public static Date dateValue(String v, TimeZone tz)
			throws Throwable {
		return parseDate(v, tz);
	}
	
	/**
	 * Passes no time, seconds or human-age flags; DateTime.parseDate applies its own handling for
	 * that case.
	 */
	public static Date parseDate(String v, TimeZone tz)
			throws Throwable {
		return DateTime.parseDate(v, tz);
	}
	
	public static Date parseDate(String v, TimeZone tz, boolean time,
			boolean includeSeconds, boolean humanAge) throws Throwable {
		return DateTime.parseDate(v, tz, time, includeSeconds, humanAge);
	}

	public static Date parseDate(String v, TimeZone tz, Fuzzy time,
			boolean includeSeconds) throws Throwable {
		return parseDate(v, tz, time, includeSeconds, false);
	}

	public static Date parseDate(String v, TimeZone tz, Fuzzy time,
			boolean includeSeconds, boolean humanAge) throws Throwable {
		return DateTime.parseDate(v, tz, time, includeSeconds,humanAge);
	}

	public static Date parseDate(DateFormat df, String v, TimeZone tz,
			boolean time, boolean includeSeconds) throws Throwable {
		return DateTime.parseDate(df, v, tz, time,
				includeSeconds);
	}

	public static Date parseDate(SimpleDateFormat df, String v, TimeZone tz,
			Fuzzy time) throws Throwable {
		return DateTime.parseDate(df, v, tz, time);
	}

	/**
	 * Only Fuzzy.NO gives the date-only description; MAYBE and UNKNOWN are described as date-time.
	 * The return after the switch is needed because the switch has no default branch.
	 */
	public String validDefinition() {
		switch (_time) {
		case YES:
		case MAYBE:
		case UNKNOWN:
			return VALID_DATE_TIME_DEFINITION;
		case NO:
			return VALID_DATE_DEFINITION;
		}
		return VALID_DATE_DEFINITION;
	}

	public int type() {
		return TYPE;
	}

	public String typeName() {
		return name();
	}

	public static String name() {
		return "date";
	}

	/**
	 * Wraps a Date in a FormattedDate that carries this type's display options. Values that are
	 * not Dates are returned unchanged.
	 */
	public Object formatValue(Object value) throws Throwable {
		if (_time.yes()) {
			if (value instanceof Date) {
				Date dv = (Date) value;
				return new FormattedDate(dv.getTime(), true, _includeSeconds, _includeMilliSeconds);
			}
			return value;
		} else {
			if (value instanceof Date) {
				Date dv = (Date) value;
				Calendar c = Calendar.getInstance();
				c.setTime(dv);
				// In date-only mode the time is dropped only when the local time is exactly
				// midnight. For example, 00:00:00.000 gives a date-only value, but 00:00:00.001
				// keeps its time so that it is not hidden.
				if ((c.get(Calendar.HOUR_OF_DAY) == 0)
						&& (c.get(Calendar.MINUTE) == 0)
						&& (c.get(Calendar.SECOND) == 0)
						&& (c.get(Calendar.MILLISECOND) == 0)) {
					return new FormattedDate(dv.getTime(), false);
				} else {
					return new FormattedDate(dv.getTime(), true);
				}
			}
			return value;
		}
	}

	/**
	 * Describes the restriction elements that constructFrom reads back; the base attribute is
	 * fixed to this type's name through a ConstantType.
	 */
	public XmlDocDefinition.Element restrictionDef() {
		XmlDocDefinition.Element re = new XmlDocDefinition.Element(
				"restriction", XmlDocType.DEFAULT, "Date restriction.", 0, 1);
		re.add(new XmlDocDefinition.Attribute("base", new ConstantType(
				typeName()), null, 1));
		re
				.add(new XmlDocDefinition.Element(
						"time",
						BooleanType.DEFAULT,
						"Should the date include time in the form "
								+ "HH:MM:SS/HH:MM. Defaults to true.", 0, 1));
		re
				.add(new XmlDocDefinition.Element(
						"time-include-seconds",
						BooleanType.DEFAULT,
						"If including time, should it exclude the seconds part,"
								+ " i.e., in the form HH:MM, or include seconds. "
								+ "Defaults to true.", 0, 1));
		re
		.add(new XmlDocDefinition.Element(
				"time-include-milliseconds",
				BooleanType.DEFAULT,
				"If including time, should it exclude the milliseconds part,"
				        + " i.e., in the form HH:MM:SS, or include milliseconds in the "
				                + "form HH:MM:SS.sss. Defaults to false.", 0, 1));
		re.add(new XmlDocDefinition.Element("human-age", BooleanType.DEFAULT,
				"If true, 2 digit years will converted to 4 digit years "
						+ "between now and (now-99years).", 0, 1));
		return re;
	}

	public void saveRestrictions(XmlWriter w) throws Throwable {
		// All options are at their defaults, so nothing is written; constructFrom rebuilds the
		// same state when the element is absent.
		if (_time.yes() && _includeSeconds && !_includeMilliSeconds && !_humanAge) {
			return;
		}
		w.push("restriction", new String[] { "base", typeName() });
		// The seconds and milliseconds flags are written only when time is on. A date-only type
		// therefore reloads them as their defaults (true and false) whatever they were set to.
		if (_time.yes()) {
			if (!_includeSeconds) {
				w.add("time-include-seconds", false);
			}
			if (_includeMilliSeconds) {
			    w.add("time-include-milliseconds", true);
			}
		} else {
			w.add("time", false);
		}
		if (_humanAge) {
			w.add("human-age", true);
		}
		w.pop();
	}

	/**
	 * Absent elements fall back to time true, seconds true, milliseconds false and human-age
	 * false, the same defaults that saveRestrictions leaves out. The Fuzzy passed to the
	 * constructor is replaced by Fuzzy.booleanValue of the time flag.
	 */
	public void constructFrom(XmlDoc.Element e,
			XmlDocDefinition.Defaults defaults) throws Throwable {
		_time = Fuzzy.booleanValue(e.booleanValue(xpath(name(), "time"), true));

		_includeSeconds = e.booleanValue(xpath(name(),
				"time-include-seconds"), true);
		_includeMilliSeconds= e.booleanValue(xpath(name(),
                "time-include-milliseconds"), false);

		_humanAge = e.booleanValue(xpath(name(), 
				"human-age"),false);
	}
	
	/**
	 * Despite the name, returns the current date and time in DATE_TIME_FORMAT.
	 */
	public static String currentDateAsString() {
	    return dateTimeAsString(SystemClock.currentDateAndTime());    
	}
	
	public static String currentDateAsString(TimeZone tz) {
        return dateTimeAsString(SystemClock.currentDateAndTime(), tz);        
    }

	public static String dateTimeAsString(Date date) {
	    return dateTimeAsString(date,false);
	}
	
	public static String dateTimeAsString(Date date, boolean ms) {
		if (date == null) {
			return null;
		}
		if (ms) {
			return dateTimeAsString(new SimpleDateFormat(
					DATE_TIME_MS_FORMAT, ThreadLocale.locale()), date);			
		}
		return dateTimeAsString(new SimpleDateFormat(
				DATE_TIME_FORMAT, ThreadLocale.locale()), date);
	}

	public static String dateTimeWithoutSecondsAsString(Date date) {
		if (date == null) {
			return null;
		}
		return dateTimeAsString(new SimpleDateFormat(
				DATE_TIME_WITHOUT_SECONDS_FORMAT, ThreadLocale.locale()), date);
	}

	/**
	 * There is no null check here; the Date-only overloads that call it check for null first.
	 */
	public static String dateTimeAsString(DateFormat df, Date date) {
		return df.format(date);
	}

	public static String dateTimeAsString(Date date, TimeZone tz) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT,
				ThreadLocale.locale());
		df.setTimeZone(tz);
		return df.format(date);
	}

	public static String dateTimeAsStringUTC(Date date) {
		return dateTimeAsStringUTC(new SimpleDateFormat(DATE_TIME_FORMAT,
				ThreadLocale.locale()), date);
	}

	/**
	 * Sets the zone on the caller's formatter itself, so the formatter stays in UTC after this
	 * call.
	 */
	public static String dateTimeAsStringUTC(DateFormat df, Date date) {
		if (date == null) {
			return null;
		}
		df.setTimeZone(_utc);
		return df.format(date);
	}

	public static String dateAsString(Date date) {
		if (date == null) {
			return null;
		}
		return dateAsString(new SimpleDateFormat(DATE_FORMAT, ThreadLocale
				.locale()), date);
	}

	public static String dateAsString(Date date, TimeZone tz) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, ThreadLocale
				.locale());
		df.setTimeZone(tz);
		return df.format(date);
	}

	public static String dateAsString(DateFormat df, Date date) {
		if (date == null) {
			return null;
		}
		return df.format(date);
	}

	/**
	 * Strings pass through, and a FormattedDate formats itself. Other Dates use SimpleDateFormat
	 * without a locale argument, so month names follow the JVM default locale instead of
	 * ThreadLocale. Any other object fails the Date cast with ClassCastException.
	 */
	public String toString(Object o) throws Throwable {
		if (o instanceof String) {
			return (String) o;
		}
		Date date = (Date) o;
		if (date instanceof FormattedDate) {
			return date.toString();
		} else {
			if (_time.yes()) {
				if (_includeSeconds) {
					if (_includeMilliSeconds) {
					    return dateTimeAsString(new SimpleDateFormat(
	                            DATE_TIME_MS_FORMAT), date);					    
					}
					return dateTimeAsString(new SimpleDateFormat(
							DATE_TIME_FORMAT), date);
				}
				return dateTimeAsString(new SimpleDateFormat(
						DATE_TIME_WITHOUT_SECONDS_FORMAT), date);
			}
			return dateAsString(new SimpleDateFormat(DATE_FORMAT), date);
		}
	}

	/**
	 * Always starts from the default state with time on, whatever Fuzzy value the registered
	 * instance was built with. DataTypeFactory.newInstance then applies any XML definition through
	 * constructFrom.
	 */
	public DataType newInstance() {
		return new DateType();
	}

	private static DateType dateOnly() {
		DateType dt = new DateType();
		dt.setHasTime(false);
		return dt;
	}
	
	private static DateType dateTimeWithMilliSecs() {
		DateType dt = new DateType();		
		dt.setHasTime(true);
		dt.setHasMilliSeconds(true);
		return dt;
	}

	/**
	 * Dates are reduced to a single long value, so the single-value type is LongType.DEFAULT.
	 */
	public DataType singleValueType() {
        return LongType.DEFAULT;
    }

    @Override
	public boolean isDateType() {
		return true;
	}

	@Override
	public String convertToNumber(String v) throws Throwable {
		// Turns a date into a digit string that sorts by time. The era symbols are replaced so
		// that BC becomes "-" and AD becomes empty. For example, 05-Mar-2020 14:30:00 becomes
		// "20200305143000", while a BC date gains a leading "-".
		Date d = parseDate(v);
		SimpleDateFormat df = new SimpleDateFormat("GyyyyMMddHHmmss");
        DateFormatSymbols fs = df.getDateFormatSymbols();
        fs.setEras(new String[] {"-",""});
        df.setDateFormatSymbols(fs);
        return df.format(d);
	}

	@Override
	public Collection attributeDefs() {
		return null;
	}

	@Override
	public Class nativeObjectType() {
		return Date.class;
	}
	
	public  DataType indexValueType() throws Throwable {
		return this;
	}
	
	public XmlDoc.Element convertToXML(String ename, Object o) throws Throwable {
		Date d = (Date) o;
		XmlDoc.Element de = new XmlDoc.Element(ename);
		// Fields are taken in UTC, and the tz element records this. Calendar.MONTH is zero-based,
		// so March is written as month "2"; readers must add one.
		Calendar c  = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		de.add(new XmlDoc.Element("tz","UTC"));
		de.add(new XmlDoc.Element("year",String.valueOf(c.get(Calendar.YEAR))));
		de.add(new XmlDoc.Element("month",String.valueOf(c.get(Calendar.MONTH))));
		de.add(new XmlDoc.Element("day",String.valueOf(c.get(Calendar.DAY_OF_MONTH))));
		de.add(new XmlDoc.Element("hour",String.valueOf(c.get(Calendar.HOUR_OF_DAY))));
		de.add(new XmlDoc.Element("minute",String.valueOf(c.get(Calendar.MINUTE))));
		de.add(new XmlDoc.Element("second",String.valueOf(c.get(Calendar.SECOND))));
		de.add(new XmlDoc.Element("ms",String.valueOf(c.get(Calendar.MILLISECOND))));
		return de;
	}
	
	/**
	 * Accepts a Date as it is, a Long as milliseconds since the epoch, a DateTime resolved to its
	 * lower bound only for LOWER and to its upper bound for every other bound, and anything else
	 * as parsed text. A parse failure becomes ExCast carrying the original text.
	 */
	public static Date cast(Object value, TypeCast.Bound bound) throws Throwable {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Long) {
			Long time = (Long) value;
			return new Date(time.longValue());
		}
		if (value instanceof DateTime) {
			DateTime dt = (DateTime) value;
			switch (bound) {
			case LOWER:
				return new Date(dt.lowerBoundTime());
			default:
				return new Date(dt.upperBoundTime());
			}
		}
		try {
			return parseDate(value.toString());
		} catch (Throwable t) {
			throw new ExCast(value.toString());
		}
	}
	
	/**
	 * Same as cast, but returns null instead of throwing on any failure.
	 */
	public static Date castNe(Object value, TypeCast.Bound bound) throws Throwable {
		try {
			return cast(value,bound);
		} catch (Throwable t) {
			return null;
		}
	}
}
