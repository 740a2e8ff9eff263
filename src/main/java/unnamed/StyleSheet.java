package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Turns the text of a page's style element into named styles. Each rule "sel, .sel2 { name:
 * value; ... }" fills the style named by the selector, without its leading "." (for "p.note" the
 * class "note"); a ":focus" selector fills the focused style (key 1) of its base. Known properties:
 * color, background-color, background (a colour), background-image: url(name) (a cached resource
 * from the storage, tiled), font-weight, font-style, text-decoration, font-size, font-family,
 * text-align, margin[-side], padding[-side] and border (none or a width). Colours are #rgb,
 * #rrggbb or a basic colour name; lengths are pixels or percentages. Other properties are ignored.
 */
public final class StyleSheet {

	private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow",
			"gray", "grey", "silver", "navy", "maroon", "orange" };
	private static final int[] COLOR_VALUES = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00,
			0x808080, 0x808080, 0xC0C0C0, 0x000080, 0x800000, 0xFFA500 };

	private Hashtable styles = new Hashtable();
	private FileStorage storage;

	public StyleSheet(String css, FileStorage storage) {
		this.storage = storage;
		int pos = 0;
		int open;
		// Each rule's selectors run from pos to the next '{'. A rule with no '}' takes the rest of
		// the text as its body. pos then moves past the '}'.
		while ((open = css.indexOf('{', pos)) >= 0) {
			int close = css.indexOf('}', open);
			if (close < 0) {
				close = css.length();
			}
			String body = css.substring(open + 1, close);
			String[] selectors = MarkupBinder.splitTrimmed(stripComments(css.substring(pos, open)), ',');
			for (int i = 0; i < selectors.length; i++) {
				// An empty selector, as in "{...}" or a trailing comma, fills nothing.
				PropertyMap style = selectors[i].length() > 0 ? styleFor(selectors[i]) : null;
				if (style != null) {
					apply(style, stripComments(body));
				}
			}
			pos = close + 1;
		}
	}

	/**
	 * The styles by class name.
	 */
	public final Hashtable getStyles() {
		return styles;
	}

	/**
	 * The style a selector fills, or null for a state other than focus.
	 */
	private PropertyMap styleFor(String selector) {
		int colon = selector.indexOf(':');
		String pseudo = null;
		if (colon >= 0) {
			pseudo = selector.substring(colon + 1).trim();
			selector = selector.substring(0, colon);
		}
		if (pseudo != null && !"focus".equals(pseudo)) {
			// other states have no style slot, so their rules are skipped
			return null;
		}
		// The name is what follows the last '.', so "p.note" and ".note" both fill "note"; a
		// selector without '.' is used whole.
		String name = selector.substring(selector.lastIndexOf('.') + 1).trim();
		PropertyMap style = named(name);
		if (pseudo == null) {
			return style;
		}
		// The focused style lives under key 1 of its base style and is made by the first ":focus"
		// rule.
		PropertyMap focused = (PropertyMap) style.getValue(1);
		if (focused == null) {
			focused = new PropertyMap(name + ":focus", 20, null, null, null, null);
			style.put(1, focused);
		}
		return focused;
	}

	private PropertyMap named(String name) {
		PropertyMap style = (PropertyMap) styles.get(name);
		if (style == null) {
			style = new PropertyMap(name, 20, null, null, null, null);
			styles.put(name, style);
		}
		return style;
	}

	private void apply(PropertyMap style, String body) {
		String[] declarations = MarkupBinder.splitTrimmed(body, ';');
		for (int i = 0; i < declarations.length; i++) {
			int colon = declarations[i].indexOf(':');
			// A declaration with no colon, or nothing before it, is skipped.
			if (colon > 0) {
				// Property names compare in lower case; declare lowers the value itself, but keeps
				// the original case for url names.
				declare(style, declarations[i].substring(0, colon).trim().toLowerCase(),
						declarations[i].substring(colon + 1).trim());
			}
		}
	}

	private void declare(PropertyMap style, String name, String value) {
		String lower = value.toLowerCase();
		if ("color".equals(name)) {
			style.put(-17, new IndexRef(color(lower)));
		} else if ("background-image".equals(name) || "background".equals(name) && lower.startsWith("url(")) {
			Image image = image(value);
			// An image not yet in storage leaves the previous background in place.
			if (image != null) {
				style.background = new TiledImage(-1, image, 1, Graphics.TOP | Graphics.LEFT, 0, 0, false,
						new Attachment(0, false), new Attachment(0, false));
			}
		} else if ("background-color".equals(name) || "background".equals(name)) {
			style.background = "none".equals(lower) || "transparent".equals(lower) ? null
					: (Shape) new SolidFill(new IndexRef(color(lower)));
		} else if ("font-weight".equals(name)) {
			fontStyle(style, Font.STYLE_BOLD, "bold".equals(lower));
		} else if ("font-style".equals(name)) {
			fontStyle(style, Font.STYLE_ITALIC, "italic".equals(lower));
		} else if ("text-decoration".equals(name)) {
			fontStyle(style, Font.STYLE_UNDERLINED, "underline".equals(lower));
		} else if ("font-size".equals(name)) {
			// Both "x-small" and "small" end in "small"; any other word, such as "12px", is kept
			// as a length.
			if (lower.endsWith("small")) {
				style.put(-15, new Integer(Font.SIZE_SMALL));
			} else if ("medium".equals(lower)) {
				style.put(-15, new Integer(Font.SIZE_MEDIUM));
			} else if (lower.endsWith("large")) {
				style.put(-15, new Integer(Font.SIZE_LARGE));
			} else {
				style.put(-15, new Attachment(lower));
			}
		} else if ("font-family".equals(name)) {
			style.put(-16, new Integer(lower.indexOf("mono") >= 0 ? Font.FACE_MONOSPACE
					: lower.indexOf("system") >= 0 ? Font.FACE_SYSTEM : Font.FACE_PROPORTIONAL));
		} else if ("text-align".equals(name)) {
			if ("center".equals(lower)) {
				// The low two bits hold the alignment: 3 is centre, 2 is right, and clearing them
				// means left.
				style.flags |= 3;
			} else if ("right".equals(lower)) {
				style.flags = (style.flags & ~3) | 2;
			} else {
				style.flags &= ~3;
			}
		} else if ("margin".equals(name)) {
			sides(style, lower, 32712, -4, -3, -5, -2);
		} else if ("padding".equals(name)) {
			sides(style, lower, -6, -9, -8, -10, -7);
		} else if (name.startsWith("margin-")) {
			side(style, name.substring(7), new Attachment(lower), -4, -3, -5, -2);
		} else if (name.startsWith("padding-")) {
			side(style, name.substring(8), new Attachment(lower), -9, -8, -10, -7);
		} else if ("border".equals(name)) {
			// The "0" prefix also covers "0px". Otherwise the width is the first word, e.g. "2px
			// solid" gives 2.
			if (lower.startsWith("none") || lower.startsWith("0")) {
				style.border = null;
			} else {
				int width = new Attachment(MarkupBinder.split(lower, ' ')[0]).resolve(0);
				style.border = new RectBorder(width, width);
			}
		}
	}

	/**
	 * One to four lengths in CSS order (top, right, bottom, left); one length goes to the shared
	 * key.
	 */
	private static void sides(PropertyMap style, String value, int all, int top, int right, int bottom, int left) {
		// With "1px 2px" this gives top 1, right 2, bottom 1, left 2. With three values, left
		// repeats the second.
		String[] v = MarkupBinder.split(value, ' ');
		if (v.length == 1) {
			style.put(all, new Attachment(v[0]));
			return;
		}
		style.put(top, new Attachment(v[0]));
		style.put(right, new Attachment(v[1]));
		style.put(bottom, new Attachment(v[v.length > 2 ? 2 : 0]));
		style.put(left, new Attachment(v[v.length > 3 ? 3 : 1]));
	}

	private static void side(PropertyMap style, String side, Attachment length, int top, int right, int bottom, int left) {
		if ("top".equals(side)) {
			style.put(top, length);
		} else if ("right".equals(side)) {
			style.put(right, length);
		} else if ("bottom".equals(side)) {
			style.put(bottom, length);
		} else if ("left".equals(side)) {
			style.put(left, length);
		}
	}

	private static void fontStyle(PropertyMap style, int bit, boolean on) {
		// All three flags share key -14, so bold, italic and underline combine; "normal" clears
		// only its own bit.
		Integer old = style.getInt(-14);
		int bits = old == null ? 0 : old.intValue();
		style.put(-14, new Integer(on ? bits | bit : bits & ~bit));
	}

	private static int color(String value) {
		if (value.startsWith("#")) {
			String hex = value.substring(1);
			if (hex.length() == 3) {
				// "#f80" doubles each digit to "ff8800", which is 0xFF8800.
				hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
						.append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
			}
			return Integer.parseInt(hex, 16);
		}
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (COLOR_NAMES[i].equals(value)) {
				return COLOR_VALUES[i];
			}
		}
		// An unknown colour name gives black.
		return 0;
	}

	/**
	 * The image named by url(name), when the storage already holds it; it is decoded once and
	 * kept on the Result like ImageElement does.
	 */
	private Image image(String value) {
		int open = value.indexOf('(');
		int close = value.lastIndexOf(')');
		if (open < 0 || close < open) {
			return null;
		}
		String name = value.substring(open + 1, close).trim();
		if (name.startsWith("'") || name.startsWith("\"")) {
			// One quote character is dropped from each end.
			name = name.substring(1, name.length() - 1);
		}
		Result file = storage.openFile(name);
		// The image is decoded only once per Result. A file that is not ready yet gives null here,
		// because parsing happens only in the constructor.
		if (file.cachedImage == null && file.isReady()) {
			InputStream in = null;
			try {
				in = file.openInputStream();
				file.cachedImage = Image.createImage(in);
			} catch (IOException e) {
			} finally {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return (Image) file.cachedImage;
	}

	private static String stripComments(String s) {
		int start;
		while ((start = s.indexOf("/*")) >= 0) {
			int end = s.indexOf("*/", start + 2);
			s = s.substring(0, start) + (end < 0 ? "" : s.substring(end + 2));
		}
		return s;
	}
}
