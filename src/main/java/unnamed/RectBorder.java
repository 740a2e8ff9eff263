/*
 * A Drawable border that draws a solid square-cornered frame in a stored colour (black from the
 * sized constructor), as thick as the left inset. The colour is serialised after the Drawable
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RectBorder extends Drawable
{

	private int color;

	/**
	 * strokeWidth fills the first two Drawable arguments and width the last two.
	 */
	public RectBorder(int strokeWidth, int width)
	{
		super(strokeWidth, strokeWidth, width, width);
		color = 0;
	}

	public final void paint(int x, int y, int width, int height, Graphics g)
	{
		// drawRect covers width+1 pixels, so the size is reduced by one to stay inside the box.
		width--;
		height--;
		g.setColor(color);
		g.drawRect(x, y, width, height);
		if (left > 1)
		{
			// Each pass draws i pixels further in on every side. For example, left 3 gives
			// rectangles at insets 0, 2 and 1, making a 3-pixel frame.
			for (int i = left - 1; i > 0; i--)
			{
				g.drawRect(x + i, y + i, width - (i << 1), height - (i << 1));
			}
		}
	}

	public RectBorder()
	{
	}

	public final void readFields(DataInputStream dis)
			throws IOException
	{
		super.readFields(dis);
		color = dis.readInt();
	}

	public final void writeFields(DataOutputStream dos)
			throws IOException
	{
		super.writeFields(dos);
		dos.writeInt(color);
	}
}
