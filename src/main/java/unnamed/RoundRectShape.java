package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/* 
 * A round rectangle shape 
 */
public final class RoundRectShape extends Shape {
    /**
     * Field order here does not matter; the serialized order is arcHeight, arcWidth, color.
     */
    private int color;
    private int arcHeight ;
    private int  arcWidth;

    public RoundRectShape(int color, int arcWidth, int arcHeight) {
        this.color = color;
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public final void draw(int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * No-arg constructor, used when the shape's fields are filled in by readFrom.
     */
    public RoundRectShape() { }

    /**
     * Must read the same sequence writeTo writes: order, arcHeight, arcWidth, color.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        arcHeight = in.readInt();
        arcWidth = in.readInt();
        color = in.readInt();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        out.writeInt(arcHeight);
        out.writeInt(arcWidth);
        out.writeInt(color);
    }
}
