package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A level bar from 0 to max. An interactive gauge takes focus and changes its level with the
 * LEFT and RIGHT keys (a tenth of max per press) or with a tap or drag along the bar, and tells
 * its listener after each change.
 */
public final class GaugeItem extends Widget {
	private static final int BAR_HEIGHT = 12;

	private final boolean interactive;
	private final int max;
	private int level;
	private int color;

	public GaugeItem(final String label, final boolean interactive, final int max, final int init,
			final PropertyMap style) {
		super(label, 0, interactive ? 3 : 0, style);
		this.interactive = interactive;
		this.max = max;
		level = Math.max(0, Math.min(init, max));
	}

	public int getLevel() {
		return level;
	}

	private void setLevel(final int value) {
		final int newLevel = Math.max(0, Math.min(value, max));
		if (newLevel != level) {
			level = newLevel;
			relayout();
			notifyAction();
		}
	}

	public void applyStyle(final PropertyMap style, final boolean initial) {
		super.applyStyle(style, initial);
		color = style.getColor();
	}

	protected void layoutContent(final int firstLineWidth, final int lineWidth,
			final int availableHeight) {
		layoutWidth = lineWidth;
		layoutHeight = BAR_HEIGHT;
	}

	protected void paintContent(final int x, final int y, final int leftBorder,
			final int rightBorder, final Graphics g) {
		g.setColor(color);
		g.drawRect(x, y, layoutWidth - 1, layoutHeight - 1);
		if (max > 0) {
			g.fillRect(x + 2, y + 2, (layoutWidth - 4) * level / max, layoutHeight - 4);
		}
	}

	protected String getStyleName() {
		return "gauge";
	}

	protected boolean handleKeyPress(final int keyCode, final int gameAction) {
		if (interactive) {
			final int step = Math.max(1, max / 10);
			if (gameAction == Canvas.LEFT) {
				setLevel(level - step);
				return true;
			}
			if (gameAction == Canvas.RIGHT) {
				setLevel(level + step);
				return true;
			}
		}
		return super.handleKeyPress(keyCode, gameAction);
	}

	protected boolean tryPointerDown(final int x, final int y) {
		if (interactive && containsLocal(x, y)) {
			levelAt(x);
			return true;
		}
		return super.tryPointerDown(x, y);
	}

	protected boolean tryPointerMove(final int x, final int y) {
		if (interactive && containsLocal(x, y)) {
			levelAt(x);
			return true;
		}
		return super.tryPointerMove(x, y);
	}

	private void levelAt(final int x) {
		if (layoutWidth > 0) {
			setLevel((x - innerX) * max / layoutWidth);
		}
	}
}
