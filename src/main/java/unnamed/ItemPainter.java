/*
 * Provides text drawing and measuring for widgets, with subclasses supplying drawText. Font
 * metrics come from the assigned style's font, or the platform default font when the style gives
 * none. Wrapping is delegated to MarkupBinder, and only the interactive flag is written or read
 * when persisted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ItemPainter implements Persistable {

	/**
	 * Transient, so writeTo never stores it and it must be set again after reading.
	 */
	protected transient PropertyMap style;
	protected boolean interactive;

	public void setStyle(PropertyMap style) {
		this.style = style;
	}

	/**
	 * Anchor bits 3 centre each line between minX and maxX, bit 2 right-aligns at maxX, otherwise
	 * lines start at the left. Each line moves down by lineStep.
	 */
	public void drawLines(String[] lines, int color, int x, int y, int minX, int maxX, int lineStep, int layoutWidth, int anchor, Graphics graphics) {
		boolean horizCenter = false;
		boolean right = false;
		int centerX = 0;

		// Example: anchor 3 with minX 10 and maxX 110 centres each line on x 60.
		if ((anchor & 3) == 3) {
			horizCenter = true;
			centerX = minX + (maxX - minX) / 2;
		} else if((anchor & 2)==2) {
			right = true;
		}
		for (int index = 0; index < lines.length; index++) {
			int lineX = x;
			int textAnchor;
			if (right) {
				lineX = maxX;
				// Bottom anchors mean y is each line's baseline edge, not its top.
				textAnchor = Graphics.BOTTOM | Graphics.RIGHT;
			} else if(horizCenter) {
				lineX = centerX;
				textAnchor = Graphics.BOTTOM | Graphics.HCENTER;
			} else {
				textAnchor = Graphics.LEFT | Graphics.BOTTOM;
			}
			drawText(lines[index], lineX, y, textAnchor, graphics);
			// only the first line starts at x, the following ones at minX
			x = minX;
			y += lineStep;
		}
	}

	public abstract void drawText(String s, int x, int y, int anchor, Graphics graphics);

	public void reset() {
	}

	public int getTextWidth(String s) {
		return getFont().stringWidth(s);
	}

	public int getTextHeight() {
		return getFont().getHeight();
	}

	protected final Font getFont() {
		// A style without a font, or no style at all, falls back to the platform default.
		if (style!=null && style.getFont()!=null) {
			return style.getFont();
		} else {
			return Font.getDefaultFont();
		}
	}

	public String[] wrapText(String s, int color, Font font, int firstLineWidth, int lineWidth) {
		// No row limit and no ellipsis, so every wrapped line is kept.
		return MarkupBinder.wrapText(s, font, firstLineWidth, lineWidth, Integer.MAX_VALUE, null, 0);
	}

	public String[] wrapTextWith(String s, int color, Font font, int firstLineWidth, int lineWidth, int maxRows, String ellipsis, int align) {
		return MarkupBinder.wrapText(s, font, firstLineWidth, lineWidth, maxRows, ellipsis, align);
	}

	public void drawChar(char c, int x, int y, int anchor, Graphics graphics) {
		graphics.drawChar(c, x, y, anchor);
	}

	/**
	 * Widest line measured with the current font; 0 for an empty array.
	 */
	public int maxWidth(Widget widget, String[] lines) {
		int max = 0;
		for (int j = 0; j < lines.length; j++) {
			int w = getTextWidth(lines[j]);
			if (w > max) {
				max = w;
			}
		}
		return max;
	}

	public void readFrom(DataInputStream in) throws IOException {
		// Must be read in the same order writeTo writes it.
		interactive = in.readBoolean();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeBoolean(interactive);
	}
}
