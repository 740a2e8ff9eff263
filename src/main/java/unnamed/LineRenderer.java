package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Lenient pull tokenizer for the page markup. Events: 1 end of document, 2 start tag, 3 end tag,
 * 4 text (0 before the first event). It takes either quote around attribute values, an attribute
 * without a value (its value is its name), an empty element such as <br/> (a start tag followed by
 * its end tag; br, img, hr and meta are always empty) and a document that stops inside an open
 * element. Comments, <!...> and <?...?> are skipped. Tag names are lower-cased. Text and
 * attribute values have &amp; &lt; &gt; &quot; and numeric references decoded; other entities,
 * such as &nbsp;, stay as they are.
 */
public final class LineRenderer {

	/**
	 * Tags that never have content, so they end where they start even without "/>".
	 */
	private static final String EMPTY_TAGS = " br img hr meta ";

	/**
	 * When false, text made only of white space is skipped.
	 */
	public boolean preserveWhitespace;

	private char[] buf;
	private int len;
	private int pos;

	private int eventType;
	private String tagName;
	private String text;
	private Vector attrNames = new Vector();
	private Vector attrValues = new Vector();
	/** Set after an empty element's start tag: its end tag comes next. */
	private boolean pendingEnd;

	/**
	 * Reads the whole document from reader.
	 */
	public LineRenderer(Reader reader, boolean preserveWhitespace) throws IOException {
		this.preserveWhitespace = preserveWhitespace;
		buf = new char[1024];
		int n;
		// Doubling when full keeps the free space above zero, so each read has room; 1024 chars
		// fill the buffer and it grows to 2048.
		while ((n = reader.read(buf, len, buf.length - len)) != -1) {
			len += n;
			if (len == buf.length) {
				char[] bigger = new char[buf.length * 2];
				System.arraycopy(buf, 0, bigger, 0, len);
				buf = bigger;
			}
		}
	}

	public final int getEventType() {
		return eventType;
	}

	/**
	 * The type of the event nextEvent would return, without moving.
	 */
	public final int peek() {
		// nextEvent replaces the attribute vectors rather than clearing them, so keeping the old
		// references is enough to restore them.
		int oldPos = pos;
		int oldType = eventType;
		String oldName = tagName;
		String oldText = text;
		Vector oldNames = attrNames;
		Vector oldValues = attrValues;
		boolean oldPending = pendingEnd;
		int next = nextEvent();
		pos = oldPos;
		eventType = oldType;
		tagName = oldName;
		text = oldText;
		attrNames = oldNames;
		attrValues = oldValues;
		pendingEnd = oldPending;
		return next;
	}

	public final int nextEvent() {
		// Once the end is reached, every later call returns it again.
		if (eventType == 1) {
			return 1;
		}
		// tagName is kept from the start tag, so the end event carries the same name.
		if (pendingEnd) {
			pendingEnd = false;
			attrNames = new Vector();
			attrValues = new Vector();
			return eventType = 3;
		}
		while (pos < len) {
			// A '<' as the last character is read as text.
			if (buf[pos] == '<' && pos + 1 < len) {
				char c = buf[pos + 1];
				if (startsWith("<!--")) {
					skipPast("-->");
					continue;
				}
				if (startsWith("<![CDATA[")) {
					// 9 is the length of "<![CDATA["; without "]]>" the section runs to the end of
					// the document. Its text is not decoded.
					int start = pos + 9;
					int end = indexOf("]]>", start);
					text = new String(buf, start, end - start);
					pos = Math.min(end + 3, len);
					return eventType = 4;
				}
				if (c == '!' || c == '?') {
					skipPast(">");
					continue;
				}
				if (c == '/') {
					pos += 2;
					tagName = readName();
					skipPast(">");
					attrNames = new Vector();
					attrValues = new Vector();
					return eventType = 3;
				}
				if (isNameStart(c)) {
					pos++;
					tagName = readName();
					readAttributes();
					// The spaces stop partial matches, so "b" does not match "br".
					if (EMPTY_TAGS.indexOf(" " + tagName + " ") >= 0) {
						pendingEnd = true;
					}
					return eventType = 2;
				}
			}
			int start = pos;
			pos++;
			// Text runs up to a '<' that opens markup, so "a < b" stays one text event.
			while (pos < len && !(buf[pos] == '<' && pos + 1 < len && isMarkup(buf[pos + 1]))) {
				pos++;
			}
			text = decode(new String(buf, start, pos - start));
			// When whitespace is dropped, the loop goes on to the next token.
			if (preserveWhitespace || text.trim().length() > 0) {
				return eventType = 4;
			}
		}
		return eventType = 1;
	}

	public final String getTagName() {
		return tagName;
	}

	public final String getText() {
		return text;
	}

	public final int getAttributeCount() {
		return attrNames.size();
	}

	public final String getAttributeName(int i) {
		return (String) attrNames.elementAt(i);
	}

	public final String getAttributeValue(int i) {
		return (String) attrValues.elementAt(i);
	}

