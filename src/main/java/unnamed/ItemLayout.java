package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for item layouts; holds position, size and flags and persists them in a fixed field order.
 */
public abstract class ItemLayout implements Persistable {
	protected int width;
	protected int height;

	protected int x;
	protected int y;

	protected int contentHeight;

	protected boolean fixed;
	protected boolean hasLink;

	protected transient Widget parent;
	protected int flags;
	private int originX;
	private boolean focused;

	// +--------------------------------------------------------------------+
	// | Init                                                               |
	// +--------------------------------------------------------------------+
	protected final void attach(Widget parent, int dx, int w, int d) {
		this.parent = parent;
		this.width = w;
		this.originX = d;

		// parent and width are set before layout so subclasses can read them.
		layout(parent, dx, w, d);
	}

	protected abstract void layout(Widget caller, int depth, int w, int d);

	protected abstract void paintContent(int minY, int minX, int maxY, int maxX, Graphics screen);

	// +--------------------------------------------------------------------+
	// | Style                                                              |
	// +--------------------------------------------------------------------+
	public final void applyFocused(PropertyMap style) {
		focused = true;

		if (style != null) {
			applyAttributes(style);
		}
	}

	protected final void applyUnfocused(PropertyMap style) {
		focused = false;

		if (style != null) {
			applyAttributes(style);
		}
	}

	protected void applyAttributes(PropertyMap style) {
		if (parent != null) {
			contentHeight = parent.defaultGapX;
			this.height = parent.defaultGapY;
		}

		flags = style.flags;
		// Flag bits 0-1: both set means fixed without a link; only bit 1 means a link.
		if (((flags & 3) == 3)) {
			fixed = true;
			hasLink = false;
		} else {
			fixed = false;

			if (((flags & 2) == 2)) {
				hasLink = true;
			} else {
				hasLink = false;
			}
		}

		// Passing true makes updateFromParent do nothing; the parent values were already copied
		// above.
		updateFromParent(true);
	}

	protected final void updateFromParent(boolean force) {
		// Only copies the parent's spacing when not forced and a parent exists.
		if (!force && (parent != null)) {
			contentHeight = parent.defaultGapX;
			this.height = parent.defaultGapY;
		}
	}

	// +--------------------------------------------------------------------+
	// | Event Handlers                                                     |
	// +--------------------------------------------------------------------+
	public void handle(long clock, Clip event) {
	}

	public void update() {
		return;
	}

	public boolean handleTouch(int button, int event) {
		return false;
	}

	public boolean handleCommandKey(int action, int mode) {
		return false;
	}

	public boolean tryPointerUp(int x, int y) {
		return false;
	}

	public boolean tryPointerDown(int x, int y) {
		return false;
	}

	public boolean tryPointerMove(int x, int y) {
		return false;
	}

	// +--------------------------------------------------------------------+
	// | Layout                                                             |
	// +--------------------------------------------------------------------+
	protected boolean accepts(Widget candidate) {
		return true;
	}

	public void draw(Shape clip, int x_offset, int y_offset, int minY, int maxY, Graphics screen) {
		clip.draw(x_offset, y_offset, minY, maxY, screen);
	}

	public void paint(Drawable context, int x_offset, int y_offset, int minX, int maxX, Graphics screen) {
		context.paint(x_offset, y_offset, minX, maxX, screen);
	}

	// +--------------------------------------------------------------------+
	// | Memory Management                                                  |
	// +--------------------------------------------------------------------+

	public void show() {
	}

	public void hide() {
		if (parent != null) {
			// Clearing laidOut makes the parent lay out again.
			parent.laidOut = false;
		}
	}

	public void detach() {
		hide();
		parent = null;
	}

	/**
	 * Must read fields in exactly the order writeTo writes them; changing one needs the other
	 * changed too.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		originX = input.readInt();
		width = input.readInt();
		y = input.readInt();
		x = input.readInt();

		focused = input.readBoolean();
		fixed = input.readBoolean();
		hasLink = input.readBoolean();

		flags = input.readInt();

		contentHeight = input.readInt();
		height = input.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(originX);
		out.writeInt(width);
		out.writeInt(y);
		out.writeInt(x);

		out.writeBoolean(focused);
		out.writeBoolean(fixed);
		out.writeBoolean(hasLink);

		out.writeInt(flags);

		out.writeInt(contentHeight);
		out.writeInt(height);
	}
}
