package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scroll bar beside a screen's menu: a thumb on a track as long as the visible area, sized and
 * placed by the part of the menu in view. Dragging the thumb, or tapping the track, scrolls the
 * menu. With fadeEnabled it takes no width and hides after a while without scrolling.
 */
public final class ScrollBar extends Widget {

	private static final int BAR_WIDTH = 4;
	private static final int MIN_THUMB = 8;
	private static final long FADE_DELAY = 1500;

	/** The track length, the height of the menu area. */
	public int trackLength;
	public boolean fadeEnabled;
	/** Whether the bar is shown; set by updateScroll while the menu overflows. */
	public boolean visible;
	/** False switches the bar off for good. */
	public boolean enabled = true;

	private int viewHeight;
	private int contentHeight;
	private int scrollPosition;
	private int grabOffset;
	private long lastScroll;

	public ScrollBar(PropertyMap style) {
		super(style);
	}

	/**
	 * Shows the bar fully again and restarts the fade delay.
	 */
	public final void resetAlpha() {
		alpha = 255;
		lastScroll = System.currentTimeMillis();
	}

	/**
	 * Takes the menu's visible height, full height and scroll position (0 or less) and returns
	 * the bar width.
	 */
	public final int updateScroll(int screenWidth, int viewHeight, int contentHeight, int scrollPosition) {
		// Only a real change of position restarts the fade, so repeated layouts at the same
		// position let the bar fade.
		if (scrollPosition != this.scrollPosition) {
			resetAlpha();
		}
		this.viewHeight = viewHeight;
		this.contentHeight = contentHeight;
		this.scrollPosition = scrollPosition;
		// The bar is visible only while contentHeight > viewHeight, which keeps the divisor in
		// thumbTop positive.
		visible = enabled && contentHeight > viewHeight;
		return measureWidth(screenWidth, screenWidth, trackLength);
	}

	protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		layoutWidth = BAR_WIDTH;
		layoutHeight = availableHeight;
	}

	protected final String getStyleName() {
		return "scrollbar";
	}

	private int thumbHeight() {
		// The thumb is proportional, at least MIN_THUMB and at most the track. With track 200,
		// view 200 and content 800 it is 50; with content 10000 it is 8.
		return Math.min(trackLength, Math.max(MIN_THUMB, trackLength * viewHeight / contentHeight));
	}

	private int thumbTop() {
		// Position 0 puts the thumb at the top and -(content - view) puts it at the bottom. With
		// track 200, thumb 50, content 800, view 200 and position -300, the top is 150 * 300 / 600
		// = 75.
		return (trackLength - thumbHeight()) * -scrollPosition / (contentHeight - viewHeight);
	}

	/**
	 * Paints the track in the style's background and the thumb in the style's colour.
	 */
	public final void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		// Dividing in thumbTop relies on this check, since the bar is visible only when content
		// exceeds view.
		if (!visible || alpha == 0) {
			return;
		}
		int w = rightBorder - leftBorder;
		if (background != null) {
			background.draw(x, y, w, trackLength, g);
		}
		g.setColor(style != null ? style.getColor() : 0x808080);
		g.fillRect(x, y + thumbTop(), w, thumbHeight());
	}

	protected final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
	}

	/**
	 * A fading bar hides once the menu has not scrolled for a while.
	 */
	public final void handle(long now, Clip clip) {
		// A held thumb never fades. The whole track goes into the clip so the repaint erases the
		// bar.
		if (fadeEnabled && visible && alpha != 0 && !pressed && now - lastScroll > FADE_DELAY) {
			alpha = 0;
			clip.include(x, y, width, trackLength);
		}
	}

	/**
	 * Scrolls the menu so the thumb top is at the given track position.
	 */
	private void scrollToThumb(int thumbTop) {
		int range = trackLength - thumbHeight();
		// A thumb that fills the track leaves nothing to scroll, and the check keeps range from
		// being a zero divisor.
		if (range <= 0) {
			return;
		}
		// This is the inverse of thumbTop, clamped to -(content - view)..0. A thumb top of 75 in
		// the example above gives -300.
		int position = -(thumbTop * (contentHeight - viewHeight) / range);
		position = Math.max(-(contentHeight - viewHeight), Math.min(0, position));
		// The menu scrolls by the difference, and the position is stored so the next drag step is
		// relative to it.
		screen.scrollBy(position - scrollPosition);
		scrollPosition = position;
	}

	/**
	 * A press on the thumb grabs it; a press elsewhere on the track moves the thumb there first.
	 * The bar is thin, so presses just left of it count too.
	 */
	protected final boolean tryPointerDown(int px, int py) {
		// Presses count from 3 bar widths (12 px) left of the bar through its width.
		if (!visible || !enabled || px < -3 * BAR_WIDTH || px > width || py < 0 || py > trackLength) {
			return false;
		}
		resetAlpha();
		int top = thumbTop();
		if (py < top || py > top + thumbHeight()) {
			// The thumb is centred under the press.
			scrollToThumb(py - thumbHeight() / 2);
			top = thumbTop();
		}
		// The offset keeps the same spot of the thumb under the pointer while dragging.
		grabOffset = py - top;
		pressed = true;
		return true;
	}

	protected final boolean tryPointerMove(int px, int py) {
		if (!pressed) {
			return false;
		}
		resetAlpha();
		scrollToThumb(py - grabOffset);
		return true;
	}

	protected final boolean tryPointerUp(int px, int py) {
		if (!pressed) {
			return false;
		}
		// Releasing lets the fade delay run again from the last resetAlpha.
		pressed = false;
		return true;
	}
}
