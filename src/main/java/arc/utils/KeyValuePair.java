/*
 * Holds a string key and value; the key is set only by the constructor, while the value can be
 * replaced later, and pairs are ordered by key alone.
 */
package arc.utils;

public class KeyValuePair
implements
	Comparable
{
	private String _key;
	private String _value;

	public KeyValuePair() {
		_key = null;
		_value = null;
	}

	public KeyValuePair(String key, String value) {
		_key = key;
		_value = value;
	}

	/**
	 * Values are ignored, so pairs with equal keys compare as 0; a null key sorts before any
	 * non-null key.
	 */
	public int compareTo(Object o) {
		KeyValuePair okvp = (KeyValuePair) o;
		if (_key == null) {
			if (okvp._key == null) {
				return 0;
			} else {
				return -1;
			}
		} else if (okvp._key == null) {
			return 1;
		} else {
			return _key.compareTo(okvp._key);
		}
	}

	public String toString() {
		return key() + "=" + value();
	}

	public String key() {
		return _key;
	}

	public String value() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}
}
