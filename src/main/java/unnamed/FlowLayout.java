/*
 * Lays widgets out in rows that wrap at the given width and records the content size. layoutRows
 * places items left to right and closes a row on overflow or a break flag. It aligns items
 * vertically within their row, then shifts whole rows for centred or right alignment in a second
 * pass over the recorded row ends. paintRows hands painting to the base class with the current
 * clip. Serialization adds one attachment after the base fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FlowLayout extends LayoutBase
{
  /**
   * Only read and written by serialization here.
   */
  private Attachment payload;

  protected final void layoutChildren(Widget widget, int firstLineWidth, int width, int height)
  {
    // The base class runs first; rows are then built from the item list's children.
    super.layoutChildren(widget, firstLineWidth, width, height);

    layoutRows(itemList.getChildren(), width, height);
  }

  public final void layoutRows(Widget[] items, int width, int height)
  {
    int x = 0, y = 0, maxHeight = 0, rowStart = 0, maxWidth = 0;
    Widget item;
    Vector breaks = new Vector();

    for (int i = 0; i < items.length; i++)
    {
      item = items[i];
      int flags = item.getFlags();

      // An item with flag 0x100, or one that would overflow the row, starts a new row. The
      // previous row is closed only if it has any height.
      if ((flags & 0x100) == 256 ||
          x + item.getLayoutWidth() > width)
      {
        // finish the current row
        if (maxHeight != 0)
        {
          alignRow(items, rowStart, i - 1, x, maxHeight, width);
          y += maxHeight + this.gapY;
          maxHeight = 0;
          // breaks holds the index of each row's last item for the alignment pass.
          breaks.addElement(new Integer(i - 1));
        }

        if (x > maxWidth) maxWidth = x;
        x = 0;
        rowStart = i;
      }

      item.x = x;
      item.y = y;
      // e.g. width 240 on a new row (x 0) with an item 300 wide: the item is laid out again at
      // 240.
      if (item.width > width) // item is larger then whole screen
      {
        // re-layout with restricted width
        item.layout(width - x, width - x, height);
      }
      x += item.width;
      if (item.height > maxHeight) maxHeight = item.height;

      // A row also closes once it reaches the full width, after an item with flag 0x200, or at the
      // last item.
      if (x >= width || (flags & 0x200) == 512 ||
          i == items.length - 1)
      {
        // finish the current row
        if (maxHeight != 0)
        {
          alignRow(items, rowStart, i, x, maxHeight, width);
          y += maxHeight + this.gapY;
          maxHeight = 0;
          breaks.addElement(new Integer(i));
        }

        if (x > maxWidth) maxWidth = x;
        x = 0;
        rowStart = i + 1;
      }
    }

    if (x != 0)
    {
      if (maxHeight != 0)
      {
        alignRow(items, rowStart, items.length - 1, x, maxHeight, width);
        y += maxHeight;
        breaks.addElement(new Integer(items.length - 1));
      }
      if (x > maxWidth) maxWidth = x;
    }

    // gapY follows every row closed in the loop; e.g. rows 20 and 30 high with gapY 2 give 54.
    this.contentHeight = y;
    this.contentWidth = maxWidth;

    // The style keys only switch these floors on; the sizes come from the widget itself.
    // RichTextView lays out rows with no parent widget, so there are no floors then.
    if (parent != null && parent.getStyle().getString(58) != null)
      this.contentWidth = Math.max(parent.getMinWidth(), this.contentWidth);
    if (parent != null && parent.getStyle().getString(144) != null)
      this.contentHeight = Math.max(parent.heightRule.resolve(100), this.contentHeight);

    // For each row, w sums its item widths and dx shifts the row; e.g. contentWidth 200 and w 150
    // give dx 25 when centred or 50 when right-aligned. j carries over as the next row's first
    // index.
    for (int i = 0, j = 0; i < breaks.size(); i++)
    {
      int w = 0;
      for (int k = j; k <= ((Integer) breaks.elementAt(i)).intValue(); k++)
      {
        w += items[k].width;
      }

      int dx = 0;
      if (centered) dx = (this.contentWidth - w) / 2;
      else if (rightAligned) dx = (this.contentWidth - w);

      for (; j <= ((Integer) breaks.elementAt(i)).intValue(); j++)
      {
        items[j].x += dx;
        // The row's last item with flag 2 snaps to the right edge.
        if (j == ((Integer) breaks.elementAt(i)).intValue() &&
            (items[j].getFlags() & 2) == 2)
        {
          items[j].x = this.contentWidth - items[j].width;
        }
      }
    }
  }

  /**
   * Items with bits 0x30 both set are centred vertically in the row, and 0x20 alone drops an item
   * to the bottom; otherwise it stays at the top. E.g. row height 30 and item height 10 give +10
   * or +20.
   */
  private void alignRow(Widget[] items, int start, int end, int width, int height, int maxWidth)
  {
    for (int j = start; j <= end; j++)
    {
      Widget item = items[j];
      int itemFlags = item.getFlags();

      if ((itemFlags & 0x30) == 48)
      {
        item.y += (height - item.height) / 2;
      }
      else if ((itemFlags & 0x20) == 32)
      {
        item.y += height - item.height;
      }
    }
  }

  public final void paintRows(Widget[] items, int x, int y, int w, int h, Graphics g)
  {
    // No parent widget is passed, and the graphics clip serves as the visible area.
    super.paintChildren(null, items, x, y, w, h,
                    g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
  }

  public final int getHeight()
  {
    return contentHeight;
  }

  public final int getWidth()
  {
    return contentWidth;
  }

  // serialization methods
  public final void readFrom(DataInputStream in) throws IOException
  {
    // Must read in the same order writeTo writes: base fields first, then the attachment.
    super.readFrom(in);
    payload = (Attachment) DisplayManager.deserialize(in);
  }

  public final void writeTo(DataOutputStream out) throws IOException
  {
    super.writeTo(out);
    DisplayManager.serialize(payload, out);
  }
}
