package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Form whose centre list can be flanked by optional left, right, top and bottom lists. Focus moves
 * between these regions.
 */
public final class FormLayout extends Form2 {

    private int originX;

    private int originY;

    private int width;

    private int height;

    private ItemList leftItem;

    private ItemList rightItem;

    private ItemList topItem;

    private ItemList bottomItem;

    private boolean leftFlagged;

    private boolean rightFlagged;

    private ItemList focusedItem = menu;

    private boolean locked;

    public FormLayout(String model1, PropertyMap attributes1) {
        super(model1, attributes1);
        menu.reserved = false;
    }

    /**
     * Top and bottom take precedence over left and right. Null means the point is outside every
     * region.
     */
    private ItemList itemAt(int x1, int y1) {
        if (topItem != null && y1 < topItem.y + ((ItemList) topItem).height) {
            return topItem;
        }
        if (bottomItem != null && y1 > bottomItem.y) {
            return bottomItem;
        }
        if (leftItem != null && x1 < leftItem.x + ((ItemList) leftItem).width) {
            return leftItem;
        }
        if (rightItem != null && x1 > rightItem.x) {
            return rightItem;
        }
        if (menu.containsLocal(x1 - menu.x, y1 - menu.y)) {
            return menu;
        }
        return null;
    }

    /**
     * Walks up from the widget to its root list and focuses that list, then reselects each level
     * top-down. The root list's scroll position is restored afterwards.
     */
    public final void select(Widget widget1, boolean flag1) {
        // Every ancestor is collected, whatever the flag says
        boolean includeAll = true;
        Widget widget2;
        if (!(widget2 = widget1).attached) {
            if (widget2.parent != null && widget2.parent.textBlock == widget2) {
                widget2 = widget2.parent;
            }
            CommandList list1 = new CommandList();
            for (; widget2.parent != null; widget2 = widget2.parent) {
                if (includeAll || widget2.hasCommands()) {
                    list1.add(widget2);
                }
            }
            ItemList list2 = null;
            int i2 = 0;
            if (widget2 != focusedItem && widget2 instanceof ItemList) {
                i2 = (list2 = (ItemList) widget2).getScrollOffset();
                setFocus(list2, locked, 0);
            }
            int i3 = list1.size;
            while (--i3 >= 0) {
                Widget widget3;
                if (!(widget3 = (Widget) list1.get(i3)).attached && widget2 instanceof ItemList) {
                    ItemList list4;
                    (list4 = (ItemList) widget2).focusChild(list4.indexOfChild(widget3), widget3, 0, includeAll);
                }
                widget2 = widget3;
            }
            if (list2 != null) {
                list2.setScrollOffset(i2, false);
            }
        }
    }

    /**
     * Drops every side region so later addItem() calls rebuild them.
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
     * The alignment picks the region: 4 left, 8 right, 16 top, 32 bottom; any other value adds the
     * widget to the centre list.
     */
    public final void addItem(int alignment, Widget widget) {
        int region = alignment;
        Object obj;
        switch (region) {
            case 4:
                if (leftItem == null) {
                    leftItem = new ItemList(false, AppContext.defaultStyle);
                }
                obj = leftItem;
                break;
            case 8:
                if (rightItem == null) {
                    rightItem = new ItemList(false, AppContext.defaultStyle);
                }
                obj = rightItem;
                break;
            case 16:
                if (topItem == null) {
                    topItem = new ItemList(false, AppContext.defaultStyle);
                }
                obj = topItem;
                break;
            case 32:
                if (bottomItem == null) {
                    bottomItem = new ItemList(false, AppContext.defaultStyle);
                }
                obj = bottomItem;
                break;
            default:
                super.addItem(widget, null);
                return;
        }
        ((ItemList) obj).screen = this;
        ((ItemList) obj).reserved = false;
        ((ItemList) obj).addChild(widget);
        if (laidOut) {
            invalidate();
        }
    }

