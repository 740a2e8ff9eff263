package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A border drawn around a box; left, right, top and bottom are its widths on each side.
 */
public abstract class Drawable implements Persistable
{

	public int left;
	public int right;
	public int top;
	public int bottom;

	public Drawable()
	{
	}

	public Drawable(int left, int right, int top, int bottom)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public abstract void paint(int x, int y, int width, int height, Graphics g);

	public void readFields(DataInputStream dis) throws IOException
	{
		left = dis.readInt();
		right = dis.readInt();
		top = dis.readInt();
		bottom = dis.readInt();
	}

	public void writeFields(DataOutputStream dos) throws IOException
	{
		dos.writeInt(left);
		dos.writeInt(right);
		dos.writeInt(top);
		dos.writeInt(bottom);
	}

	public final void readFrom(DataInputStream dis) throws IOException
	{
		readFields(dis);
	}

	public final void writeTo(DataOutputStream dos) throws IOException
	{
		writeFields(dos);
	}
}
