package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Fills a rectangle with one colour. The colour is either given directly or resolved from an
 * IndexRef on the first draw, after which the reference is dropped and the resolved colour is
 * reused.
 */
public final class SolidFill extends Shape {

    /**
     * The fill color (RGB).
     */
    private int color;
    private IndexRef colorSource;
    private boolean ready;

    public SolidFill(int color) {
        this.color = color;
        ready = true;
    }


    public SolidFill(IndexRef colorSource) {
        this.colorSource = colorSource;
        ready = false;
    }

    public final void draw(int x, int y, int width, int height, Graphics g) {
        if (!ready) {
            // The colour is resolved only once; later draws skip this block.
            color = colorSource.resolve();
            ready = true;
            colorSource = null;
        }

        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public SolidFill() {
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        color = dis.readInt();
        // Read in the same order writeTo uses. Because ready is saved, a restored fill resolves
        // its colour again only if it had not been drawn before saving.
        colorSource = (IndexRef) DisplayManager.deserialize(dis);
        ready = dis.readBoolean();
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        dos.writeInt(color);
        DisplayManager.serialize(colorSource, dos);
        dos.writeBoolean(ready);
    }
}