    /**
     * The left region takes at most half the width and shifts the content origin. Right and bottom
     * only shrink the content. Top and bottom are measured against the full width and height.
     */
    protected final void layoutMenuArea(int x1, int y1, int width1, int height1, ItemList list1) {
        originX = x1;
        originY = y1;
        width = width1;
        height = height1;
        if (leftItem != null) {
            leftFlagged = (leftItem.style.flags & 8192) == 8192;
            if (leftFlagged) {
                leftItem.setAppearanceFrom(leftItem.style, true);
            }
            int i2;
            x1 += (i2 = leftItem.measureWidth(width1 / 2, width1 / 2, height1));
            width1 -= i2;
        }
        if (rightItem != null) {
            rightFlagged = (rightItem.style.flags & 8192) == 8192;
            if (rightFlagged) {
                rightItem.setAppearanceFrom(rightItem.style, true);
            }
            width1 -= rightItem.measureWidth(width / 2, width / 2, height);
        }
        if (topItem != null) {
            int i3 = topItem.measureHeight(width, width, height);
            y1 += i3;
            height1 -= i3;
        }
        if (bottomItem != null) {
            height1 -= bottomItem.measureHeight(width, width, height);
        }
        layoutX = x1;
        layoutY = y1;
        layoutWidth = width1;
        layoutHeight = height1;
        int i4 = 0;
        if (menu != null) {
            i4 = menu.getScrollOffset();
        }
        // If the content is scrolled up but its bottom would now end above the visible area, the
        // scroll is clamped so the bottom lines up with the area's bottom edge.
        if (list1 != null && i4 < 0 && i4 + list1.getPreferredHeight() < height1) {
            list1.setScrollOffset(-(list1.getPreferredHeight() - height1), false);
        }
    }

    /**
     * When the centre list is focused it is painted last, after the side regions, so it draws over
     * them.
     */
    protected final void paintMenuClipped(Graphics graphics1) {
        int i4 = 0;
        if ((i4 = focusedItem == menu ? 1 : 0) == 0) {
            super.paintMenuClipped(graphics1);
        }
        if (leftItem != null) {
            PropertyMap map1 = leftItem.style;
            if (leftFlagged) {
                if (map1.owner != null) {
                    map1.owner.draw(map1.getLeft(width), map1.getTop(height), leftItem.contentLeft, height - map1.getTop(height) - map1.getBottom(height), graphics1);
                }
                if (map1.extension != null) {
                    map1.extension.paint(map1.getLeft(width), map1.getTop(height), leftItem.contentLeft, height - map1.getTop(height) - map1.getBottom(height), graphics1);
                }
            }
            int i3 = originY;
            // Flag 48 centres the region vertically and flag 32 aligns it to the bottom. Otherwise
            // it sits at originY.
            if ((map1.flags & 48) == 48) {
                i3 += (height - map1.getBottom(height) - leftItem.height) / 2;
            } else if ((map1.flags & 32) == 32) {
                i3 += height - map1.getBottom(height) - leftItem.height;
            }
            leftItem.x = 0;
            leftItem.y = i3;
            leftItem.paint(0, i3, 0, layoutWidth, graphics1);
        }
        if (rightItem != null) {
            PropertyMap map2 = rightItem.style;
            if (rightFlagged) {
                int i5 = 0;
                if (leftItem != null) {
                    i5 = leftItem.getContentLeft();
                }
                if (map2.owner != null) {
                    map2.owner.draw(layoutX + layoutWidth + map2.getLeft(width), map2.getTop(height), i5, height - map2.getTop(height) - map2.getBottom(height), graphics1);
                }
                if (map2.extension != null) {
                    map2.extension.paint(layoutX + layoutWidth + map2.getLeft(width), map2.getTop(height), i5, height - map2.getTop(height) - map2.getBottom(height), graphics1);
                }
            }
            int i5 = originY;
            if ((map2.flags & 48) == 48) {
                i5 += (height - map2.getBottom(height) - rightItem.height) / 2;
            } else if ((map2.flags & 32) == 32) {
                i5 += height - map2.getBottom(height) - rightItem.height;
            }
            rightItem.x = layoutX + layoutWidth;
            rightItem.y = i5;
            rightItem.paint(layoutX + layoutWidth, i5, layoutX + layoutWidth, width, graphics1);
        }
        if (topItem != null) {
            topItem.x = originX;
            topItem.y = originY;
            topItem.paint(originX, originY, originX, originX + width, graphics1);
        }
        if (bottomItem != null) {
            bottomItem.x = originX;
            bottomItem.y = layoutY + layoutHeight;
            bottomItem.paint(originX, layoutY + layoutHeight, originX, originX + width, graphics1);
        }
        if (i4 != 0) {
            super.paintMenuClipped(graphics1);
        }
    }

