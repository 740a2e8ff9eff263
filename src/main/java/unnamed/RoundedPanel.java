/*
 * Fills a rounded rectangle in one colour, then covers its lower half with a plain rectangle, so
 * only the top corners stay round. The colour and arc sizes are saved and restored after the Shape
 * base fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundedPanel extends Shape {

    private int color;
    private int arcWidth;
    private int arcHeight;

    public RoundedPanel(int color, int arcWidth, int arcHeight) {
        this.color = color;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public final void draw(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        // The lower half is rounded up for odd heights: for height 11 it starts at y + 5 and is 6
        // tall, reaching y + 11.
        g.fillRect(x, y + (height / 2), width, ((height & 1) == 1) ? (height / 2) + 1 : height / 2);
    }

    public RoundedPanel() {
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        // The read order (arcHeight, arcWidth, color) must mirror writeTo.
        arcHeight = dis.readInt();
        arcWidth = dis.readInt();
        color = dis.readInt();
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        super.writeTo(dos);
        dos.writeInt(arcHeight);
        dos.writeInt(arcWidth);
        dos.writeInt(color);
    }
}
