/*
 * Paints a background: a solid colour fill unless color is -1, then an image repeated as a grid
 * (mode 1), a horizontal row (mode 2) or a vertical column (any other mode). The tiles are placed
 * by the align anchor bits and shifted by the x and y Attachment offsets. An image given by path
 * loads on the first draw, and reset makes it load again. The constructors set wrap to false; only
 * readFrom can restore it as true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage extends Shape {

    private Image image;
    private int color;
    private int mode;
    private boolean loaded;
    private String path;
    private int align;
    private int gapX = 0;
    private int gapY = 0;
    private boolean wrap;
    private Attachment xOffset;
    private Attachment yOffset;

    public TiledImage(int color, String path, int mode, int align, int gapX, int gapY,
            boolean reserved, Attachment xOffset, Attachment yOffset) {
        this.color = color;
        this.mode = mode;
        this.path = path;
        this.align = align;
        this.gapX = gapX;
        this.gapY = gapY;
        this.wrap = false;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public TiledImage(int color, Image image, int mode, int align, int gapX, int gapY,
            boolean reserved, Attachment xOffset, Attachment yOffset) {
        this.color = color;
        this.mode = mode;
        this.image = image;
        this.align = align;
        this.gapX = gapX;
        this.gapY = gapY;
        this.wrap = false;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        path = null;
        this.loaded = true;
    }

    public final void draw(int x, int y, int width, int height, Graphics g) {

        if (!loaded) {
            try {
                // A failed load leaves the image null. loaded is still set, so the load is not
                // retried until reset.
                image = AppContext.loadImage(path, false);
            } catch (IOException ioe) {
            }
            loaded = true;
        }

        if (color != -1) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }

        // The offsets are resolved against the area's width and height.
        x += xOffset.resolve(width);
        y += yOffset.resolve(height);

        if (image != null) {
            int cellWidth = image.getWidth() + gapX;
            int cellHeight = image.getHeight() + gapY;
            // Counts whole tiles beyond the first. For width 100, an image 20 wide and gapX 5:
            // cellWidth 25, 105/25 - 1 = 3, so 4 tiles spanning -5 + 25 + 75 = 95.
            int columns = ((width + gapX) / cellWidth) - 1;

            if (columns < 0) {
                columns = 0;
            }

            int totalWidth = (-gapX) + cellWidth + (columns * cellWidth);

            // With wrap, one more tile covers the remainder: in the example 95 < 100, so 5 tiles
            // spanning 120.
            if (totalWidth < width && wrap) {
                columns++;
                totalWidth += cellWidth;
            }

            int rows = ((height + gapY) / cellHeight) - 1;

            if (rows < 0) {
                rows = 0;
            }

            int totalHeight = (-gapY) + cellHeight + (rows * cellHeight);

            if (totalHeight < height && wrap) {
                rows++;
                totalHeight += cellHeight;
            }


            if (mode == 1) { // tiles in both directions
                if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
                    // Centres the grid in the leftover space, which is negative when the tiles
                    // overrun the area.
                    y += (height - totalHeight) / 2;
                } else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y += height - totalHeight;
                }

                if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    x += (width - totalWidth) / 2;
                } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                    x += width - totalWidth;
                }

                final int startX = x;

                for (int row = 0; row <= rows; ++row) {
                    for (int col = 0; col <= columns; ++col) {
                        // x and y are already adjusted for alignment, so the grid is drawn with a
                        // fixed top-left anchor.
                        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                        x += cellWidth;
                    }
                    x = startX;
                    y += cellHeight;
                }
            } else if (mode == 2) { // one horizontal strip
                if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    // The row is drawn using align as the anchor, so with HCENTER x targets the
                    // first tile's centre: half the free space plus half an image width. In the
                    // example that is (100-95)/2 + 20/2 = 12.
                    x += ((width - totalWidth) / 2) + ((cellWidth - gapX) / 2);
                } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                    x += (width - totalWidth) + (cellWidth - gapX);
                }

                if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
                    // Only the anchor point moves vertically; the align bits passed to drawImage
                    // place the image around it.
                    y += height / 2;
                } else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y += height;
                }

                for (int col = 0; col <= columns; ++col) {
                    g.drawImage(image, x, y, align);
                    x += cellWidth;
                }
            } else { // one vertical strip
                if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    x += (width / 2);
                } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                    x += width;
                }

                if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
                    // Mirrors the horizontal case: with VCENTER, y targets the first tile's
                    // vertical centre.
                    y += ((height - totalHeight) / 2) + ((cellHeight - gapY) / 2);
                } else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
                    y += (height - totalHeight) + (cellHeight - gapY);
                }

                for (int row = 0; row <= rows; ++row) {
                    g.drawImage(image, x, y, align);
                    y += cellHeight;
                }
            }
        }
    }

    public final void reset() {
        loaded = false;
        image = null;
    }

    public TiledImage() {
    }

    /**
     * Field order must match writeTo exactly, from align through yOffset.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);

        align = dis.readInt();
        color = dis.readInt();
        image = (Image) DisplayManager.deserialize(dis);
        path = (String) DisplayManager.deserialize(dis);
        // loaded is restored, so an image given by path that had not loaded yet loads on the next
        // draw.
        loaded = dis.readBoolean();
        wrap = dis.readBoolean();
        gapX = dis.readInt();
        gapY = dis.readInt();
        mode = dis.readInt();
        xOffset = (Attachment) DisplayManager.deserialize(dis);
        yOffset = (Attachment) DisplayManager.deserialize(dis);
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);

        dos.writeInt(align);
        dos.writeInt(color);
        DisplayManager.serialize(image, dos);
        DisplayManager.serialize(path, dos);
        dos.writeBoolean(loaded);
        dos.writeBoolean(wrap);
        dos.writeInt(gapX);
        dos.writeInt(gapY);
        dos.writeInt(mode);
        DisplayManager.serialize(xOffset, dos);
        DisplayManager.serialize(yOffset, dos);
    }
}