    /**
     * Lets the focused list handle the key first. Only direction codes 1, 2, 5 and 6 then move
     * focus between regions.
     */
    protected final boolean menuKeyPressed(int x1, int y1) {
        boolean flag1;
        if (!(flag1 = focusedItem.handleTouch(x1, y1)) && !MainCanvas.instance.isSoftKey(x1)) {
            if (locked) {
                return super.menuKeyPressed(x1, y1);
            }
            ItemList list1 = null;
            if (focusedItem == menu) {
                // Regions tried in order for each direction
                ItemList[] array1 = {bottomItem, leftItem, rightItem, topItem};
                ItemList[] array2 = {topItem, leftItem, rightItem, bottomItem};
                ItemList[] array3 = {leftItem, topItem, bottomItem, rightItem};
                ItemList[] array4 = {rightItem, topItem, bottomItem, leftItem};
                ItemList[] array5;
                switch (y1) {
                    case 1:
                        array5 = array2;
                        break;
                    case 2:
                        array5 = array3;
                        break;
                    case 5:
                        array5 = array4;
                        break;
                    case 6:
                        array5 = array1;
                        break;
                    default:
                        array5 = null;
                        break;
                }
                if (array5 != null) {
                    for (int i2 = 0; i2 < array5.length; i2++) {
                        ItemList list2;
                        if ((list2 = array5[i2]) != null && list2.weight != 0) {
                            list1 = list2;
                            break;
                        }
                    }
                }
            }
            // Moving back toward the centre from the opposite region returns focus to it.
            if (menu.weight != 0 && (y1 == 1 && focusedItem == bottomItem || y1 == 6 && focusedItem == topItem || y1 == 2 && focusedItem == rightItem || y1 == 5 && focusedItem == leftItem)) {
                list1 = menu;
            }
            if (list1 == null) {
                return false;
            }
            setFocus(list1, false, y1);
            flag1 = true;
        }
        return flag1;
    }

    protected final boolean menuKeyReleased(int x1, int y1) {
        boolean flag1;
        if (!(flag1 = focusedItem.handleCommandKey(x1, y1))) {
            flag1 = super.menuKeyReleased(x1, y1);
        }
        return flag1;
    }

    protected final boolean menuKeyRepeated(int x1, int y1) {
        boolean flag1;
        if (!(flag1 = focusedItem.handleDrag(x1, y1))) {
            flag1 = super.menuKeyRepeated(x1, y1);
        }
        return flag1;
    }

    protected final boolean dispatchCommand(AppCommand command1) {
        if (focusedItem != menu && focusedItem != null && focusedItem.dispatchCommand(command1)) {
            return true;
        }
        return super.dispatchCommand(command1);
    }

    public final Widget getFocusedItem() {
        if (!locked && focusedItem != null) {
            return focusedItem.focusedItem;
        }
        return menu.focusedItem;
    }

