package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A widget holding child widgets: it stacks them in one column (or lets a LayoutBase arrange
 * them), keeps one focusable child focused, scrolls its content by scrollOffset to keep the
 * focused child in view, and passes keys, pointer events and commands to the focused child first.
 */
public class ItemList extends Widget {
	/** The children in order. */
	public CommandList items = new CommandList();
	public Widget focusedItem;
	public int focusIndex = -1;
	/** When set, the next layout focuses the first child with weight != 0 from pendingIndex. */
	public boolean pendingSelect;
	public int pendingIndex;
	/** Vertical offset of the content, 0 or negative. */
	public int scrollOffset;
	/** Focus moves from the last child to the first and back. */
	public boolean allowCycling;
	/** The layout helper when it is a LayoutBase, else null. */
	public LayoutBase layoutHelper;
	/** Whether clearing or replacing the children asks for the first child to be focused again. */
	public boolean refocusFirst;
	public boolean dragMode;
	public int dragStart;
	private int pointerStartY;
	private int targetOffset;
	/** Height of the visible area set by setMaxHeight; 0 or less means the list does not scroll itself. */
	private int viewHeight;
	private PropertyMap focusedItemStyle;

	public ItemList(final boolean focusFirst) {
		this(null, focusFirst, null, -1);
	}

	public ItemList(final boolean focusFirst, final PropertyMap style) {
		this(null, focusFirst, style, -1);
	}

	public ItemList(final String label, final boolean focusFirst, final PropertyMap style,
			final int availHeight) {
		super(label, 0, 0, style);
		refocusFirst = focusFirst;
		pendingSelect = focusFirst;
		viewHeight = availHeight;
	}

	// +--------------------------------------------------------------------+
	// | Children                                                           |
	// +--------------------------------------------------------------------+
	public void addChild(final Widget item) {
		items.add(item);
		adopt(item);
	}

	public void insertChild(final int index, final Widget item) {
		items.insert(index, item);
		if ((focusIndex != -1) && (index <= focusIndex)) {
			focusIndex++;
		}
		adopt(item);
	}

	public void insert(final int index, final Widget item, final PropertyMap style) {
		insertChild(index, item);
		if (style != null) {
			item.setStyle(style);
		}
	}

	public void addChildren(final Vector list) {
		for (int i = 0; i < list.size(); i++) {
			addChild((Widget) list.elementAt(i));
		}
	}

	/**
	 * A focusable child makes the list, and the lists around it, focusable too, so focus can move
	 * into it.
	 */
	private void adopt(final Widget item) {
		item.setParent(this);
		for (Widget list = this; (item.weight != 0) && (list instanceof ItemList) && (list.weight == 0); list = list.parent) {
			list.weight = 1;
		}
		if (shown) {
			item.onShow();
		}
		invalidate();
		laidOut = false;
	}

	public Widget[] getChildren() {
		return (Widget[]) items.toArray(new Widget[items.size]);
	}

	public int indexOfChild(final Widget item) {
		return items.indexOf(item);
	}

	public Widget getChild(final int index) {
		return (Widget) items.get(index);
	}

	public int getChildCount() {
		return items.size;
	}

	/**
	 * Replaces all children; the focused child keeps focus when it is still in the new list.
	 */
	public void setChildren(final CommandList list) {
		final Widget focused = focusedItem;
		items = list;
		for (int i = 0; i < list.size; i++) {
			adopt((Widget) list.get(i));
		}
		focusIndex = list.indexOf(focused);
		if (focusIndex == -1) {
			focusedItem = null;
			focusedItemStyle = null;
			pendingSelect = refocusFirst;
			pendingIndex = 0;
			scrollOffset = 0;
			targetOffset = 0;
		}
	}

