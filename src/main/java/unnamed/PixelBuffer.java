/*
 * Fills a rectangle with one ARGB colour by drawing an int array with alpha. Native mode, chosen
 * when GraphicsUtil.supportsAlpha() holds, keeps a full width-by-height array for
 * GraphicsUtil.drawClipped. Otherwise a single row is drawn with Graphics.drawRGB, and any
 * exception there switches to native mode for good. The array is rebuilt only when the size
 * changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PixelBuffer extends Shape {

    private int fillColor;

    /**
     * Built lazily in draw; pixels and cachedWidth are transient, while writeTo does write
     * cachedHeight.
     */
    private transient int[] pixels;

    private transient int cachedWidth;

    private int cachedHeight;

    private boolean useNative;

    public PixelBuffer(int color) {
        useNative = GraphicsUtil.supportsAlpha();
        fillColor = color;
    }

    public final void draw(int x, int y, int width, int height, Graphics g) {
        if (useNative && (width != cachedWidth || height != cachedHeight)) {
            cachedWidth = width;
            cachedHeight = height;
            pixels = new int[width * height];
            int i;
            for (i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = fillColor;
            }
        }
        // drawRGB is called with scanlength 0, so a single row is enough there
        if (width != cachedWidth) {
            cachedWidth = width;
            pixels = new int[width];
            int i;
            for (i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = fillColor;
            }
        }
        if (useNative) {
            GraphicsUtil.drawClipped(pixels, x, y, width, height, true, g);
            return;
        }
        // Negative origins are clipped by shrinking the size, and nothing is drawn once the width
        // or height drops to zero. Example: x -20 and width 50 draw 30 columns from x 0.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (width <= 0) {
            return;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (height <= 0) {
            return;
        }
        try {
            g.drawRGB(pixels, 0, 0, x, y, width, height, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The fallback sticks: useNative is set, and a full array at the clipped size is built
            // and drawn natively.
            useNative = true;
            cachedWidth = width;
            cachedHeight = height;
            pixels = new int[width * height];
            int i;
            for (i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = fillColor;
            }
            GraphicsUtil.drawClipped(pixels, x, y, width, height, true, g);
        }
    }

    /**
     * Forces draw to rebuild the array for any nonzero width; cachedHeight is kept, since the
     * width mismatch alone triggers the rebuild.
     */
    public final void reset() {
        pixels = null;
        cachedWidth = 0;
    }

    /**
     * Leaves fillColor zero and useNative false until readFrom restores them.
     */
    public PixelBuffer() {
    }

    /**
     * Reads the fields in the same order writeTo writes them, after the superclass fields.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        fillColor = in.readInt();
        cachedHeight = in.readInt();
        useNative = in.readBoolean();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(fillColor);
        out.writeInt(cachedHeight);
        out.writeBoolean(useNative);
    }
}
