package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a rectangle filled with one colour from a cached int array.
 */
public final class PixelBuffer extends Shape {

    private int fillColor;

    private transient int[] pixels;

    private transient int cachedWidth;

    private int cachedHeight;

    private boolean useNative;

    public PixelBuffer(int color) {
        useNative = GraphicsUtil.supportsAlpha();
        fillColor = color;
    }

    public final void draw(int x1, int y1, int width1, int height1, Graphics g1) {
        // The native path needs a full width*height array, rebuilt only when the size changes.
        if (useNative && (width1 != cachedWidth || height1 != cachedHeight)) {
            cachedWidth = width1;
            cachedHeight = height1;
            pixels = new int[width1 * height1];
            int i1;
            for (i1 = pixels.length - 1; i1 >= 0; i1--) {
                pixels[i1] = fillColor;
            }
        }
        // drawRGB is called with scanlength 0, so a single row is enough there
        if (width1 != cachedWidth) {
            cachedWidth = width1;
            pixels = new int[width1];
            int i2;
            for (i2 = pixels.length - 1; i2 >= 0; i2--) {
                pixels[i2] = fillColor;
            }
        }
        if (useNative) {
            GraphicsUtil.drawClipped(pixels, x1, y1, width1, height1, true, g1);
            return;
        }
        // Clips the left and top edges by hand. A fully off-screen rectangle draws nothing.
        if (x1 < 0) {
            width1 += x1;
            x1 = 0;
        }
        if (width1 <= 0) {
            return;
        }
        if (y1 < 0) {
            height1 += y1;
            y1 = 0;
        }
        if (height1 <= 0) {
            return;
        }
        try {
            g1.drawRGB(pixels, 0, 0, x1, y1, width1, height1, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            useNative = true;
            cachedWidth = width1;
            cachedHeight = height1;
            pixels = new int[width1 * height1];
            int i3;
            for (i3 = pixels.length - 1; i3 >= 0; i3--) {
                pixels[i3] = fillColor;
            }
            GraphicsUtil.drawClipped(pixels, x1, y1, width1, height1, true, g1);
        }
    }

    public final void reset() {
        pixels = null;
        cachedWidth = 0;
    }

    public PixelBuffer() {
    }

    /**
     * The field order must match writeTo(). cachedHeight is persisted, but pixels and cachedWidth
     * are not.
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
