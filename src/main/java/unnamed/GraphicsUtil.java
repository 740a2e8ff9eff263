package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.sc.mobile.app.SocioCell;

public final class GraphicsUtil {

    /**
     * Returns count colors stepping linearly from fromColor to toColor, per ARGB channel in 8-bit
     * fixed point. Example: 0x000000 to 0x0000FF with count 3 steps blue by 127.5, giving 0x7F
     * then 0xFF.
     */
    public final static int[] gradient(int fromColor, int toColor, int count) {
        if (count <= 0) {
            return new int[0];
        }

        int[] colors = new int[count];

        if (colors.length == 0) {
            // Nothing to do.
        } else if (colors.length == 1) {
            colors[0] = fromColor;
        } else { // colors.length >= 2
            // Unsigned shift keeps alpha in 0..255 even when the top bit is set.
            int fromA = (fromColor >>> 24);
            int fromR = (fromColor >>> 16) & 0xff;
            int fromG = (fromColor >>> 8) & 0xff;
            int fromB = fromColor & 0xff;
            int toA = (toColor >>> 24);
            int toR = (toColor >>> 16) & 0xff;
            int toG = (toColor >>> 8) & 0xff;
            int toB = toColor & 0xff;

            int stepA = (toA - fromA);
            int stepR = (toR - fromR);
            int stepG = (toG - fromG);
            int stepB = (toB - fromB);
            // Scale up for greater precision in the loop:
            stepA <<= 8;
            stepR <<= 8;
            stepG <<= 8;
            stepB <<= 8;
            // Rate of change for each component (decimal fixed-point):
            stepA /= (colors.length - 1);
            stepR /= (colors.length - 1);
            stepG /= (colors.length - 1);
            stepB /= (colors.length - 1);
            // Start values are scaled to match the fixed-point step so the sum stays precise.
            fromA <<= 8;
            fromR <<= 8;
            fromG <<= 8;
            fromB <<= 8;
            colors[0] = fromColor;
            for (int i = 1; i < colors.length; ++i) {
                fromA += stepA;
                fromR += stepR;
                fromG += stepG;
                fromB += stepB;
                // Each shift lines the scaled channel up with its byte; the mask drops the
                // fractional bits.
                colors[i] = (fromA << 16) & 0xff000000
                        | (fromR << 8) & 0xff0000
                        | fromG & 0xff00
                        | (fromB >>> 8);
            }
        }
        return colors;
    }

    /**
     * Flips each RGB channel to 255 minus its value and keeps alpha unchanged.
     */
    public static int invert(int color) {
        return (color & 0xff000000)
                | ((255 - ((color & 0x00ff0000) >> 16)) << 16)
                | ((255 - ((color & 0x0000ff00) >> 8)) << 8)
                | (255 - (color & 0x000000ff));
    }

    /**
     * The endpoints are swapped so the line runs downwards, and a horizontal one left to right.
     */
    public static void drawLine(int color, int x0, int y0, int x1, int y1,
            Graphics g) {
        if (y1 < y0) {
            int tmp = y1;

            y1 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = x0;
            x0 = tmp;
        }

        if (x1 < x0 && y0 == y1) {
            int tmp = x1;

            x1 = x0;
            x0 = tmp;
        }

        // Horizontal and vertical lines go through drawRGB so the alpha in color is kept.
        if (x0 == x1 || y0 == y1) {
            int width = (x1 - x0 == 0) ? 1 : x1 - x0;
            int height = (y1 - y0 == 0) ? 1 : y1 - y0;
            int[] rgb = new int[Math.max(width, height)];

            for (int i = 0; i < rgb.length; ++i) {
                rgb[i] = color;
            }
            g.drawRGB(rgb, 0, width, x0, y0, width, height, true);
        } else {
            g.setColor(color);
            g.drawLine(x0, y0, x1, y1);
        }
    }

    /**
     * Draws a line penSize = thickness + 1 pixels wide in the current colour, with round ends so
     * that successive segments join; a zero-length line gives a dot.
     */
    public static void drawThick(Graphics g, int x0, int y0, int x1, int y1, int thickness) {
        int d = thickness + 1;
        int r = d / 2;
        g.fillArc(x0 - r, y0 - r, d, d, 0, 360);
        g.fillArc(x1 - r, y1 - r, d, d, 0, 360);
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Half the width, perpendicular to the line, either side of the dots' centre (a pixel's
        // centre for an odd width), rounded to the nearest pixel edge, so the line is as wide as
        // the dots.
        double len = Math.sqrt(dx * dx + dy * dy) * 2;
        double c = d / 2.0 - r + 0.5;
        int ax = (int) Math.floor(c - dy * d / len), ay = (int) Math.floor(c + dx * d / len);
        int bx = (int) Math.floor(c + dy * d / len), by = (int) Math.floor(c - dx * d / len);
        g.fillTriangle(x0 + ax, y0 + ay, x1 + ax, y1 + ay, x1 + bx, y1 + by);
        g.fillTriangle(x0 + ax, y0 + ay, x1 + bx, y1 + by, x0 + bx, y0 + by);
    }

    /**
     * True when the display blends alpha (more than the two levels of plain transparency).
     */
    public static boolean supportsAlpha() {
        return Display.getDisplay(SocioCell.get()).numAlphaLevels() > 2;
    }

    /**
     * Trims the pixel block to the clip rectangle and moves the array offset to match, so only the
     * visible part is passed to drawRGB.
     */
    public static void drawClipped(int[] rgb, int x, int y, int width,
            int height, boolean processAlpha, Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        int scanlength = width;
        int offset = 0;

        if (x + width < clipX || x > clipX + clipW
                || y + height < clipY || y > clipY + clipH) {
            return;
        }

        if (x < clipX) {
            // Skipped left columns advance the offset by one per column; scanlength stays the full
            // row width.
            offset = clipX - x;
            width -= offset;
            x = clipX;
        }

        if (x + width > clipX + clipW) {
            width = clipX + clipW - x;
        }

        if (width <= 0) {
            return;
        }

        if (y < clipY) {
            // Skipped top rows advance the offset by a whole scanline each.
            offset += (clipY - y) * scanlength;
            height -= clipY - y;
            y = clipY;
        }

        if (y + height > clipY + clipH) {
            height = clipY + clipH - y;
        }

        if (height <= 0) {
            return;
        }

        // alpha is always processed
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, true);
    }
    private final static byte[][] GAUSS_3x3 = {
        {1, 2, 1},
        {2, 4, 2},
        {1, 2, 1}
    };
    private final static byte[][] GAUSS_5x5 = {
        {0, 1, 2, 1, 0},
        {1, 3, 5, 3, 1},
        {2, 5, 9, 5, 2},
        {1, 3, 5, 3, 1},
        {0, 1, 2, 1, 0}
    };
}
