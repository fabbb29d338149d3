package arc.dtype;

/**
 * An integer bounded by the inclusive range [_min, _max]. Only what the archive factories and the
 * parameter classes use.
 */
public class IntegerType {

	private int _min;
	private int _max;

	/**
	 * @param min  least valid value.
	 * @param max  greatest valid value.
	 * @param hint a presentation hint that validation does not use.
	 */
	public IntegerType(int min, int max, int hint) {
		_min = min;
		_max = max;
	}

	public boolean valid(String v) {
		if (v == null) {
			return false;
		}
		int i;
		try {
			i = Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return false;
		}
		return (i >= _min) && (i <= _max);
	}

	/**
	 * @return the value, or the default if the value is null.
	 */
	public static int intValue(String v, int def) {
		if (v == null) {
			return def;
		}
		return Integer.parseInt(v.trim());
	}
}