    /**
     * Derives the direction code from where focus is leaving, or otherwise from where the target
     * list sits.
     */
    private void focusItemByDirection(ItemList list1) {
        int i2 = 0;
        if (list1.weight != 0) {
            if (focusedItem == bottomItem) {
                i2 = 1;
            } else if (focusedItem == topItem) {
                i2 = 6;
            } else if (focusedItem == leftItem) {
                i2 = 5;
            } else if (focusedItem == rightItem) {
                i2 = 2;
            } else if (list1 == bottomItem) {
                i2 = 6;
            } else if (list1 == topItem) {
                i2 = 1;
            } else if (list1 == leftItem) {
                i2 = 2;
            } else {
                i2 = 5;
            }
        }
        setFocus(list1, false, i2);
    }

    /**
     * With flag1 set, the old list is not deactivated. Focusing a side region this way sets
     * locked, which makes key navigation defer to the superclass.
     */
    private void setFocus(ItemList list1, boolean flag1, int direction) {
        if (list1 != null && list1 != focusedItem) {
            if (!flag1) {
                focusedItem.setAppearanceFrom(focusedItem.style);
            }
            if (list1.weight != 0) {
                list1.resolveStyle(AppContext.inheritedStyle, direction);
            }
            focusedItem = list1;
            if (list1 == menu) {
                int i2 = layoutWidth;
                int i3 = layoutHeight;
                // Relayouts the centre with the scroll offset removed. If it then fits, it is
                // resized back to the full width.
                if (list1.height > i3) {
                    int i4 = i2 - getScrollBarWidth();
                    int i5;
                    if ((i5 = list1.measureHeight(i4, i4, i3)) <= i3) {
                        i4 += getScrollBarWidth();
                        list1.measureHeight(i4, i4, i3);
                    }
                }
                list1.notifyChanged();
            }
            if (flag1 && list1 != menu) {
                locked = true;
            }
        }
    }

    /**
     * The focused list gets the pointer first. A hit region that has commands takes focus before
     * its own pointerDown runs.
     */
    protected final boolean tryPointerDown(int x1, int y1) {
        ItemList list1 = null;
        ItemList list3 = itemAt(x1, y1);
        ItemList list4 = focusedItem;
        if (list4 != null && list4.tryPointerDown(x1 - list4.x, y1 - list4.y)) {
            list1 = list4;
        } else if (list3 != null && list3 != list4 && list3.hasCommands()) {
            focusItemByDirection(list3);
            if (list3.tryPointerDown(x1 - list3.x, y1 - list3.y)) {
                return true;
            }
        }
        if (list1 == null) {
            if (menu != list4 && menu.tryPointerDown(x1 - menu.x, y1 - menu.y)) {
                list1 = menu;
            } else if (topItem != null && topItem != list4 && topItem.tryPointerDown(x1 - topItem.x, y1 - topItem.y)) {
                list1 = topItem;
            } else if (bottomItem != null && bottomItem != list4 && bottomItem.tryPointerDown(x1 - bottomItem.x, y1 - bottomItem.y)) {
                list1 = bottomItem;
            } else if (leftItem != null && leftItem != list4 && leftItem.tryPointerDown(x1 - leftItem.x, y1 - leftItem.y)) {
                list1 = leftItem;
            } else if (rightItem != null && rightItem != list4 && rightItem.tryPointerDown(x1 - rightItem.x, y1 - rightItem.y)) {
                list1 = rightItem;
            }
        }
        // While locked, a hit in another region is handled but does not move focus.
        if (!locked && list1 != null && list1 != list4) {
            focusItemByDirection(list1);
        }
        if (list1 != null) {
            return true;
        }
        return false;
    }

