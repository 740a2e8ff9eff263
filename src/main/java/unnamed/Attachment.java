/*
 * Represents a length that is either a fixed number or a percentage of a base. It can be built
 * from numbers or from a string such as "50%", "12.5%" or "20px". A string is parsed lazily on
 * first use and then dropped. The length is stored in a data stream as a marker int, the value,
 * the divisor and the percent flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Attachment implements Persistable {

	private int value;
	private boolean percent;
	private int divisor;
	public String source;

	public Attachment(int value) {
		this(value, false);
	}

	public Attachment(int value, boolean percent) {
		this.value = value;
		this.percent = percent;
		divisor = 1;
	}

	public Attachment(String val) {
		source = val;
	}

	/**
	 * Example: "12.5%" parses to value 125 and divisor 10, so base 200 gives 200 * 125 / (10 *
	 * 100) = 25. Integer division truncates any remainder.
	 */
	public final int resolve(int base) {
		if (source != null) {
			parse();
		}
		if (percent) {
			return base * value / (divisor * 100);
		}
		return value;
	}

	public final boolean isPercent() {
		if (source != null) {
			parse();
		}
		return percent;
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		// The first int is the marker that writeTo always writes as 100; it is read and discarded
		// here.
		stream.readInt();
		value = stream.readInt();
		divisor = stream.readInt();
		percent = stream.readBoolean();
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		// Parsing first makes sure a string-built length writes its numbers rather than the
		// defaults.
		if (source != null) {
			parse();
		}
		stream.writeInt(100);
		stream.writeInt(value);
		stream.writeInt(divisor);
		stream.writeBoolean(percent);
	}

	private void parse() {
		String val;
		int length = (val = source).length();
		// percentage, optionally with a decimal fraction
		if (val.charAt(length - 1) == '%') {
			// Digits are collected until a non-digit or a second '.', and scale grows tenfold per
			// digit after the point: "12.5%" collects "125" with scale 10.
			boolean isFloat = false;
			int scale = 1;
			StringBuffer digits = new StringBuffer(length);
			int i = 0;
			while (i < length - 1) {
				char c;
				if ((c = val.charAt(i)) == '.') {
					if (isFloat) {
						break;
					}
					isFloat = true;
				} else {
					if (!Character.isDigit(c)) {
						break;
					}
					digits.append(c);
					if (isFloat) {
						scale *= 10;
					}
				}
				i++;
			}
			percent = true;
			divisor = scale;
			value = Integer.parseInt(digits.toString());
			// Clearing source makes every later call skip parsing.
			source = null;
		} else if (!val.endsWith("em")) {
			//parse pixel
			if (val.endsWith("px")) {
				val = val.substring(0, length - 2).trim();
			}
			// When the whole string is not an integer, only its leading digits are kept, e.g.
			// "12pt" gives 12; the scan stops before the last character.
			try {
				value = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				StringBuffer digits = new StringBuffer(length);
				for (int i = 0; i < length - 1; ++i) {
					char c;
					if (!Character.isDigit(c = val.charAt(i))) {
						break;
					}
					digits.append(c);
				}
				value = Integer.parseInt(digits.toString());
			}
			percent = false;
			divisor = 1;
			source = null;
		}
	}
}
