package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the layout helpers that arrange the children of an ItemList: by default one column,
 * as the list itself stacks them. Keeps a horizontal content offset for layouts wider than the
 * list.
 */
public abstract class LayoutBase extends ItemLayout {
	protected ItemList itemList;
	/** Set by subclasses: children may grow to fill the line, the layout is redone on every pass, rows wrap. */
	protected boolean expand;
	protected boolean autoLayout;
	protected boolean wrapped;
	/** Horizontal content offset shown now (scrollX) and aimed at (targetScrollX), 0 or negative. */
	protected int scrollX;
	protected int targetScrollX;
	protected Widget focusedChild;
	/** Non-zero once a child with weight was laid out; the list then takes it as its own weight. */
	protected int weightMode;

	/**
	 * Resets weightMode on each pass, so the list takes it as its weight only when it has no
	 * weight of its own.
	 */
	protected void layout(final Widget caller, final int firstLineWidth, final int w, final int h) {
		itemList = (ItemList) caller;
		weightMode = 0;
		layoutChildren(caller, firstLineWidth, w, h);
		if ((weightMode != 0) && (caller.weight == 0)) {
			caller.weight = weightMode;
		}
	}

	/**
	 * One column: the list stacks its children, and its content size becomes this layout's.
	 */
	protected void layoutChildren(final Widget widget, final int firstLineWidth, final int w,
			final int h) {
		final ItemList list = (ItemList) widget;
		list.layoutContent(firstLineWidth, w, h);
		contentWidth = list.layoutWidth;
		contentHeight = list.layoutHeight;
		// A single child with non-zero weight is enough to set weightMode.
		for (int i = 0; i < list.items.size; i++) {
			if (((Widget) list.items.get(i)).weight != 0) {
				weightMode = 1;
			}
		}
	}

	/**
	 * Sets the horizontal content offset; smooth moves there over the next ticks.
	 */
	public void scroll(final int offset, final boolean smooth) {
		targetScrollX = offset;
		if (!smooth) {
			scrollX = offset;
		}
	}

	/**
	 * Gives item the focused style, coming from direction dir, and returns its previous style.
	 */
	public PropertyMap focusItem(final int index, final Widget item, final int dir,
			final PropertyMap style) {
		focusedChild = item;
		return item.resolveStyle(style, dir);
	}

	public void handle(final long clock, final Clip event) {
		if (scrollX != targetScrollX) {
			// Halves the remaining distance on each tick; from 0 to -100 it runs -50, -75, -87,
			// -93, -96, -98, -99, then -100.
			final int delta = (targetScrollX - scrollX) / 2;
			// Integer division rounds toward zero, so one pixel from the target the step is 0;
			// snapping here lets the scroll arrive.
			if (delta == 0) {
				scrollX = targetScrollX;
			} else {
				scrollX += delta;
			}
			// Marks the whole parent area for repaint, since all content moves with scrollX.
			if (parent != null) {
				event.include(parent.getAbsoluteX(), parent.getAbsoluteY(), parent.width,
						parent.height);
			}
		}
	}

	protected void paintContent(final int x, final int y, final int leftBorder, final int rightBorder,
			final Graphics g) {
		// Children are placed below the list's vertical scrollOffset, and the bottom edge is that
		// plus the content height.
		paintChildren(itemList, itemList.getChildren(), x, y + itemList.scrollOffset, rightBorder,
				y + itemList.scrollOffset + this.contentHeight, g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight(), g);
	}

	/**
	 * Paints every visible child inside the clip at (x, y) plus its own position; right and bottom
	 * are the far edges of the area. The list's focused child is painted last, whatever the clip,
	 * so an open popup, which reaches past the child's bounds, lies over its siblings.
	 */
	protected void paintChildren(final ItemList list, final Widget[] children, final int x,
			final int y, final int right, final int bottom, final int clipX, final int clipY,
			final int clipWidth, final int clipHeight, final Graphics g) {
		final Widget focused = (list == null) ? null : list.focusedItem;
		for (int i = 0; i < children.length; i++) {
			final Widget item = children[i];
			final int itemX = x + item.x;
			final int itemY = y + item.y;
			// Skipped here so it can be painted after the loop.
			if (item == focused) {
				continue;
			}
			// Only children lying wholly outside the clip are skipped; a child touching a clip
			// edge is still painted.
			if ((item.isHidden()) || (itemY > clipY + clipHeight) || (itemY + item.height < clipY)
					|| (itemX > clipX + clipWidth) || (itemX + item.width < clipX)) {
				continue;
			}
			item.paint(itemX, itemY, itemX, itemX + item.width, g);
		}
		// Hidden still applies to the focused child, but the clip does not.
		if ((focused != null) && (!focused.isHidden())) {
			focused.paint(x + focused.x, y + focused.y, x + focused.x, x + focused.x + focused.width, g);
		}
	}
}