    protected final boolean tryPointerMove(int x1, int y1) {
        ItemList list1 = null;
        ItemList list3;
        if ((list3 = focusedItem) != null && list3.tryPointerMove(x1 - list3.x, y1 - list3.y)) {
            list1 = list3;
        } else if (menu != list3 && itemAt(x1, y1) == menu && menu.tryPointerMove(x1 - menu.x, y1 - menu.y)) {
            list1 = menu;
        } else if (topItem != null && topItem != list3 && topItem.tryPointerMove(x1 - topItem.x, y1 - topItem.y)) {
            list1 = topItem;
        } else if (bottomItem != null && bottomItem != list3 && bottomItem.tryPointerMove(x1 - bottomItem.x, y1 - bottomItem.y)) {
            list1 = bottomItem;
        } else if (leftItem != null && leftItem != list3 && leftItem.tryPointerMove(x1 - leftItem.x, y1 - leftItem.y)) {
            list1 = leftItem;
        } else if (rightItem != null && rightItem != list3 && rightItem.tryPointerMove(x1 - rightItem.x, y1 - rightItem.y)) {
            list1 = rightItem;
        }
        if (!locked && list1 != null && list1 != list3) {
            focusItemByDirection(list1);
        }
        if (list1 != null) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches pointer release through the regions in the same order as pointer down.
     */
    protected final boolean tryPointerUp(int x1, int y1) {
        ItemList list1 = null;
        ItemList list3;
        if ((list3 = focusedItem) != null && list3.tryPointerUp(x1 - list3.x, y1 - list3.y)) {
            list1 = list3;
        } else if (menu != list3 && menu.tryPointerUp(x1 - menu.x, y1 - menu.y)) {
            list1 = menu;
        } else if (topItem != null && topItem != list3 && topItem.tryPointerUp(x1 - topItem.x, y1 - topItem.y)) {
            list1 = topItem;
        } else if (bottomItem != null && bottomItem != list3 && bottomItem.tryPointerUp(x1 - bottomItem.x, y1 - bottomItem.y)) {
            list1 = bottomItem;
        } else if (leftItem != null && leftItem != list3 && leftItem.tryPointerUp(x1 - leftItem.x, y1 - leftItem.y)) {
            list1 = leftItem;
        } else if (rightItem != null && rightItem != list3 && rightItem.tryPointerUp(x1 - rightItem.x, y1 - rightItem.y)) {
            list1 = rightItem;
        }
        if (!locked && list1 != null && list1 != list3) {
            focusItemByDirection(list1);
        }
        if (list1 != null) {
            return true;
        }
        return false;
    }

    public final void handle(long time1, Clip event1) {
        super.handle(time1, event1);
        if (leftItem != null) {
            leftItem.handle(time1, event1);
        }
        if (rightItem != null) {
            rightItem.handle(time1, event1);
        }
        if (topItem != null) {
            topItem.handle(time1, event1);
        }
        if (bottomItem != null) {
            bottomItem.handle(time1, event1);
        }
    }

    /**
     * Returns only the non-null side regions, in top, bottom, left, right order. The centre is not
     * included.
     */
    protected final Widget[] getChildItems() {
        ItemList[] array1 = new ItemList[4];
        int i2 = 0;
        if (topItem != null) {
            array1[i2++] = topItem;
        }
        if (bottomItem != null) {
            array1[i2++] = bottomItem;
        }
        if (leftItem != null) {
            array1[i2++] = leftItem;
        }
        if (rightItem != null) {
            array1[i2++] = rightItem;
        }
        if (i2 < 4) {
            ItemList[] array2;
            System.arraycopy(array1, 0, array2 = new ItemList[i2], 0, i2);
            return array2;
        }
        return array1;
    }

    public final void setStyle(PropertyMap attrs) {
        super.setStyle(attrs);
    }

    public final void applyStyle(PropertyMap attrs, boolean recursive) {
        super.applyStyle(attrs, recursive);
    }

    /**
     * Adds shared commands from the centre when focus is outside it. When focus is inside the
     * centre, commands come from detached side regions instead.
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

    private static void collectItemCommands(ItemList item, CommandList commands) {
        Widget shared;
        if ((shared = item.focusedItem) != null) {
            shared.collectCommands(commands);
        }
    }

    public final void sizeChanged(int width1, int height1) {
        super.sizeChanged(width1, height1);
    }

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
