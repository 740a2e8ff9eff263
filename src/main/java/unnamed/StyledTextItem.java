package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text painter that uses a named font family from the style when set, otherwise the base painter.
 */
public final class StyledTextItem extends ItemPainter {
    private transient FontFamily font;
    private transient TextLayout textLayout;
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

    public final String[] wrapTextWith(String text, int wrapWidth, Font f, int cw, int ch,
                                       int gapY, String wrapWith, int anchor) {
        if (font == null) {
            return super.wrapText(text, wrapWidth, f, cw, ch);
        }

        textLayout = font.layout(text, wrapWidth);
        if (textLayout == null) {
            return super.wrapText(text, wrapWidth, f, cw, ch);
        }

        int gapY2 = 1, anchor2 = Graphics.LEFT;
        if (style != null) {
            gapY2 = style.getDefaultGapY(ch);
            anchor2 = style.getAnchor();
        }

        textLayout.layoutLines(cw, ch, gapY2, anchor2, gapY, wrapWith, font);
        String[] ret = textLayout.splitLines(text);
        this.lines = ret;
        return ret;
    }

    public final void setStyle(PropertyMap style) {
        super.setStyle(style);

        // Style key 38 names the font family; without it the base font stays.
        String ff = style.getString(38);
        if (ff != null) {
            font = FontFamily.of(ff);
        }
    }

    public final void drawLines(String[] newLines, int wrapWidth, int x, int y, int sx, int sy,
                                int sw, int sh, int anchor, Graphics g) {
        // The layout is rebuilt when the lines are not the same array that was last laid out,
        // joined with newlines.
        if ((newLines != lines || textLayout == null) && font != null) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < newLines.length; i++) {
                text.append(newLines[i]);
                if (i != newLines.length - 1) {
                    text.append('\n');
                }
            }
            textLayout = font.layout(text.toString(), wrapWidth);
            lines = newLines;
        }

        if (textLayout == null) {
            super.drawLines(newLines, wrapWidth, x, y, sx, sy, sw, sh, anchor, g);
            return;
        }

        // Anchor bits 3 centre between sx and sy, bit 2 alone uses sy; bit 0x20 shifts up by the
        // font height, or half of it with 0x30.
        if ((anchor & 3) == 3) {
            x = sx + (sy - sx) / 2;
        } else if ((anchor & 2) == 2) {
            x = sy;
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

    public final int maxWidth(Widget w, String[] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int t = getTextWidth(lines[i]);
            if (t > max) {
                max = t;
            }
        }
        return max;
    }

    public final void reset() {
        super.reset();
        this.textLayout = null;
        this.lines = null;
    }

    /**
     * Mirrors writeTo: a presence flag, then count and each line.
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

            int lc = lines.length;
            out.writeInt(lc);
            for (int i = 0; i < lc; i++) {
                DisplayManager.serialize(lines[i], out);
            }
        }
    }
}
