package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The row of tabs above a TabbedForm's content: one label and/or icon per tab, the selected tab
 * drawn raised. When the row is wider than the screen it is shifted so the selected tab shows.
 * Tapping a tab selects it in the form.
 */
public final class TabHeader extends Widget {

	private static final int PAD = 4;

	/** Left and Right move on from the last tab to the first and back. */
	public boolean cyclic;

	private String[] labels;
	private Image[] icons;
	private int selected;
	/** The horizontal shift of the row, 0 or negative. */
	private int offset;

	public TabHeader(String[] labels, Image[] icons, PropertyMap style) {
		super(style);
		this.labels = labels;
		this.icons = icons;
	}

	public final void setSelected(int index) {
		selected = index;
		ContainerScreen screen = getScreen();
		if (screen != null && screen.shown) {
			screen.requestRepaint();
		}
	}

	private int count() {
		// labels decides the count when present, so icons, when also given, must be at least as
		// long.
		return labels != null ? labels.length : icons.length;
	}

	private Font font() {
		Font font = style != null ? style.getFont() : null;
		return font != null ? font : Font.getDefaultFont();
	}

	private int tabWidth(int index) {
		int w = 2 * PAD;
		if (labels != null && labels[index] != null) {
			w += font().stringWidth(labels[index]);
		}
		if (icons != null && icons[index] != null) {
			// The 2px gap between icon and label counts only when a label was measured. A 30px
			// label with a 16px icon gives 8+30+16+2 = 56.
			w += icons[index].getWidth() + (w > 2 * PAD ? 2 : 0);
		}
		return w;
	}

	protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		int h = labels != null ? font().getHeight() : 0;
		for (int i = 0; icons != null && i < icons.length; i++) {
			if (icons[i] != null && icons[i].getHeight() > h) {
				h = icons[i].getHeight();
			}
		}
		// The row takes the whole line width; its height is the tallest of the font and the icons,
		// plus PAD.
		layoutWidth = lineWidth;
		layoutHeight = h + PAD;
	}

	protected final String getStyleName() {
		return "tabheader";
	}

	/**
	 * Shifts the row so the selected tab lies within the given width.
	 */
	private void keepSelectedInView(int areaWidth) {
		int left = 0;
		for (int i = 0; i < selected; i++) {
			left += tabWidth(i);
		}
		int right = left + tabWidth(selected);
		// The offset moves only when the selected tab sticks out. With 50px tabs, a 120px area and
		// tab 3 selected: left 150, right 200, so offset becomes -80.
		if (left + offset < 0) {
			offset = -left;
		} else if (right + offset > areaWidth) {
			offset = areaWidth - right;
		}
	}

	protected final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		Font font = font();
		g.setFont(font);
		int color = style != null ? style.getColor() : 0x000000;
		// This is recomputed at every paint, so the row follows each setSelected.
		keepSelectedInView(layoutWidth);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Clipping keeps the shifted tabs inside the row. The caller's clip is restored at the
		// end.
		g.clipRect(x, y, layoutWidth, layoutHeight);
		int tabX = x + offset;
		for (int i = 0; i < count(); i++) {
			int w = tabWidth(i);
			if (i == selected) {
				g.setColor(0xFFFFFF);
				g.fillRect(tabX, y, w, layoutHeight);
				g.setColor(color);
				g.drawRect(tabX, y, w - 1, layoutHeight);
			}
			int contentX = tabX + PAD;
			if (icons != null && icons[i] != null) {
				g.drawImage(icons[i], contentX, y + (layoutHeight - icons[i].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				contentX += icons[i].getWidth() + 2;
			}
			if (labels != null && labels[i] != null) {
				g.setColor(color);
				g.drawString(labels[i], contentX, y + (layoutHeight - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			}
			tabX += w;
		}
		g.setColor(color);
		g.drawLine(x, y + layoutHeight - 1, x + layoutWidth, y + layoutHeight - 1);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * A tap on a tab other than the selected one selects it in the form.
	 */
	protected final boolean tryPointerDown(int px, int py) {
		if (!containsLocal(px, py)) {
			return false;
		}
		// Hits are tested with the offset of the last paint, so they match what is on screen.
		int tabX = innerX + offset;
		for (int i = 0; i < count(); i++) {
			int w = tabWidth(i);
			if (px >= tabX && px < tabX + w) {
				if (i != selected) {
					((TabbedForm) getScreen()).selectTab(i);
				}
				return true;
			}
			tabX += w;
		}
		return false;
	}
}
