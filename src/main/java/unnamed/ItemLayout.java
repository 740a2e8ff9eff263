/*
 * Base layout state for a widget's content. attach binds a parent and line width, then hands
 * sizing to the subclass's layout. Style application sets the gaps and alignment, and subclasses
 * paint through paintContent. The event hooks do nothing and report nothing handled, so subclasses
 * override only what they need. readFrom and writeTo move every field except the transient parent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for item layouts; holds the line width, content size, gaps and flags and persists them in a
 * fixed field order.
 */
public abstract class ItemLayout implements Persistable {
	/**
	 * Width given to attach, kept for subclasses during and after layout.
	 */
	protected int lineWidth;
	protected int gapY;

	protected int contentWidth;
	protected int contentHeight;

	protected int gapX;

	/**
	 * Derived from flags in applyAttributes, yet persisted as separate booleans.
	 */
	protected boolean centered;
	protected boolean rightAligned;

	/**
	 * Transient and absent from writeTo, so readFrom leaves it as it was.
	 */
	protected transient Widget parent;
	protected int flags;
	private int availableHeight;
	private boolean focused;

	// +--------------------------------------------------------------------+
	// | Init                                                               |
	// +--------------------------------------------------------------------+
	protected final void attach(Widget parent, int firstLineWidth, int w, int h) {
		this.parent = parent;
		this.lineWidth = w;
		this.availableHeight = h;

		// parent and lineWidth are set before layout so subclasses can read them.
		layout(parent, firstLineWidth, w, h);
	}

	protected abstract void layout(Widget caller, int firstLineWidth, int w, int h);

	protected abstract void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g);

	// +--------------------------------------------------------------------+
	// | Style                                                              |
	// +--------------------------------------------------------------------+
	public final void applyFocused(PropertyMap style) {
		// Set before the style is applied; a null style changes only the focus state.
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
		// Gaps come from the parent's defaults, so a layout without a parent keeps its earlier or
		// restored gaps.
		if (parent != null) {
			gapX = parent.defaultGapX;
			this.gapY = parent.defaultGapY;
		}

		flags = style.flags;
		// Flag bits 0-1: both set means centred; only bit 1 means right aligned.
		if (((flags & 3) == 3)) {
			centered = true;
			rightAligned = false;
		} else {
			centered = false;

			// For example, flags 6 has low bits 2 and so is right aligned, while flags 1 is
			// neither centred nor right aligned.
			if (((flags & 2) == 2)) {
				rightAligned = true;
			} else {
				rightAligned = false;
			}
		}

		updateFromParent(true);
	}

	protected final void updateFromParent(boolean force) {
		// Copies the parent's gaps only when force is false and a parent exists; applyAttributes
		// passes true, so nothing is copied on that path.
		if (!force && (parent != null)) {
			gapX = parent.defaultGapX;
			this.gapY = parent.defaultGapY;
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

	public boolean handleKeyPress(int keyCode, int gameAction) {
		return false;
	}

	public boolean handleKeyRelease(int keyCode, int gameAction) {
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
		// The default accepts any candidate widget.
		return true;
	}

	public void draw(Shape shape, int x, int y, int width, int height, Graphics g) {
		shape.draw(x, y, width, height, g);
	}

	public void paint(Drawable drawable, int x, int y, int width, int height, Graphics g) {
		drawable.paint(x, y, width, height, g);
	}

	// +--------------------------------------------------------------------+
	// | Memory Management                                                  |
	// +--------------------------------------------------------------------+

	public void show() {
	}

	public void hide() {
		// Clears the parent's laidOut flag while the parent link still exists.
		if (parent != null) {
			parent.laidOut = false;
		}
	}

	public void detach() {
		// hide runs before parent is cleared because it reaches through the parent.
		hide();
		parent = null;
	}

	/**
	 * Reads in exactly the order writeTo writes; adding or reordering a field must change both
	 * methods, or stored data will be misread.
	 */
	public void readFrom(DataInputStream input) throws IOException {
		availableHeight = input.readInt();
		lineWidth = input.readInt();
		contentHeight = input.readInt();
		contentWidth = input.readInt();

		focused = input.readBoolean();
		centered = input.readBoolean();
		rightAligned = input.readBoolean();

		flags = input.readInt();

		gapX = input.readInt();
		gapY = input.readInt();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(availableHeight);
		out.writeInt(lineWidth);
		out.writeInt(contentHeight);
		out.writeInt(contentWidth);

		out.writeBoolean(focused);
		out.writeBoolean(centered);
		out.writeBoolean(rightAligned);

		out.writeInt(flags);

		out.writeInt(gapX);
		out.writeInt(gapY);
	}
}
