/*
 * Defines an e-mail address type whose only check is that the text contains an '@'; validate turns
 * a failed check into ExInvalid. Instances hold no state, so newInstance returns the shared
 * DEFAULT, values pass through unchanged and indexing uses the plain string type.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class EmailAddressType extends DataType {

	public static final EmailAddressType DEFAULT = new EmailAddressType();

	public static class ExInvalid extends Exception {
		public ExInvalid(String addr) {
			super(addr + " is not an e-mail address. An e-mail address is of the form recipient@domain");
		}
	}

	public final static int TYPE = 7;

	public String toString(Object o) throws Throwable {
		return o.toString();
	}

	public boolean valid(String v) {
		return isValidAddress(v);
	}

	public String[] attributes() {
		return null;
	}

	public DataType newInstance() {
		return DEFAULT;
	}

	public Object value(Object v) throws Throwable {
		return v;
	}

	public String validDefinition() {
		return "E-mail address of the form recipient@domain";
	}

	public int type() {
		return TYPE;
	}

	public String typeName() {
		return name();
	}

	public static String name() {
		return "email-address";
	}

	public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
	}

	@Override
	public DataType singleValueType() {
		return StringType.DEFAULT.singleValueType();
	}

	@Override
	public Collection attributeDefs() {
		return null;
	}

	/**
	 * The '@' may be at any position, so "@" alone or "a@" pass while "abc" fails; nothing else
	 * about the address is examined.
	 */
	public static boolean isValidAddress(String addr) {
		int idx = addr.indexOf('@');
		if (idx == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns quietly when the check passes, so callers can use it as a guard that throws
	 * ExInvalid naming the rejected text.
	 */
	public static void validate(String addr) throws Throwable {
		if (isValidAddress(addr)) {
			return;
		}
		throw new ExInvalid(addr);
	}

	public DataType indexValueType() throws Throwable {
		return StringType.DEFAULT;
	}

	public Class nativeObjectType() {
		return null;
	}

}
