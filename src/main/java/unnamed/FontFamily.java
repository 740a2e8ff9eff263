package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font chosen by name for style key 38: the words of the name pick the face (system,
 * monospace, proportional), the style (bold, italic, underlined) and the size (small, medium,
 * large). A name with no known word gives no family, so the painter keeps the style's font.
 */
public final class FontFamily {
	private static final Hashtable families = new Hashtable();

	final Font font;

	private FontFamily(final Font font) {
		this.font = font;
	}

	public static FontFamily of(final String name) {
		FontFamily family = (FontFamily) families.get(name);
		if (family != null) {
			return family;
		}
		int face = Font.FACE_SYSTEM;
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_MEDIUM;
		boolean known = false;
		final String lower = name.toLowerCase();
		int start = 0;
		while (start < lower.length()) {
			int end = lower.indexOf(' ', start);
			if (end == -1) {
				end = lower.length();
			}
			final String word = lower.substring(start, end);
			start = end + 1;
			if ("system".equals(word)) {
				face = Font.FACE_SYSTEM;
			} else if ("monospace".equals(word)) {
				face = Font.FACE_MONOSPACE;
			} else if ("proportional".equals(word)) {
				face = Font.FACE_PROPORTIONAL;
			} else if ("bold".equals(word)) {
				style |= Font.STYLE_BOLD;
			} else if ("italic".equals(word)) {
				style |= Font.STYLE_ITALIC;
			} else if ("underlined".equals(word)) {
				style |= Font.STYLE_UNDERLINED;
			} else if ("small".equals(word)) {
				size = Font.SIZE_SMALL;
			} else if ("medium".equals(word)) {
				size = Font.SIZE_MEDIUM;
			} else if ("large".equals(word)) {
				size = Font.SIZE_LARGE;
			} else {
				continue;
			}
			known = true;
		}
		if (!known) {
			return null;
		}
		family = new FontFamily(Font.getFont(face, style, size));
		families.put(name, family);
		return family;
	}

	public int textHeight() {
		return font.getHeight();
	}

	public int textWidth(final String text) {
		return font.stringWidth(text);
	}

	/**
	 * A layout of the text in the given colour, one line per newline until it is laid out again.
	 */
	public TextLayout layout(final String text, final int color) {
		return new TextLayout(this, text, color);
	}

	public void drawChar(final char c, final int x, final int y, final int anchor, final Graphics g) {
		g.setFont(font);
		g.drawChar(c, x, y, anchor);
	}
}
