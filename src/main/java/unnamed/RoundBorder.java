/*
 * A Drawable border that draws a rounded frame in a stored colour and arc size, as thick as the
 * left inset. readFields and writeFields keep the arc height, arc width and colour in the same
 * order after the Drawable fields, so serialised data round-trips.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RoundBorder extends Drawable
{

	private int color;
	private int arcWidth;
	private int arcHeight;


	public RoundBorder(int color, int strokeWidth, int arcWidth, int arcHeight)
	{
		// All four insets equal strokeWidth, so left below is the stroke width.
		super(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		this.color = color;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
	}

	public final void paint(int x, int y, int width, int height, Graphics g)
	{
		g.setColor(color);
		// drawRoundRect covers width+1 pixels, so the size is reduced by one to stay inside the
		// box.
		width--;
		height--;
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		// The loop body never runs when left is 1 or less. For example, left 2 adds one inner
		// outline 1 pixel in.
		for (int i = left - 1; i > 0; i--)
		{
			g.drawRoundRect(x + i, y + i, width - i * 2, height - i * 2, arcWidth, arcHeight);
		}
	}

	public RoundBorder()
	{
	}

	public final void readFields(DataInputStream dis)
			throws IOException
	{
		super.readFields(dis);
		// Must read in the order writeFields writes: arc height, arc width, then colour.
		arcHeight = dis.readInt();
		arcWidth = dis.readInt();
		color = dis.readInt();
	}

	public final void writeFields(DataOutputStream dos)
			throws IOException
	{
		super.writeFields(dos);
		dos.writeInt(arcHeight);
		dos.writeInt(arcWidth);
		dos.writeInt(color);
	}
}
