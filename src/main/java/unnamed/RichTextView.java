package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paints rich markup as a row layout of word widgets when one has been built, and falls back to
 * the plain-text painter otherwise.
 */
public final class RichTextView extends ItemPainter
{
   private FlowLayout layout;
   private transient Widget[] runs;
   
   public RichTextView()
   {
      interactive = true;
   }
   
   public final void drawLines(String[] lines, int count, int x, int y, int minX, int maxX, int width, int height, int anchor, Graphics g)
   {
      // No layout yet means wrapText has not run, so the inherited line drawing is used.
      if (layout == null)
      {
         super.drawLines(lines, count, x, y, minX, maxX, width, height, anchor, g);
         return;
      }
      FlowLayout fl = layout;
      // The row layout is painted from its top, so y is moved up by the whole layout height.
      y -= fl.getHeight();
      //low two bits of the anchor select the horizontal alignment
      if ((anchor & 3) == 3)
      {
         // Centred: half of the spare width, e.g. a 40 wide layout in 0..100 starts 30 further
         // right.
         x += (maxX - minX - fl.getWidth())/2;
      }
      else
      if ((anchor & 3) == 2)
      {
         // Right aligned: all of the spare width goes to the left of the layout.
         x += maxX - minX - fl.getWidth();
      }
      fl.paintRows(runs, x, y, minX, maxX, g);
   }
   
   /**
    * Builds word widgets from the markup and lays them out in rows, keeping the result in runs and
    * layout. The single empty line it returns only keeps callers that expect lines working.
    */
   public final String[] wrapText(String str, int w, Font f, int indent, int width)
   {
      CommandList l = new CommandList();
      PropertyMap style = AppContext.defaultStyle.copy(true);
      // The default style is stripped of these entries before use as the root style of the markup.
      style.remove(88);
      style.flags &= ~0x3c00;
      style.background = null;
      style.border = null;
      try
      {
         LineRenderer p = new LineRenderer(new StringCharReader(str), false);
         p.preserveWhitespace = true;
         parseNodes(p, style, l);
      }
      catch (IOException e)
      {
         // Markup that cannot be parsed is wrapped as plain text, and any earlier layout stays.
         return super.wrapText(str, w, f, indent, width);
      }
      Widget[] wl = (Widget[]) l.toArray(new Widget[l.size]);
      for (int i = 0; i < wl.length; i++)
      {
         Widget wx = wl[i];
         wx.layout(width, width, -1);
      }
      FlowLayout fl = new FlowLayout();
      fl.layoutRows(wl, width, -1);
      // runs and layout are set together after layout succeeds, so drawLines never sees one
      // without the other.
      runs = wl;
      layout = fl;
      return new String[] {""};
   }
   
   /**
    * Recursive descent: each start tag recurses with its own style and returns at its end tag.
    * Token 1 ends the stream and is only peeked, so every level unwinds on it.
    */
   private void parseNodes(LineRenderer r, PropertyMap style, CommandList l)
   {
      do
      {
         int m = r.peek();
         if (m == 1)
            return;
         m = r.nextEvent();
         if (m == 2) //start tag
         {
            String tag = r.getTagName().toLowerCase();
            int fontStyle = -1;
            if ("b".equals(tag))
               fontStyle = Font.STYLE_BOLD;
            else
            if ("i".equals(tag))
               fontStyle = Font.STYLE_ITALIC;
            String id = r.attribute("class");
            if (id == null) id = r.attribute("id");
            PropertyMap s = null;
            if (id != null)
               s = AppContext.lookup(id);
            if (s == null)
               s = style;
            if (fontStyle != -1)
            {
               // The style is copied before adding bold or italic so the shared or looked-up style
               // is not changed.
               s = s.copy(true);
               Integer fontSize = s.getInt(-14);
               // The new font style is ORed into any style already there, so nested b and i
               // combine.
               s.put(-14, fontSize == null ? new Integer(fontStyle) : new Integer(fontSize.intValue()|fontStyle));
            }
            parseNodes(r, s, l);
         }
         else
         if (m == 4) //text
         {
            addWords(r.getText(), style, l);
         }
         else
         if (m == 3) //end tag
            return;
      } while (true);
   }
   
   /**
    * Each space-separated word becomes its own item so the flow layout can break lines between
    * words.
    */
   private static void addWords(String str, PropertyMap style, CommandList l)
   {
      String[] words = MarkupBinder.split(str, ' ');
      for (int i = 0; i < words.length; i++)
      {
         String w = words[i];
         TextItem ti = new TextItem(null, w, style);
         l.add(ti);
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
      // Lays out on one unbounded line first, so the width is that of the unwrapped text.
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
      // Only the layout is stored; runs is transient and stays null after reading until wrapText
      // runs again.
      layout = (FlowLayout) DisplayManager.deserialize(in);
   }   
   
   public final void writeTo(DataOutputStream out) throws IOException
   {
      super.writeTo(out);
      DisplayManager.serialize(layout, out);
   }
}
