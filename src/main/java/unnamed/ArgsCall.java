/*
 * Holds an ordered list of script arguments: the constructor seeds it from an array, each "," call
 * appends one more and returns this list so calls can chain, and getValue reads one argument's
 * value by position.
 */
package unnamed;

import java.util.Vector;

public final class ArgsCall implements ScriptObject {

	public Vector values;

	public ArgsCall(Object[] array) {
		values = new Vector();
		for (int i = 0; i < array.length; i++) {
			values.addElement(array[i]);
		}
	}

	public final ScriptObject call(String name, ScriptObject arg) {
		if (",".equals(name)) {
			values.addElement(arg);
			return this;
		}
		return null;
	}

	public final ExprValue value() {
		return getValue(0);
	}

	/**
	 * An index past the end or a null slot gives a "void" value instead of failing, so value() on
	 * an empty list returns void.
	 */
	public final ExprValue getValue(int i) {
		if (i < values.size() && values.elementAt(i) != null) {
			return ((ScriptObject) values.elementAt(i)).value();
		}
		return new ExprValue("void");
	}
}
