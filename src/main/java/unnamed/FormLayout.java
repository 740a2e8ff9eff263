/*
 * Extends the form with up to four optional edge regions (left, right, top and bottom) around the
 * central menu list, each an ItemList that addItem creates on demand. layoutMenuArea carves the
 * regions off the available rectangle and leaves the rest as the layout rectangle for the menu.
 * paintMenuClipped then places and paints each region, writing its x and y so pointer hit tests
 * line up. focusedRegion names the list that gets keys, commands and pointer events first, and
 * arrow keys and pointer hits move it between the menu and the regions through setFocus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FormLayout extends Form2 {

    /**
     * originX, originY, width and height hold the full rectangle last passed to layoutMenuArea,
     * before any region is cut off; painting and measuring the regions use it.
     */
    private int originX;

    private int originY;

    private int width;

    private int height;

    /**
     * Each edge region stays null until addItem first targets that side, and refresh drops it
     * again.
     */
    private ItemList leftItem;

    private ItemList rightItem;

    private ItemList topItem;

    private ItemList bottomItem;

    /**
     * Set in layoutMenuArea when the region's style has bit 8192; paintMenuClipped then draws that
     * region's background and border over the full height.
     */
    private boolean leftFullBackground;

    private boolean rightFullBackground;

    /**
     * The initializer runs after the Form2 constructor, so this starts as the menu that
     * constructor leaves.
     */
    private ItemList focusedRegion = menu;

    /**
     * Set only by setFocus with lock on a non-menu list. While set, menuKeyPressed leaves
     * unhandled keys to the superclass, getFocusedItem reports the menu's item, and pointer hits
     * no longer move focus.
     */
    private boolean locked;

    public FormLayout(String title, PropertyMap style) {
        super(title, style);
        menu.refocusFirst = false;
    }

    /**
     * Top and bottom are full-width bands tested first, so a corner point belongs to them. Left
     * and right come next, and the menu counts only if the point lies inside it in its own
     * coordinates. Example: with topItem at y 0 and height 30, a point at y 29 returns topItem
     * whatever its x.
     */
    private ItemList itemAt(int x, int y) {
        if (topItem != null && y < topItem.y + topItem.height) {
            return topItem;
        }
        if (bottomItem != null && y > bottomItem.y) {
            return bottomItem;
        }
        if (leftItem != null && x < leftItem.x + leftItem.width) {
            return leftItem;
        }
        if (rightItem != null && x > rightItem.x) {
            return rightItem;
        }
        if (menu.containsLocal(x - menu.x, y - menu.y)) {
            return menu;
        }
        return null;
    }

    /**
     * Makes an unattached widget reachable by focusing each ancestor list in turn, from the root
     * down. A widget that is its parent's textBlock starts from the parent instead. The collecting
     * loop stops at the root, so ancestors holds the widget and every parent below the root,
     * nearest first. Example: W inside list L inside root R gives [W, L]; R focuses L, then L
     * focuses W.
     */
    public final void select(Widget widget, boolean lock) {
        // Every ancestor is collected, whatever the flag says
        boolean includeAll = true;
        Widget current;
        if (!(current = widget).attached) {
            if (current.parent != null && current.parent.textBlock == current) {
                current = current.parent;
            }
            CommandList ancestors = new CommandList();
            for (; current.parent != null; current = current.parent) {
                if (includeAll || current.hasCommands()) {
                    ancestors.add(current);
                }
            }
            ItemList rootList = null;
            int scrollOffset = 0;
            // The root's scroll offset is saved before focus moves to it and restored at the end,
            // so the root list keeps its scroll position while the ancestors are focused.
            if (current != focusedRegion && current instanceof ItemList) {
                scrollOffset = (rootList = (ItemList) current).getScrollOffset();
                setFocus(rootList, locked, 0);
            }
            int i = ancestors.size;
            // Walks from the root-most ancestor down; current is always the parent of child, and
            // only an ItemList parent focuses a child.
            while (--i >= 0) {
                Widget child;
                if (!(child = (Widget) ancestors.get(i)).attached && current instanceof ItemList) {
                    ItemList list;
                    (list = (ItemList) current).focusChild(list.indexOfChild(child), child, 0, includeAll);
                }
                current = child;
            }
            if (rootList != null) {
                rootList.setScrollOffset(scrollOffset, false);
            }
        }
    }

    /**
     * After the superclass refresh, all regions are cleared and forgotten, so later addItem calls
     * build new lists; a new layout is then requested.
     */
    public final void refresh() {
        super.refresh();
        if (leftItem != null) {
            leftItem.clear();
            leftItem = null;
        }
        if (rightItem != null) {
            rightItem.clear();
            rightItem = null;
        }
        if (topItem != null) {
            topItem.clear();
            topItem = null;
        }
        if (bottomItem != null) {
            bottomItem.clear();
            bottomItem = null;
        }
        invalidate();
    }

    /**
     * The alignment picks the region: Graphics.LEFT, RIGHT, TOP or BOTTOM; any other value adds
     * the widget to the centre list.
     */
    public final void addItem(int alignment, Widget widget) {
        ItemList region;
        switch (alignment) {
            case Graphics.LEFT:
                if (leftItem == null) {
                    leftItem = new ItemList(false, AppContext.defaultStyle);
                }
                region = leftItem;
                break;
            case Graphics.RIGHT:
                if (rightItem == null) {
                    rightItem = new ItemList(false, AppContext.defaultStyle);
                }
                region = rightItem;
                break;
            case Graphics.TOP:
                if (topItem == null) {
                    topItem = new ItemList(false, AppContext.defaultStyle);
                }
                region = topItem;
                break;
            case Graphics.BOTTOM:
                if (bottomItem == null) {
                    bottomItem = new ItemList(false, AppContext.defaultStyle);
                }
                region = bottomItem;
                break;
            default:
                super.addItem(widget, null);
                return;
        }
        // Each region reports to this form and gets refocusFirst off, as the menu does in the
        // constructor.
        region.screen = this;
        region.refocusFirst = false;
        region.addChild(widget);
        if (laidOut) {
            invalidate();
        }
    }

    /**
     * The left width is measured against half the area and added to x. The right width, also
     * bounded by half the full width, only shrinks the width. The top height moves y down, and the
     * bottom height shrinks the height. Example: a 240 by 320 area with left 60, right 40, top 30
     * and bottom 20 leaves a menu rectangle at x+60, y+30, 140 by 270.
     */
    protected final void layoutMenuArea(int x, int y, int areaWidth, int areaHeight, ItemList content) {
        originX = x;
        originY = y;
        width = areaWidth;
        height = areaHeight;
        if (leftItem != null) {
            leftFullBackground = (leftItem.style.flags & 8192) == 8192;
            if (leftFullBackground) {
                leftItem.setAppearanceFrom(leftItem.style, true);
            }
            int leftWidth;
            x += (leftWidth = leftItem.measureWidth(areaWidth / 2, areaWidth / 2, areaHeight));
            areaWidth -= leftWidth;
        }
        if (rightItem != null) {
            rightFullBackground = (rightItem.style.flags & 8192) == 8192;
            if (rightFullBackground) {
                rightItem.setAppearanceFrom(rightItem.style, true);
            }
            areaWidth -= rightItem.measureWidth(width / 2, width / 2, height);
        }
        if (topItem != null) {
            int topHeight = topItem.measureHeight(width, width, height);
            y += topHeight;
            areaHeight -= topHeight;
        }
        if (bottomItem != null) {
            areaHeight -= bottomItem.measureHeight(width, width, height);
        }
        layoutX = x;
        layoutY = y;
        layoutWidth = areaWidth;
        layoutHeight = areaHeight;
        // If the menu was scrolled and the content now ends above the bottom of the smaller area,
        // the content is scrolled back so its end meets the bottom. Example: preferred height 400,
        // area height 270 and offset -200 give 200 < 270, so the offset becomes -130.
        int scrollOffset = 0;
        if (menu != null) {
            scrollOffset = menu.getScrollOffset();
        }
        if (content != null && scrollOffset < 0 && scrollOffset + content.getPreferredHeight() < areaHeight) {
            content.setScrollOffset(-(content.getPreferredHeight() - areaHeight), false);
        }
    }

    protected final void paintMenuClipped(Graphics g) {
        int menuLast = 0;
        // When the menu holds focus it is painted after all regions, otherwise before them, so a
        // focused menu is drawn on top where they overlap.
        if ((menuLast = focusedRegion == menu ? 1 : 0) == 0) {
            super.paintMenuClipped(g);
        }
        if (leftItem != null) {
            PropertyMap leftStyle = leftItem.style;
            // The background and border span from the top inset to the bottom inset of the full
            // height, with the region's contentLeft as the width.
            if (leftFullBackground) {
                if (leftStyle.background != null) {
                    leftStyle.background.draw(leftStyle.getLeft(width), leftStyle.getTop(height), leftItem.contentLeft, height - leftStyle.getTop(height) - leftStyle.getBottom(height), g);
                }
                if (leftStyle.border != null) {
                    leftStyle.border.paint(leftStyle.getLeft(width), leftStyle.getTop(height), leftItem.contentLeft, height - leftStyle.getTop(height) - leftStyle.getBottom(height), g);
                }
            }
            // Both bits of 48 centre the region in the height above the bottom inset, and bit 32
            // alone puts its bottom there; otherwise it starts at originY. Example: height 320,
            // bottom inset 10 and region height 100 give an offset of 105 when centred, or 210 at
            // the bottom.
            int leftY = originY;
            if ((leftStyle.flags & 48) == 48) {
                leftY += (height - leftStyle.getBottom(height) - leftItem.height) / 2;
            } else if ((leftStyle.flags & 32) == 32) {
                leftY += height - leftStyle.getBottom(height) - leftItem.height;
            }
            // Storing the painted position keeps itemAt and the local pointer coordinates in step
            // with the screen; the left region sits at x 0, not originX.
            leftItem.x = 0;
            leftItem.y = leftY;
            leftItem.paint(0, leftY, 0, layoutWidth, g);
        }
        if (rightItem != null) {
            PropertyMap rightStyle = rightItem.style;
            if (rightFullBackground) {
                int leftContentWidth = 0;
                if (leftItem != null) {
                    leftContentWidth = leftItem.getContentLeft();
                }
                if (rightStyle.background != null) {
                    rightStyle.background.draw(layoutX + layoutWidth + rightStyle.getLeft(width), rightStyle.getTop(height), leftContentWidth, height - rightStyle.getTop(height) - rightStyle.getBottom(height), g);
                }
                if (rightStyle.border != null) {
                    rightStyle.border.paint(layoutX + layoutWidth + rightStyle.getLeft(width), rightStyle.getTop(height), leftContentWidth, height - rightStyle.getTop(height) - rightStyle.getBottom(height), g);
                }
            }
            int rightY = originY;
            if ((rightStyle.flags & 48) == 48) {
                rightY += (height - rightStyle.getBottom(height) - rightItem.height) / 2;
            } else if ((rightStyle.flags & 32) == 32) {
                rightY += height - rightStyle.getBottom(height) - rightItem.height;
            }
            // The right region starts at the menu rectangle's right edge, layoutX + layoutWidth.
            rightItem.x = layoutX + layoutWidth;
            rightItem.y = rightY;
            rightItem.paint(layoutX + layoutWidth, rightY, layoutX + layoutWidth, width, g);
        }
        // Top and bottom span the full width from originX; the bottom region sits just below the
        // menu rectangle.
        if (topItem != null) {
            topItem.x = originX;
            topItem.y = originY;
            topItem.paint(originX, originY, originX, originX + width, g);
        }
        if (bottomItem != null) {
            bottomItem.x = originX;
            bottomItem.y = layoutY + layoutHeight;
            bottomItem.paint(originX, layoutY + layoutHeight, originX, originX + width, g);
        }
        if (menuLast != 0) {
            super.paintMenuClipped(g);
        }
    }

    /**
     * Lets the focused list handle the key first. Only the game actions UP, LEFT, RIGHT and DOWN
     * then move focus between regions.
     */
    protected final boolean menuKeyPressed(int keyCode, int action) {
        boolean handled;
        // Soft keys never move focus, and a locked form leaves every key the region ignored to the
        // superclass.
        if (!(handled = focusedRegion.handleKeyPress(keyCode, action)) && !MainCanvas.instance.isSoftKey(keyCode)) {
            if (locked) {
                return super.menuKeyPressed(keyCode, action);
            }
            ItemList next = null;
            if (focusedRegion == menu) {
                // Regions tried in order for each direction
                ItemList[] downOrder = {bottomItem, leftItem, rightItem, topItem};
                ItemList[] upOrder = {topItem, leftItem, rightItem, bottomItem};
                ItemList[] leftOrder = {leftItem, topItem, bottomItem, rightItem};
                ItemList[] rightOrder = {rightItem, topItem, bottomItem, leftItem};
                ItemList[] order;
                switch (action) {
                    case Canvas.UP:
                        order = upOrder;
                        break;
                    case Canvas.LEFT:
                        order = leftOrder;
                        break;
                    case Canvas.RIGHT:
                        order = rightOrder;
                        break;
                    case Canvas.DOWN:
                        order = downOrder;
                        break;
                    default:
                        order = null;
                        break;
                }
                if (order != null) {
                    for (int i = 0; i < order.length; i++) {
                        ItemList candidate;
                        // The first existing region with nonzero weight in the chosen order wins.
                        // Example: DOWN with no bottom region but a weighted left region focuses
                        // the left one.
                        if ((candidate = order[i]) != null && candidate.weight != 0) {
                            next = candidate;
                            break;
                        }
                    }
                }
            }
            // Pressing the direction back toward the centre returns focus to a weighted menu. Any
            // other arrow from a region finds nothing, and the key is reported unhandled.
            if (menu.weight != 0 && (action == Canvas.UP && focusedRegion == bottomItem || action == Canvas.DOWN && focusedRegion == topItem || action == Canvas.LEFT && focusedRegion == rightItem || action == Canvas.RIGHT && focusedRegion == leftItem)) {
                next = menu;
            }
            if (next == null) {
                return false;
            }
            // The key's action is passed on so the new region can resolve its style for the
            // direction of entry.
            setFocus(next, false, action);
            handled = true;
        }
        return handled;
    }

    /**
     * Release and repeat go to the focused region first, and reach the superclass only when that
     * region ignores them.
     */
    protected final boolean menuKeyReleased(int keyCode, int action) {
        boolean handled;
        if (!(handled = focusedRegion.handleKeyRelease(keyCode, action))) {
            handled = super.menuKeyReleased(keyCode, action);
        }
        return handled;
    }

    protected final boolean menuKeyRepeated(int keyCode, int action) {
        boolean handled;
        if (!(handled = focusedRegion.handleKeyRepeat(keyCode, action))) {
            handled = super.menuKeyRepeated(keyCode, action);
        }
        return handled;
    }

    /**
     * Commands go to a focused edge region first; otherwise they, and anything that region
     * ignores, go through the superclass.
     */
    protected final boolean dispatchCommand(AppCommand command) {
        if (focusedRegion != menu && focusedRegion != null && focusedRegion.dispatchCommand(command)) {
            return true;
        }
        return super.dispatchCommand(command);
    }

    /**
     * While locked, the menu's focused item is reported even if a region holds focus.
     */
    public final Widget getFocusedItem() {
        if (!locked && focusedRegion != null) {
            return focusedRegion.focusedItem;
        }
        return menu.focusedItem;
    }

    /**
     * Derives the direction of entry for setFocus. Leaving an edge region gives the direction back
     * toward the centre (leaving bottom gives UP), and leaving the menu gives the direction of the
     * target side (entering bottom gives DOWN). A target with zero weight gets direction 0.
     */
    private void focusItemByDirection(ItemList list) {
        int direction = 0;
        if (list.weight != 0) {
            if (focusedRegion == bottomItem) {
                direction = Canvas.UP;
            } else if (focusedRegion == topItem) {
                direction = Canvas.DOWN;
            } else if (focusedRegion == leftItem) {
                direction = Canvas.RIGHT;
            } else if (focusedRegion == rightItem) {
                direction = Canvas.LEFT;
            } else if (list == bottomItem) {
                direction = Canvas.DOWN;
            } else if (list == topItem) {
                direction = Canvas.UP;
            } else if (list == leftItem) {
                direction = Canvas.LEFT;
            } else {
                direction = Canvas.RIGHT;
            }
        }
        setFocus(list, false, direction);
    }

    /**
     * With lock set, the old list is not deactivated. Focusing a side region this way sets
     * locked, which makes key navigation defer to the superclass.
     */
    private void setFocus(ItemList list, boolean lock, int direction) {
        if (list != null && list != focusedRegion) {
            if (!lock) {
                focusedRegion.setAppearanceFrom(focusedRegion.style);
            }
            if (list.weight != 0) {
                // Only weighted lists take the inherited style for their direction of entry.
                list.resolveStyle(AppContext.inheritedStyle, direction);
            }
            focusedRegion = list;
            // On return to the menu, if its last height overflows the layout rectangle, it is
            // measured with room for a scroll bar; if it then fits, it is measured again at full
            // width so no bar space is lost. Example: layoutWidth 200, bar width 8 and height 270
            // measure at 192, and measure again at 200 if the result is at most 270.
            if (list == menu) {
                int w = layoutWidth;
                int h = layoutHeight;
                if (list.height > h) {
                    int contentWidth = w - getScrollBarWidth();
                    if (list.measureHeight(contentWidth, contentWidth, h) <= h) {
                        contentWidth += getScrollBarWidth();
                        list.measureHeight(contentWidth, contentWidth, h);
                    }
                }
                list.notifyChanged();
            }
            if (lock && list != menu) {
                locked = true;
            }
        }
    }

    /**
     * Each list gets coordinates relative to its own x and y. The focused list is tried first;
     * failing that, a different region under the point that has commands takes focus before it is
     * tried, and a hit there returns at once. Otherwise the menu, then top, bottom, left and right
     * are tried, and an unlocked hit moves focus to the list that took it.
     */
    protected final boolean tryPointerDown(int x, int y) {
        ItemList hit = null;
        ItemList region = itemAt(x, y);
        // focused keeps the list that had focus on entry, even after focusItemByDirection changes
        // focusedRegion, so later checks compare against the old focus.
        ItemList focused = focusedRegion;
        if (focused != null && focused.tryPointerDown(x - focused.x, y - focused.y)) {
            hit = focused;
        } else if (region != null && region != focused && region.hasCommands()) {
            focusItemByDirection(region);
            if (region.tryPointerDown(x - region.x, y - region.y)) {
                return true;
            }
        }
        if (hit == null) {
            if (menu != focused && menu.tryPointerDown(x - menu.x, y - menu.y)) {
                hit = menu;
            } else if (topItem != null && topItem != focused && topItem.tryPointerDown(x - topItem.x, y - topItem.y)) {
                hit = topItem;
            } else if (bottomItem != null && bottomItem != focused && bottomItem.tryPointerDown(x - bottomItem.x, y - bottomItem.y)) {
                hit = bottomItem;
            } else if (leftItem != null && leftItem != focused && leftItem.tryPointerDown(x - leftItem.x, y - leftItem.y)) {
                hit = leftItem;
            } else if (rightItem != null && rightItem != focused && rightItem.tryPointerDown(x - rightItem.x, y - rightItem.y)) {
                hit = rightItem;
            }
        }
        if (!locked && hit != null && hit != focused) {
            focusItemByDirection(hit);
        }
        if (hit != null) {
            return true;
        }
        return false;
    }

    /**
     * Works like pointer down without the focus-first step for the region under the point; the
     * menu is tried only when itemAt places the point on it.
     */
    protected final boolean tryPointerMove(int x, int y) {
        ItemList hit = null;
        ItemList focused;
        if ((focused = focusedRegion) != null && focused.tryPointerMove(x - focused.x, y - focused.y)) {
            hit = focused;
        } else if (menu != focused && itemAt(x, y) == menu && menu.tryPointerMove(x - menu.x, y - menu.y)) {
            hit = menu;
        } else if (topItem != null && topItem != focused && topItem.tryPointerMove(x - topItem.x, y - topItem.y)) {
            hit = topItem;
        } else if (bottomItem != null && bottomItem != focused && bottomItem.tryPointerMove(x - bottomItem.x, y - bottomItem.y)) {
            hit = bottomItem;
        } else if (leftItem != null && leftItem != focused && leftItem.tryPointerMove(x - leftItem.x, y - leftItem.y)) {
            hit = leftItem;
        } else if (rightItem != null && rightItem != focused && rightItem.tryPointerMove(x - rightItem.x, y - rightItem.y)) {
            hit = rightItem;
        }
        if (!locked && hit != null && hit != focused) {
            focusItemByDirection(hit);
        }
        if (hit != null) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches pointer release through the regions in the same order as pointer down.
     */
    protected final boolean tryPointerUp(int x, int y) {
        ItemList hit = null;
        ItemList focused;
        if ((focused = focusedRegion) != null && focused.tryPointerUp(x - focused.x, y - focused.y)) {
            hit = focused;
        } else if (menu != focused && menu.tryPointerUp(x - menu.x, y - menu.y)) {
            hit = menu;
        } else if (topItem != null && topItem != focused && topItem.tryPointerUp(x - topItem.x, y - topItem.y)) {
            hit = topItem;
        } else if (bottomItem != null && bottomItem != focused && bottomItem.tryPointerUp(x - bottomItem.x, y - bottomItem.y)) {
            hit = bottomItem;
        } else if (leftItem != null && leftItem != focused && leftItem.tryPointerUp(x - leftItem.x, y - leftItem.y)) {
            hit = leftItem;
        } else if (rightItem != null && rightItem != focused && rightItem.tryPointerUp(x - rightItem.x, y - rightItem.y)) {
            hit = rightItem;
        }
        if (!locked && hit != null && hit != focused) {
            focusItemByDirection(hit);
        }
        if (hit != null) {
            return true;
        }
        return false;
    }

    /**
     * Forwards the time tick to each existing region after the form's own handling.
     */
    public final void handle(long now, Clip clip) {
        super.handle(now, clip);
        if (leftItem != null) {
            leftItem.handle(now, clip);
        }
        if (rightItem != null) {
            rightItem.handle(now, clip);
        }
        if (topItem != null) {
            topItem.handle(now, clip);
        }
        if (bottomItem != null) {
            bottomItem.handle(now, clip);
        }
    }

    /**
     * Returns the existing edge regions in the order top, bottom, left, right, in an array trimmed
     * to their count; it is empty when there are none, and the menu is never included.
     */
    protected final Widget[] getChildItems() {
        ItemList[] regions = new ItemList[4];
        int count = 0;
        if (topItem != null) {
            regions[count++] = topItem;
        }
        if (bottomItem != null) {
            regions[count++] = bottomItem;
        }
        if (leftItem != null) {
            regions[count++] = leftItem;
        }
        if (rightItem != null) {
            regions[count++] = rightItem;
        }
        if (count < 4) {
            ItemList[] trimmed;
            System.arraycopy(regions, 0, trimmed = new ItemList[count], 0, count);
            return trimmed;
        }
        return regions;
    }

    public final void setStyle(PropertyMap attrs) {
        super.setStyle(attrs);
    }

    public final void applyStyle(PropertyMap attrs, boolean recursive) {
        super.applyStyle(attrs, recursive);
    }

    /**
     * start is replaced by its root. Focus inside a region adds the commands of the menu's focused
     * item, and focus inside the menu adds those of each attached region's focused item, so
     * commands from both sides are offered. The superclass then receives the root, not the
     * original widget.
     */
    protected final void setCommandList(CommandList allCommands, Widget start) {
        while (start.parent != null) {
            start = start.parent;
        }
        if (start != menu) {
            collectItemCommands(menu, allCommands);
        } else {
            if (topItem != null && topItem.attached) {
                collectItemCommands(topItem, allCommands);
            }
            if (bottomItem != null && bottomItem.attached) {
                collectItemCommands(bottomItem, allCommands);
            }
            if (leftItem != null && leftItem.attached) {
                collectItemCommands(leftItem, allCommands);
            }
            if (rightItem != null && rightItem.attached) {
                collectItemCommands(rightItem, allCommands);
            }
        }
        super.setCommandList(allCommands, start);
    }

    /**
     * Only the list's focused item contributes; a list with nothing focused adds nothing.
     */
    private static void collectItemCommands(ItemList item, CommandList commands) {
        Widget shared;
        if ((shared = item.focusedItem) != null) {
            shared.collectCommands(commands);
        }
    }

    public final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
    }

    /**
     * Regions are detached here and destroyed in release, both after the superclass; neither
     * method nulls the fields.
     */
    public final void disposeResources() {
        super.disposeResources();
        if (leftItem != null) {
            leftItem.detach();
        }
        if (rightItem != null) {
            rightItem.detach();
        }
        if (topItem != null) {
            topItem.detach();
        }
        if (bottomItem != null) {
            bottomItem.detach();
        }
    }

    public final void release() {
        super.release();
        if (leftItem != null) {
            leftItem.destroy();
        }
        if (rightItem != null) {
            rightItem.destroy();
        }
        if (topItem != null) {
            topItem.destroy();
        }
        if (bottomItem != null) {
            bottomItem.destroy();
        }
    }
}