	/**
	 * Puts item in the place of the child at index and returns the child it replaced.
	 */
	public Widget resolveChild(final int index, final Widget item, final PropertyMap style) {
		final Widget old = (Widget) items.get(index);
		items.set(index, item);
		adopt(item);
		if (style != null) {
			item.setStyle(style);
		}
		if (old == focusedItem) {
			focusedItem = null;
			focusIndex = -1;
			if (item.weight != 0) {
				focusChild(index, item, 0, true);
			}
		}
		return old;
	}

	public void removeChild(final Widget item) {
		final int index = items.indexOf(item);
		if (index == -1) {
			return;
		}
		items.remove(item);
		if (item == focusedItem) {
			item.setAppearanceFrom(focusedItemStyle);
			focusedItem = null;
			focusedItemStyle = null;
			focusIndex = -1;
		} else if (index < focusIndex) {
			focusIndex--;
		}
		if (item.getParent() == this) {
			item.setParent(null);
		}
		invalidate();
		laidOut = false;
	}

	/**
	 * Removes every child; the children are not destroyed.
	 */
	public void clear() {
		if (focusedItem != null) {
			focusedItem.setAppearanceFrom(focusedItemStyle);
		}
		items = new CommandList();
		focusedItem = null;
		focusedItemStyle = null;
		focusIndex = -1;
		pendingSelect = refocusFirst;
		pendingIndex = 0;
		scrollOffset = 0;
		targetOffset = 0;
		invalidate();
		laidOut = false;
	}

