package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ItemPainter implements Persistable {

	protected transient PropertyMap style;
	protected boolean interactive;

	public void setStyle(PropertyMap propertymap) {
		style = propertymap;
	}

	/**
	 * Anchor bits 3 centre each line between k and l, bit 2 right-aligns at l, otherwise lines
	 * start at the left. Each line moves down by i1.
	 */
	public void drawLines(String[] lines, int boundsX, int i, int j, int k, int l, int i1, int layout, int anchor, Graphics graphics) {
		boolean horizCenter = false;
		boolean right = false;
		int align = 0;

		if ((anchor & 3) == 3) {
			horizCenter = true;
			align = k + (l - k) / 2;
		} else if((anchor & 2)==2) {
			right = true;
		}
		for (int j1 = 0; j1 < lines.length; j1++) {
			String s2 = lines[j1];
			int k1 = i;
			int l1 = j;
			int textAnchor;
			if (right) {
				k1 = l;
				textAnchor = 40;
			} else if(horizCenter) {
				k1 = align;
				textAnchor = 33;
			} else {
				textAnchor = 4 | 32;
			}
			drawText(s2, k1, l1, textAnchor, graphics);
			// only the first line starts at i, the following ones at k
			i = k;
			j += i1;
		}
	}

	public abstract void drawText(String s, int i, int j, int layout, Graphics graphics);

	public void reset() {
	}

	public int getTextWidth(String s) {
		return getFont().stringWidth(s);
	}

	public int getTextHeight() {
		return getFont().getHeight();
	}

	/**
	 * Falls back to the platform default font when the style has none.
	 */
	protected final Font getFont() {
		if (style!=null && style.getFont()!=null) {
			return style.getFont();
		} else {
			return Font.getDefaultFont();
		}
	}

	/**
	 * Without a line limit, wrapping is capped at Integer.MAX_VALUE lines.
	 */
	public String[] wrapText(String s, int i, Font font, int j, int k) {
		return MarkupBinder.wrapText(s, font, j, k, Integer.MAX_VALUE, null, 0);
	}

	public String[] wrapTextWith(String s, int i, Font font, int j, int k, int l, String s1, int align) {
		return MarkupBinder.wrapText(s, font, j, k, l, s1, align);
	}

	public void drawChar(char c, int i, int j, int k, Graphics graphics) {
		graphics.drawChar(c, i, j, k);
	}

	public int maxWidth(Widget widget, String[] astring) {
		int i = 0;
		for (int j = 0; j < astring.length; j++) {
			int k = ((ItemPainter) this).getTextWidth(astring[j]);
			if (k > i) {
				i = k;
			}
		}
		return i;
	}

	public void readFrom(DataInputStream datainputstream) throws IOException {
		interactive = datainputstream.readBoolean();
	}

	public void writeTo(DataOutputStream dataoutputstream) throws IOException {
		dataoutputstream.writeBoolean(interactive);
	}
}
