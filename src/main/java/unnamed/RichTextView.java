/*
 * Paints item text that carries simple markup as a flow of word widgets instead of plain wrapped
 * lines. wrapText parses the string into one TextItem per word, lays them out in FlowLayout rows
 * and caches the widgets and layout. drawLines, getTextHeight, getTextWidth and maxWidth then
 * paint and measure from that layout, and each falls back to the superclass while no layout
 * exists. writeTo and readFrom persist the layout but not the word widgets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextView extends ItemPainter
{
   private FlowLayout layout;
   private transient Widget[] runs;
   
   public RichTextView()
   {
      interactive = true;
   }
   
   public final void drawLines(String[] lines, int color, int x, int y, int minX, int maxX, int lineHeight, int layoutWidth, int anchor, Graphics g)
   {
      if (layout == null)
      {
         super.drawLines(lines, color, x, y, minX, maxX, lineHeight, layoutWidth, anchor, g);
         return;
      }
      FlowLayout fl = layout;
      // The layout is drawn upward from y by its full height.
      y -= fl.getHeight();
      //low two bits of the anchor select the horizontal alignment
      if ((anchor & 3) == 3)
      {
         // With maxX minus minX of 100 and a layout 60 wide, value 3 adds 20 to x and value 2 adds
         // 40; other values leave x unchanged.
         x += (maxX - minX - fl.getWidth())/2;
      }
      else
      if ((anchor & 3) == 2)
      {
         x += maxX - minX - fl.getWidth();
      }
      fl.paintRows(runs, x, y, minX, maxX, g);
   }
   
   public final String[] wrapText(String str, int w, Font f, int indent, int width)
   {
      CommandList items = new CommandList();
      // A copy of the default style with key 88 removed, the 0x3c00 flag bits cleared and no
      // background or border serves as the base style for every word.
      PropertyMap style = AppContext.defaultStyle.copy(true);
      style.remove(88);
      style.flags &= ~0x3c00;
      style.background = null;
      style.border = null;
      try
      {
         LineRenderer reader = new LineRenderer(new StringCharReader(str), false);
         reader.preserveWhitespace = true;
         parseNodes(reader, style, items);
      }
      catch (IOException e)
      {
         // If the markup cannot be read, the plain superclass wrapping is used and no layout is
         // cached.
         return super.wrapText(str, w, f, indent, width);
      }
      Widget[] widgets = (Widget[]) items.toArray(new Widget[items.size]);
      for (int i = 0; i < widgets.length; i++)
      {
         Widget widget = widgets[i];
         // Each word is laid out at the full width before the rows are built.
         widget.layout(width, width, -1);
      }
      FlowLayout rows = new FlowLayout();
      rows.layoutRows(widgets, width, -1);
      runs = widgets;
      layout = rows;
      // One empty line is returned; the text itself lives in the cached layout.
      return new String[] {""};
   }
   
   /**
    * Recurses once per start tag and returns at its end tag, so nested tags stack their styles;
    * when peek reports 1 it returns without consuming it, and every enclosing level returns too.
    */
   private void parseNodes(LineRenderer reader, PropertyMap style, CommandList items)
   {
      do
      {
         int event = reader.peek();
         if (event == 1)
            return;
         event = reader.nextEvent();
         if (event == 2) //start tag
         {
            String tag = reader.getTagName().toLowerCase();
            int fontStyle = -1;
            if ("b".equals(tag))
               fontStyle = Font.STYLE_BOLD;
            else
            if ("i".equals(tag))
               fontStyle = Font.STYLE_ITALIC;
            // The style comes from the class attribute, then id, then the inherited style.
            String styleName = reader.attribute("class");
            if (styleName == null) styleName = reader.attribute("id");
            PropertyMap nodeStyle = null;
            if (styleName != null)
               nodeStyle = AppContext.lookup(styleName);
            if (nodeStyle == null)
               nodeStyle = style;
            if (fontStyle != -1)
            {
               // The style is copied before the font bits are ORed into key -14, so the shared
               // style is untouched: an inherited value of 1 (bold) inside an i tag becomes 3.
               nodeStyle = nodeStyle.copy(true);
               Integer fontSize = nodeStyle.getInt(-14);
               nodeStyle.put(-14, fontSize == null ? new Integer(fontStyle) : new Integer(fontSize.intValue()|fontStyle));
            }
            parseNodes(reader, nodeStyle, items);
         }
         else
         if (event == 4) //text
         {
            // Text takes the style of the enclosing tag.
            addWords(reader.getText(), style, items);
         }
         else
         if (event == 3) //end tag
            return;
      } while (true);
   }
   
   private static void addWords(String str, PropertyMap style, CommandList items)
   {
      // Each space-separated piece becomes its own TextItem, all sharing the same style object.
      String[] words = MarkupBinder.split(str, ' ');
      for (int i = 0; i < words.length; i++)
      {
         String word = words[i];
         TextItem item = new TextItem(null, word, style);
         items.add(item);
      }
   }

   public final void drawText(String line, int x, int y, int anchor, Graphics g)
   {
      g.drawString(line, x, y, anchor);
   }

   public final void setStyle(PropertyMap newStyle)
   {
      super.setStyle(newStyle);
   }
   
   public final int getTextHeight()
   {
      if (layout == null)
         return super.getTextHeight();
      return layout.getHeight();
   }
   
   public final int getTextWidth(String text)
   {
      // With no layout yet, the text is laid out at unlimited width, so the result is its
      // unwrapped width.
      if (layout == null)
         wrapText(text, 0, getFont(), Integer.MAX_VALUE, Integer.MAX_VALUE);
      return layout.getWidth();
   }

   
   public final int maxWidth(Widget item, String[] parts)
   {
      if (layout == null)
         return super.maxWidth(item, parts);
      return layout.getWidth();
   }

   public final void reset()
   {
      super.reset();
   }
   
   public final void readFrom(DataInputStream in) throws IOException
   {
      super.readFrom(in);
      // Must mirror writeTo: superclass fields first, then the layout.
      layout = (FlowLayout) DisplayManager.deserialize(in);
   }   
   
   public final void writeTo(DataOutputStream out) throws IOException
   {
      super.writeTo(out);
      DisplayManager.serialize(layout, out);
   }
}