	/**
	 * Destroys every child and empties the list.
	 */
	public void disposeItems() {
		final Object[] children = items.toArray();
		clear();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).destroy();
		}
	}

	/**
	 * Makes every child measure again.
	 */
	public void refreshItems() {
		for (int i = 0; i < items.size; i++) {
			((Widget) items.get(i)).setLaidOut(false);
		}
		laidOut = false;
		relayout();
	}

	// +--------------------------------------------------------------------+
	// | Focus                                                              |
	// +--------------------------------------------------------------------+
	public void setFocusIndex(final int index) {
		if (index == -1) {
			if (focusedItem != null) {
				focusedItem.setAppearanceFrom(focusedItemStyle);
			}
			focusedItem = null;
			focusedItemStyle = null;
			focusIndex = -1;
			return;
		}
		focusChild(index, (Widget) items.get(index), 0, true);
	}

	/**
	 * Focuses the child at index, coming from direction dir (a game action, 0 for none), and
	 * scrolls it into view. While this list has no focus itself, only the index is recorded.
	 */
	public void focusChild(final int index, final Widget item, final int dir, final boolean force) {
		if ((item == focusedItem) && (index == focusIndex)) {
			if (attached) {
				scroll(dir, item, force);
			}
			return;
		}
		if (focusedItem != null) {
			focusedItem.setAppearanceFrom(focusedItemStyle);
			focusedItemStyle = null;
		}
		focusedItem = item;
		focusIndex = index;
		if (item == null) {
			return;
		}
		// A child given focus takes the place of a first focus still waiting for the next layout.
		pendingSelect = false;
		if (attached) {
			if (layoutHelper != null) {
				focusedItemStyle = layoutHelper.focusItem(index, item, dir, null);
			} else {
				focusedItemStyle = item.resolveStyle(null, dir);
			}
			scroll(dir, item, force);
			item.notifyChanged();
		}
	}

	/**
	 * Called when this list gains (focus true) or loses focus: the focused child, or else the first
	 * focusable child seen from direction dir, gets focus, or loses it while keeping its index.
	 */
	public void setSelection(final int dir, final boolean focus) {
		if (!focus) {
			if (focusedItem != null) {
				focusedItem.setAppearanceFrom(focusedItemStyle);
				focusedItemStyle = null;
			}
			return;
		}
		Widget item = focusedItem;
		int index = focusIndex;
		if (item == null) {
			index = nextFocusable(dir == Canvas.UP ? items.size : -1, dir != Canvas.UP, false);
			if (index == -1) {
				return;
			}
			item = (Widget) items.get(index);
		}
		focusedItem = null;
		focusChild(index, item, dir, true);
	}

	/**
	 * Asks the next layout to focus the first focusable child from index (focus true), or drops
	 * such a request.
	 */
	public void configure(final boolean focus, final int index) {
		pendingSelect = focus;
		pendingIndex = index;
		laidOut = false;
	}

	/**
	 * A list also counts as having commands while a child can take focus, so gaining and losing
	 * focus passes on to its children.
	 */
	public boolean hasCommands() {
		return super.hasCommands() || (nextFocusable(-1, true, false) != -1);
	}

	/**
	 * Index of the next child with weight != 0 after (or before) index start, or -1.
	 */
	private int nextFocusable(final int start, final boolean forward, final boolean cycle) {
		final int step = forward ? 1 : -1;
		final int count = items.size;
		for (int n = 1, i = start + step; n <= count; n++, i += step) {
			if ((i < 0) || (i >= count)) {
				if (!cycle) {
					return -1;
				}
				i = forward ? 0 : count - 1;
			}
			final Widget item = (Widget) items.get(i);
			if ((item.weight != 0) && (!item.isHidden())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves focus for a game action (UP/DOWN, and LEFT/RIGHT under a layout helper); with no child
	 * to go to, or one that is not in view yet, the content scrolls instead.
	 */
	private boolean navigate(final int gameAction) {
		boolean forward;
		if ((gameAction == Canvas.DOWN) || ((gameAction == Canvas.RIGHT) && (layoutHelper != null))) {
			forward = true;
		} else if ((gameAction == Canvas.UP) || ((gameAction == Canvas.LEFT) && (layoutHelper != null))) {
			forward = false;
		} else {
			return false;
		}
		final int index = nextFocusable(focusIndex, forward, allowCycling);
		final int step = canScroll() ? Math.max(contentView() / 2, 1) : 0;
		if ((index != -1) && (index != focusIndex)) {
			final Widget item = (Widget) items.get(index);
			final int top = item.y + scrollOffset;
			// The next focusable child is brought closer by scrolling when it is entirely out of view.
			if ((step > 0) && (forward ? (top > contentView()) : (top + item.height < 0))) {
				return scrollBy(forward ? -step : step);
			}
			focusChild(index, item, gameAction, false);
			return true;
		}
		if (step > 0) {
			return scrollBy(forward ? -step : step);
		}
		return false;
	}

	// +--------------------------------------------------------------------+
	// | Scrolling                                                          |
	// +--------------------------------------------------------------------+
	public void setMaxHeight(final int height) {
		viewHeight = height;
	}

	public boolean hasScroll() {
		return canScroll();
	}

	/** The part of the view that shows content: the view less this list's own top and bottom insets. */
	private int contentView() {
		return viewHeight - innerY - gapBottom - getBottomInset() - marginBottom;
	}

	private boolean canScroll() {
		return (viewHeight > 0) && (layoutHeight > contentView());
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Sets the content offset, kept between the end of the content and 0; smooth moves there over
	 * the next ticks.
	 */
	public void setScrollOffset(int offset, final boolean smooth) {
		int min = 0;
		if (viewHeight > 0) {
			min = Math.min(0, contentView() - layoutHeight);
		}
		if (offset < min) {
			offset = min;
		}
		if (offset > 0) {
			offset = 0;
		}
		targetOffset = offset;
		if ((!smooth) && (scrollOffset != offset)) {
			scrollOffset = offset;
			repaintContent();
		}
	}

	private boolean scrollBy(final int delta) {
		final int old = targetOffset;
		setScrollOffset(targetOffset + delta, true);
		return targetOffset != old;
	}

	/**
	 * Scrolls the child, or its keep-visible rectangle when it has one, into view.
	 */
	public boolean scroll(final int dir, final Widget item, final boolean force) {
		if ((item == null) || (item == this)) {
			return false;
		}
		int x = item.x;
		int y = item.y;
		int w = item.width;
		int h = item.height;
		if (item.keepVisibleX != -9999) {
			x += item.innerX + item.keepVisibleX;
			y += item.innerY + item.keepVisibleY;
			w = item.keepVisibleWidth;
			h = item.keepVisibleHeight;
		}
		return scroll(dir, x, y, w, h, force);
	}

	/**
	 * Scrolls so the content rectangle (x, y, w, h) is in view; a rectangle taller than the view
	 * shows its top when none of it is in view, or when force is set and its top is out of view,
	 * so a nested list whose focused child was scrolled to stays put. A list that does not scroll
	 * itself hands the rectangle on to its parent list.
	 */
	public boolean scroll(final int dir, final int x, final int y, final int w, final int h,
			final boolean force) {
		if (viewHeight <= 0) {
			if (parent instanceof ItemList) {
				return ((ItemList) parent).scroll(dir, this.x + innerX + x, this.y + innerY + y,
						w, h, force);
			}
			return false;
		}
		int offset = targetOffset;
		final int view = contentView();
		if (h > view) {
			if ((y + offset >= view) || (y + h + offset <= 0) || (force && (y + offset < 0))) {
				offset = -y;
			}
		} else {
			if (y + h + offset > view) {
				offset = view - (y + h);
			}
			if (y + offset < 0) {
				offset = -y;
			}
		}
		if (offset == targetOffset) {
			return false;
		}
		setScrollOffset(offset, laidOut && shown);
		return true;
	}

	private void repaintContent() {
		ContainerScreen guiScreen;
		if (shown && ((guiScreen = getScreen()) != null)) {
			guiScreen.requestRepaint();
		}
	}

	// +--------------------------------------------------------------------+
	// | Layout and painting                                                |
	// +--------------------------------------------------------------------+
	public void setStyle(final PropertyMap style) {
		super.setStyle(style);
		if (layout instanceof LayoutBase) {
			layoutHelper = (LayoutBase) layout;
		} else {
			layoutHelper = null;
		}
	}

	/**
	 * Takes the style of the screen; with ignoreBackground the screen paints background and border
	 * itself, so the list drops them.
	 */
	public void setAppearanceFrom(final PropertyMap style, final boolean ignoreBackground) {
		setStyle(style);
		if (ignoreBackground) {
			background = null;
			border = null;
		}
	}

	/**
	 * Stacks the visible children in one column, aligned by their own flags, with defaultGapY
	 * between them.
	 */
	protected void layoutContent(final int firstLineWidth, final int lineWidth,
			final int availableHeight) {
		final Object[] children = items.items;
		final int count = items.size;
		int top = 0;
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			final Widget item = (Widget) children[i];
			if (item.isHidden()) {
				continue;
			}
			final int w = item.measureWidth(lineWidth, lineWidth, availableHeight);
			if (w > maxWidth) {
				maxWidth = w;
			}
			item.y = top;
			top += item.height + defaultGapY;
		}
		if (top > 0) {
			top -= defaultGapY;
		}
		for (int i = 0; i < count; i++) {
			final Widget item = (Widget) children[i];
			if (item.isCentered()) {
				item.x = (maxWidth - item.width) / 2;
			} else if (item.isRightAligned()) {
				item.x = maxWidth - item.width;
			} else {
				item.x = 0;
			}
		}
		layoutWidth = maxWidth;
		layoutHeight = top;
	}

	protected void layout(final int firstLineWidth, final int lineWidth, final int availableHeight) {
		// The page parser adds and fills children on the view thread while paint lays out; a child
		// added or left to lay out again meanwhile leaves the list to be laid out again.
		final int count = items.size;
		super.layout(firstLineWidth, lineWidth, availableHeight);
		boolean stale = items.size != count;
		for (int i = 0; (!stale) && (i < items.size); i++) {
			final Widget item = (Widget) items.get(i);
			stale = (!item.laidOut) && (!item.isHidden());
		}
		if (stale) {
			laidOut = false;
		}
		if (pendingSelect) {
			final int index = nextFocusable(pendingIndex - 1, true, false);
			if (index != -1) {
				pendingSelect = false;
				focusedItem = null;
				focusChild(index, (Widget) items.get(index), 0, true);
			}
		}
		setScrollOffset(targetOffset, false);
		if ((focusedItem != null) && (attached)) {
			// The focused widget, however deep in lists that do not scroll themselves, is kept in
			// view, now that their places are known.
			ItemList list = this;
			Widget item = focusedItem;
			while ((item instanceof ItemList) && (((ItemList) item).viewHeight <= 0)
					&& (((ItemList) item).focusedItem != null)) {
				list = (ItemList) item;
				item = list.focusedItem;
			}
			list.scroll(0, item, false);
		}
	}

	/**
	 * Paints the children shifted by scrollOffset, skipping those outside the clip; the focused
	 * child is painted last, whatever the clip, so an open popup lies over its siblings.
	 */
	protected void paintContent(final int x, final int y, final int leftBorder,
			final int rightBorder, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		if (viewHeight > 0) {
			g.clipRect(x, y, rightBorder - x, contentView());
		}
		final int top = y + scrollOffset;
		final Object[] children = items.items;
		final int count = items.size;
		for (int i = 0; i < count; i++) {
			final Widget item = (Widget) children[i];
			if ((item != focusedItem) && (!item.isHidden())) {
				paintChild(item, x, top, g);
			}
		}
		if ((focusedItem != null) && (!focusedItem.isHidden())) {
			focusedItem.paint(x + focusedItem.x, top + focusedItem.y, x + focusedItem.x,
					x + focusedItem.x + focusedItem.width, g);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void paintChild(final Widget item, final int x, final int y, final Graphics g) {
		final int itemX = x + item.x;
		final int itemY = y + item.y;
		if ((itemY > g.getClipY() + g.getClipHeight()) || (itemY + item.height < g.getClipY())) {
			return;
		}
		item.paint(itemX, itemY, itemX, itemX + item.width, g);
	}

	protected String getStyleName() {
		return "container";
	}

	// +--------------------------------------------------------------------+
	// | Events                                                             |
	// +--------------------------------------------------------------------+
	public void handle(final long now, final Clip clip) {
		super.handle(now, clip);
		if (scrollOffset != targetOffset) {
			// Each tick covers half the remaining distance, at least one pixel.
			final int delta = (targetOffset - scrollOffset) / 2;
			if (delta == 0) {
				scrollOffset = targetOffset;
			} else {
				scrollOffset += delta;
			}
			clip.include(getAbsoluteX(), getAbsoluteY(), width, height);
		}
		final Object[] children = items.toArray();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).handle(now, clip);
		}
	}

	protected boolean handleKeyPress(final int keyCode, final int gameAction) {
		if ((focusedItem != null) && (focusedItem.handleKeyPress(keyCode, gameAction))) {
			return true;
		}
		if (navigate(gameAction)) {
			return true;
		}
		return super.handleKeyPress(keyCode, gameAction);
	}

	protected boolean handleKeyRepeat(final int keyCode, final int gameAction) {
		if ((focusedItem != null) && (focusedItem.handleKeyRepeat(keyCode, gameAction))) {
			return true;
		}
		return navigate(gameAction);
	}

	protected boolean handleKeyRelease(final int keyCode, final int gameAction) {
		if ((focusedItem != null) && (focusedItem.handleKeyRelease(keyCode, gameAction))) {
			return true;
		}
		return super.handleKeyRelease(keyCode, gameAction);
	}

	protected boolean dispatchCommand(final AppCommand command) {
		if ((focusedItem != null) && (focusedItem.dispatchCommand(command))) {
			return true;
		}
		return super.dispatchCommand(command);
	}

	/**
	 * The child under the point (in this list's coordinates) takes focus and gets the press. The
	 * focused child is painted last, over the others (an open popup), so it is hit first; one that
	 * is not a list takes a press on its own popup itself (an open suggestion list). A list with no
	 * focused child (a link around its text) takes a press no child took.
	 */
	protected boolean tryPointerDown(final int x, final int y) {
		dragMode = false;
		dragStart = scrollOffset;
		pointerStartY = y;
		final int localX = x - innerX;
		final int localY = y - innerY - scrollOffset;
		final Widget top = focusedItem;
		if ((top != null) && (!top.isHidden())) {
			if (containsInChild(localX, localY, top)) {
				return top.tryPointerDown(localX - top.x, localY - top.y);
			}
			if ((!(top instanceof ItemList)) && (top.tryPointerDown(localX - top.x, localY - top.y))) {
				return true;
			}
		}
		final Object[] children = items.items;
		for (int i = items.size - 1; i >= 0; i--) {
			final Widget item = (Widget) children[i];
			if ((!item.isHidden()) && (containsInChild(localX, localY, item))) {
				boolean handled = false;
				if ((item != focusedItem) && (item.weight != 0)) {
					focusChild(i, item, 0, false);
					handled = true;
				}
				if (item.tryPointerDown(localX - item.x, localY - item.y) || handled) {
					return true;
				}
				break;
			}
		}
		return (top == null) && super.tryPointerDown(x, y);
	}

	/**
	 * Points on the focused child list count as inside this list, even past its own bounds: an open
	 * popup reaches over the items after this list.
	 */
	public boolean containsLocal(final int x, final int y) {
		return super.containsLocal(x, y) || ((focusedItem instanceof ItemList) && (!focusedItem.isHidden())
				&& containsInChild(x - innerX, y - innerY - scrollOffset, focusedItem));
	}

	protected boolean tryPointerUp(final int x, final int y) {
		if (trackPointer(y)) {
			return true;
		}
		final int localX = x - innerX;
		final int localY = y - innerY - scrollOffset;
		final Widget focused = focusedItem;
		if ((focused != null) && (focused.tryPointerUp(localX - focused.x, localY - focused.y))) {
			return true;
		}
		if (focused == null) {
			return super.tryPointerUp(x, y);
		}
		return false;
	}

	protected boolean tryPointerMove(final int x, final int y) {
		final Widget focused = focusedItem;
		if ((focused != null) && (!dragMode)
				&& (focused.tryPointerMove(x - innerX - focused.x, y - innerY - scrollOffset - focused.y))) {
			return true;
		}
		if (canScroll() && (dragMode || (Math.abs(y - pointerStartY) > 5))) {
			dragMode = true;
			setScrollOffset(dragStart + (y - pointerStartY), false);
			return true;
		}
		return super.tryPointerMove(x, y);
	}

	/**
	 * Ends a drag on pointer release; true when the content was dragged, so the release selects
	 * nothing.
	 */
	public boolean trackPointer(final int y) {
		if (!dragMode) {
			return false;
		}
		dragMode = false;
		return Math.abs(scrollOffset - dragStart) > 5;
	}

	protected void onShow() {
		super.onShow();
		final Object[] children = items.toArray();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).onShow();
		}
	}

	protected void onHide() {
		super.onHide();
		final Object[] children = items.toArray();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).onHide();
		}
	}

	public void detach() {
		super.detach();
		final Object[] children = items.toArray();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).detach();
		}
	}

	public void destroy() {
		final Object[] children = items.toArray();
		super.destroy();
		for (int i = 0; i < children.length; i++) {
			((Widget) children[i]).destroy();
		}
		items = new CommandList();
		focusedItem = null;
		focusedItemStyle = null;
		focusIndex = -1;
	}
}
