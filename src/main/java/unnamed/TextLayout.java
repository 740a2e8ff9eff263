package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text of one FontFamily and colour broken into lines, painted line under line with a gap and
 * aligned by a horizontal Graphics anchor (LEFT, HCENTER or RIGHT).
 */
public final class TextLayout {
	private final FontFamily family;
	private final String text;
	private final int color;
	private String[] lines;
	private int gap = 1;
	private int anchor = Graphics.LEFT;

	TextLayout(final FontFamily family, final String text, final int color) {
		this.family = family;
		this.text = text;
		this.color = color;
		// Until a layout runs, the lines are just the text's own line breaks, unwrapped.
		lines = MarkupBinder.split(text, '\n');
	}

	/**
	 * Wraps the text to the first line width and the width of the following lines.
	 */
	public void layout(final int firstWidth, final int lineWidth, final int gap, final int anchor) {
		// Integer.MAX_VALUE means no line limit.
		layoutLines(firstWidth, lineWidth, gap, anchor, Integer.MAX_VALUE, null, family);
	}

	/**
	 * Wraps as layout does, measured with the given family, keeping at most maxLines lines; the
	 * last kept line ends in ellipsis ("..." when null) when text was cut.
	 */
	public void layoutLines(final int firstWidth, final int lineWidth, final int gap,
			final int anchor, final int maxLines, final String ellipsis, final FontFamily measure) {
		this.gap = gap;
		this.anchor = anchor;
		// Lines are measured with measure's font but painted with family's font, so the two must
		// match for the widths to hold.
		lines = MarkupBinder.wrapText(text, measure.font, firstWidth, lineWidth, maxLines, ellipsis, 0);
	}

	/**
	 * The lines of the last layout; the text argument is the one this layout was made for.
	 */
	public String[] splitLines(final String text) {
		return lines;
	}

	/**
	 * Paints the lines with their top at y; x is the left edge, the centre or the right edge as
	 * the anchor says.
	 */
	public void paint(final int x, int y, final Graphics g) {
		// Only the horizontal bits are kept. TOP is forced so that y is each line's top.
		int textAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (textAnchor == 0) {
			textAnchor = Graphics.LEFT;
		}
		textAnchor |= Graphics.TOP;
		g.setFont(family.font);
		g.setColor(color);
		// With text height 12 and gap 1, the lines sit at y, y+13, y+26.
		final int lineHeight = family.textHeight() + gap;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y, textAnchor);
			y += lineHeight;
		}
	}
}
