/*
 * Places a list's children side by side in one row and keeps them aligned and visible.
 * layoutChildren sets each child's position, scrolls toward the focused child, aligns shorter
 * children within the tallest one and records whether the row is wider than the space; focusItem
 * and paintChildren scroll and clip only in that case. Three flags follow the base state in
 * readFrom and writeTo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Arranges widgets in one horizontal line.
 */
public final class HorizontalLayout extends LayoutBase
{
    private boolean overflow;
    /**
     * True when the laid-out row is wider than the available width; it enables the scroll in
     * focusItem and the clip in paintChildren.
     */
    private boolean clipping;
    private boolean pinnedRight;


    public HorizontalLayout()
    {
        this.expand = false;
        this.autoLayout = true;
        this.wrapped = false;
    }


    /**
     * Each child is measured against the full available width, x first holding its height.
     * Children sit from 0 with gapX between them and none after the last: with width 100, gap 4
     * and children 30 and 40 wide, they sit at 0 and 34 and usedWidth ends at 74. A right-aligned
     * last child that fits moves to the right edge instead, here 60.
     */
    protected final void layoutChildren(Widget widget, int 
            firstLineWidth, int availWidth, int availHeight)
    {
        ItemList itemList = (ItemList) widget;
        int focusedIndex = itemList.focusIndex;
        int x = 0;
        int maxHeight = 0;
        int usedWidth = 0;
        Widget[] children = itemList.getChildren();

        for (int i = 0; i < children.length; i++)
        {
            Widget child;
            x = (child = children[i]).measureHeight(availWidth, 
                    availWidth, availHeight);

            int childWidth = child.width;

            if (x > maxHeight)
            {
                maxHeight = x;
            }

            boolean lastItem = i == children.length - 1;

            if (lastItem && child.isRightAligned() && 
                    usedWidth + childWidth < availWidth)
            {
                usedWidth = availWidth - childWidth;
            }

            x = usedWidth;

            child.x = usedWidth;
            child.y = 0;

            usedWidth += childWidth + 
                    (lastItem ? 0 : this.gapX);

            // The focused child is scrolled into view: a left edge before the view scrolls by -x,
            // and a right end past the width, trailing gap included, scrolls by availWidth -
            // usedWidth.
            if (i == focusedIndex)
            {
                if (x + this.scrollX < 0)
                {
                    this.scroll(-x, true);
                }
                else if (usedWidth + this.targetScrollX > 
                        availWidth)
                {
                    this.scroll(availWidth - usedWidth, true);
                }

                this.focusedChild = child;
            }

            if (child.weight != 0)
            {
                this.weightMode = 3;
            }
        }

        for (int i = 0; i < children.length; i++)
        {
            Widget child = children[i];

            if (child.isMiddleAligned())
            {
                // The shift binds after the subtraction, so a 20-pixel child in a 30-pixel row
                // moves down 5, while a bottom-aligned one moves down 10.
                child.y += maxHeight - child.height >> 1;
            }
            else if (child.isBottomAligned())
            {
                child.y += maxHeight - child.height;
            }
        }

        this.contentHeight = maxHeight;

        if (usedWidth > availWidth)
        {
            this.clipping = true;
        }
        else
        {
            this.clipping = false;
        }

        this.contentWidth = usedWidth;

        // pinnedRight is set only when both flag bits 0x2 and 0x800 are set.
        if ((itemList.getFlags() & 2) == 2 && 
                (itemList.getFlags() & 0x800) == 2048)
        {
            this.pinnedRight = true;
        }
        else
        {
            this.pinnedRight = false;
        }
    }


    /**
     * Returns null for a null item; otherwise, when the row is clipped, scrolls so the item lies
     * within the content width before the base class focuses it.
     */
    public final PropertyMap focusItem(int index, Widget item, 
            int dir, PropertyMap style)
    {
        if (item != null)
        {
            if (this.clipping && item != null)
            {
                if (this.targetScrollX + item.x < 0)
                {
                    this.scroll(-item.x, true);
                }
                else if (this.targetScrollX + item.x + 
                        item.width > this.contentWidth)
                {
                    this.scroll(this.contentWidth - item.x - item.width, 
                            true);
                }
            }

            return super.focusItem(index, item, dir, style);
        }

        return null;
    }


    protected final void applyAttributes(PropertyMap attributes)
    {
        super.applyAttributes(attributes);
    }


    protected final void paintChildren(ItemList itemList, Widget[] children, 
            int visibleX, int visibleY, int visibleWidth, 
            int visibleHeight, int clipX, int clipY, int clipWidth, 
            int clipHeight, Graphics graphics)
    {
        if (this.pinnedRight)
        {
            // With pinnedRight, drawing starts so that the content's right edge lines up with the
            // visible width.
            visibleX = visibleWidth - this.contentWidth;
        }

        // The clip runs from the drawing start to the visible width and one pixel past the content
        // height, and the caller's clip rectangle is restored afterwards.
        if (this.clipping)
        {
            graphics.clipRect(visibleX, visibleY, 
                    visibleWidth - visibleX + 1, 
                    this.contentHeight + 1);
        }

        // Children are drawn shifted by the current horizontal scroll.
        super.paintChildren(itemList, children, visibleX + this.scrollX, 
                visibleY, visibleWidth, visibleHeight, clipX, 
                clipY, clipWidth, clipHeight, graphics);

        if (this.clipping)
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }


    /**
     * Reads the three flags after the base state, in the order writeTo writes them.
     */
    public final void readFrom(DataInputStream dataInput)
            throws IOException
    {
        super.readFrom(dataInput);

        this.overflow = dataInput.readBoolean();
        this.clipping = dataInput.readBoolean();
        this.pinnedRight = dataInput.readBoolean();
    }


    public final void writeTo(DataOutputStream dataOutput)
            throws IOException
    {
        super.writeTo(dataOutput);

        dataOutput.writeBoolean(this.overflow);
        dataOutput.writeBoolean(this.clipping);
        dataOutput.writeBoolean(this.pinnedRight);
    }
}