	/**
	 * The value of the named attribute of the current tag, or null.
	 */
	public final String attribute(String name) {
		int i = attrNames.indexOf(name);
		return i < 0 ? null : (String) attrValues.elementAt(i);
	}

	/**
	 * After a start tag: moves over the element's content, undecoded, up to its end tag, which is
	 * the next event. readText then gives the content.
	 */
	public final void skipToEnd() {
		if (pendingEnd) {
			text = "";
			return;
		}
		int start = pos;
		int end = start;
		String close = "</" + tagName;
		// Matches "</" plus the tag name in any case; without one, the content runs to the end of
		// the document.
		while ((end = indexOf("</", end)) < len
				&& !new String(buf, end, Math.min(close.length(), len - end)).toLowerCase().equals(close)) {
			end++;
		}
		text = new String(buf, start, end - start);
		pos = end;
	}

	/**
	 * The content skipped by the last skipToEnd.
	 */
	public final String readText() {
		return text;
	}

	private void readAttributes() {
		attrNames = new Vector();
		attrValues = new Vector();
		while (true) {
			skipSpace();
			if (pos >= len) {
				return;
			}
			char c = buf[pos];
			if (c == '>') {
				pos++;
				return;
			}
			if (c == '/') {
				pos++;
				if (pos < len && buf[pos] == '>') {
					pos++;
					pendingEnd = true;
					return;
				}
				continue;
			}
			int start = pos;
			while (pos < len && buf[pos] > ' ' && buf[pos] != '=' && buf[pos] != '>' && buf[pos] != '/') {
				pos++;
			}
			if (pos == start) {
				// a stray character such as a lone quote
				pos++;
				continue;
			}
			String name = new String(buf, start, pos - start);
			// An attribute without '=' takes its own name as value.
			String value = name;
			skipSpace();
			if (pos < len && buf[pos] == '=') {
				pos++;
				skipSpace();
				if (pos < len && (buf[pos] == '"' || buf[pos] == '\'')) {
					char quote = buf[pos++];
					start = pos;
					while (pos < len && buf[pos] != quote) {
						pos++;
					}
					value = new String(buf, start, pos - start);
					pos++;
				} else {
					start = pos;
					// Unlike a name, an unquoted value may contain '/', so "x/>" gives the value
					// "x/".
					while (pos < len && buf[pos] > ' ' && buf[pos] != '>') {
						pos++;
					}
					value = new String(buf, start, pos - start);
				}
				value = decode(value);
			}
			attrNames.addElement(name);
			attrValues.addElement(value);
		}
	}

	private String readName() {
		int start = pos;
		while (pos < len && buf[pos] > ' ' && buf[pos] != '>' && buf[pos] != '/') {
			pos++;
		}
		return new String(buf, start, pos - start).toLowerCase();
	}

	private static boolean isNameStart(char c) {
		// Only a letter starts a tag, so "<1" and "< " are text.
		return Character.isLowerCase(c) || Character.isUpperCase(c);
	}

	/**
	 * Whether a '<' followed by c opens markup rather than being text.
	 */
	private static boolean isMarkup(char c) {
		return isNameStart(c) || c == '/' || c == '!' || c == '?';
	}

	private boolean startsWith(String s) {
		if (pos + s.length() > len) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (buf[pos + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The position of s at or after from, or len when it is not there.
	 */
	private int indexOf(String s, int from) {
		for (int i = from; i + s.length() <= len; i++) {
			int j = 0;
			while (j < s.length() && buf[i + j] == s.charAt(j)) {
				j++;
			}
			if (j == s.length()) {
				return i;
			}
		}
		return len;
	}

	private void skipPast(String s) {
		// Without the terminator, parsing jumps to the end of the document.
		pos = Math.min(indexOf(s, pos) + s.length(), len);
	}

	private void skipSpace() {
		while (pos < len && buf[pos] <= ' ') {
			pos++;
		}
	}

	private static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int last = 0;
		while (amp >= 0) {
			int semi = s.indexOf(';', amp);
			// From an '&' with no later ';', the rest is copied undecoded.
			if (semi < 0) {
				break;
			}
			String name = s.substring(amp + 1, semi);
			String rep = null;
			if ("amp".equals(name)) {
				rep = "&";
			} else if ("lt".equals(name)) {
				rep = "<";
			} else if ("gt".equals(name)) {
				rep = ">";
			} else if ("quot".equals(name)) {
				rep = "\"";
			} else if (name.startsWith("#")) {
				try {
					// Decimal only: "&#65;" gives 'A', while "&#x41;" fails to parse and stays as
					// written.
					rep = String.valueOf((char) Integer.parseInt(name.substring(1)));
				} catch (NumberFormatException e) {
				}
			}
			if (rep != null) {
				sb.append(s.substring(last, amp)).append(rep);
				last = semi + 1;
			}
			amp = s.indexOf('&', amp + 1);
		}
		sb.append(s.substring(last));
		return sb.toString();
	}
}
