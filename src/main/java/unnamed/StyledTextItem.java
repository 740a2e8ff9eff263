/*
 * Item painter that renders with a FontFamily named by style key 38 when one is set. Otherwise it
 * defers each measuring, wrapping and drawing call to the base painter. Wrapping builds a
 * TextLayout, lays it out and caches both the layout and the resulting lines. drawLines reuses the
 * cached layout only when it is handed that same lines array; otherwise it rebuilds the layout
 * from the joined lines. Only the lines are serialized, since the font and layout are transient.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StyledTextItem extends ItemPainter {
    /**
     * Null until setStyle finds a family; each fallback to the base painter checks it.
     */
    private transient FontFamily font;
    /**
     * Layout from the last wrap or rebuild in drawLines; paired with lines.
     */
    private transient TextLayout textLayout;
    /**
     * The array textLayout was built for, compared by identity in drawLines.
     */
    private String[] lines;

    public StyledTextItem() {
        interactive = true;
    }

    public final int getTextHeight() {
        if (font == null) {
            return super.getTextHeight();
        }
        return font.textHeight();
    }

    public final int getTextWidth(String text) {
        if (font == null) {
            return super.getTextWidth(text);
        }
        return font.textWidth(text);
    }

    /**
     * Falls back to the base wrapper when there is no font or the font gives no layout. Otherwise
     * gapY and anchor come from the style, defaulting to 1 and LEFT. The layout splits the text
     * into the returned lines, which are cached for drawLines.
     */
    public final String[] wrapText(String text, int wrapWidth, Font f, int cw, int ch) {
        if (font == null) {
            return super.wrapText(text, wrapWidth, f, cw, ch);
        }

        textLayout = font.layout(text, wrapWidth);
        if (textLayout == null) {
            return super.wrapText(text, wrapWidth, f, cw, ch);
        }

        int gapY = 1, anchor = Graphics.LEFT;
        if (style != null) {
            gapY = style.getDefaultGapY(ch);
            anchor = style.getAnchor();
        }

        textLayout.layout(cw, ch, gapY, anchor);
        String[] ret = textLayout.splitLines(text);
        this.lines = ret;
        return ret;
    }

    /**
     * Same flow as wrapText, but the layout is fitted with separate first and later line widths, a
     * line limit and an ellipsis. The fallback calls the base wrapText without maxLines, ellipsis
     * or skipLines.
     */
    public final String[] wrapTextWith(String text, int color, Font f, int firstLineWidth, int lineWidth,
                                       int maxLines, String ellipsis, int skipLines) {
        if (font == null) {
            return super.wrapText(text, color, f, firstLineWidth, lineWidth);
        }

        textLayout = font.layout(text, color);
        if (textLayout == null) {
            return super.wrapText(text, color, f, firstLineWidth, lineWidth);
        }

        int gapY = 1, anchor = Graphics.LEFT;
        if (style != null) {
            gapY = style.getDefaultGapY(lineWidth);
            anchor = style.getAnchor();
        }

        textLayout.layoutLines(firstLineWidth, lineWidth, gapY, anchor, maxLines, ellipsis, font);
        String[] ret = textLayout.splitLines(text);
        this.lines = ret;
        return ret;
    }

    /**
     * Needs a non-null style, since key 38 is read directly; a style without that key keeps the
     * previous font.
     */
    public final void setStyle(PropertyMap style) {
        super.setStyle(style);

        String family = style.getString(38);
        if (family != null) {
            font = FontFamily.of(family);
        }
    }

    public final void drawLines(String[] newLines, int color, int x, int y, int minX, int maxX,
                                int lineHeight, int layoutWidth, int anchor, Graphics g) {
        // A new array, or no cached layout, rebuilds the layout from the lines joined with
        // newlines; e.g. {"ab","c"} becomes "ab", newline, "c".
        if ((newLines != lines || textLayout == null) && font != null) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < newLines.length; i++) {
                text.append(newLines[i]);
                if (i != newLines.length - 1) {
                    text.append('\n');
                }
            }
            textLayout = font.layout(text.toString(), color);
            lines = newLines;
        }

        // No layout is left here only when there is no font, or the font returned none.
        if (textLayout == null) {
            super.drawLines(newLines, color, x, y, minX, maxX, lineHeight, layoutWidth, anchor, g);
            return;
        }

        // Anchor bits 3 centre between minX and maxX, bit 2 alone uses maxX; bit 0x20 shifts up by the
        // font height, or half of it with 0x30.
        if ((anchor & 3) == 3) {
            // e.g. minX 10 and maxX 110 give x 60.
            x = minX + (maxX - minX) / 2;
        } else if ((anchor & 2) == 2) {
            x = maxX;
        }

        if ((anchor & 0x20) == 0x20) {
            int h = font.textHeight();
            if ((anchor & 0x30) == 0x30) {
                y -= h / 2;
            } else {
                y -= h;
            }
        }


        textLayout.paint(x, y, g);
    }

    /**
     * Draws with the Graphics font, even when a FontFamily is set.
     */
    public final void drawText(String text, int x, int y, int anchor, Graphics g) {
        g.drawString(text, x, y, anchor);
    }

    public final void drawChar(char ch, int x, int y, int anchor, Graphics g) {
        if (font == null) {
            super.drawChar(ch, x, y, anchor, g);
            return;
        }

        font.drawChar(ch, x, y, anchor, g);
    }

    /**
     * Returns the widest line as measured by getTextWidth, so with the family font when one is
     * set; it returns 0 for no lines.
     */
    public final int maxWidth(Widget item, String[] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = getTextWidth(lines[i]);
            if (lineWidth > max) {
                max = lineWidth;
            }
        }
        return max;
    }

    /**
     * Drops the cached layout and lines so the next wrap or draw rebuilds them.
     */
    public final void reset() {
        super.reset();
        this.textLayout = null;
        this.lines = null;
    }

    /**
     * Reads a presence flag, then a count and each line through the display manager, mirroring
     * writeTo. When the flag is false, lines keeps its current value.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);

        boolean hasLines = in.readBoolean();
        if (hasLines) {
            int count = in.readInt();

            lines = new String[count];
            for (int i = 0; i < count; i++) {
                lines[i] = (String) DisplayManager.deserialize(in);
            }
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);

        if (lines == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);

            int count = lines.length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                DisplayManager.serialize(lines[i], out);
            }
        }
    }
}
