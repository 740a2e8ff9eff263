package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * A drawable shape that can be persisted.
 */
public abstract class Shape implements Persistable {

    /**
     * Persisted as the first int of every shape record.
     */
    public int order = 0;

    /**
     * Fills the given bounds with this shape.
     */
    public abstract void draw(int x, int y, int width, int height, Graphics g);

    public void reset() {

    }

    /**
     * Subclasses must call this first so that order stays at the start of the stream.
     */
    public void readFrom(DataInputStream in) throws IOException {
        order = in.readInt();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(order);
    }
}
