package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A menu type that resembles a context menu. */
public final class MenuScreen2 extends ImageItem {

	/** The wrapped command */
	protected final AppCommand command;

	/** Whether this menu is currently opened up */
	private boolean active;

	/** Inner padding when active */
	private int margin = 5;

	/** Spacing between items when active */
	private int spacing = 5;

	public MenuScreen2(AppCommand command, Widget parent, PropertyMap style) {
		// When no style is given, the style of the wrapped command is used instead.
		super(null, command.getLabel(), null, (style == null ? command.style : style));
		// A nonzero weight lets select keys press and release this item; the shortcut branches are
		// skipped at weight zero.
		weight = 3;
		this.command = command;
		this.parent = parent;
	}

	protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		super.layoutContent(firstLineWidth, lineWidth, availableHeight);
	}

	public final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		super.paintContent(x, y, leftBorder, rightBorder, g);
	}

	protected final boolean handleKeyPress(int key, int gameAction) {
		ContainerScreen screen = getScreen();
		// Screen-wide shortcut
		boolean isShortcutKey = screen.isSelectAction(key, gameAction);
		// While the menu is open, this item consumes every key press, either for itself or for the
		// list.
		if (active) {
			// Reset pressed state
			if (gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4)
				startPress();
			// Trigger the submenu's commands
			else {
				((ItemList) null).allowCycling = true;
				boolean hit = ((ItemList) null).handleKeyPress(key, gameAction);
				if (!hit) {
					// Trigger the submenu's number shortcuts (keys 1 to 9)
					if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
						// The key is turned into a zero-based list index, so KEY_NUM1 selects the
						// first entry and KEY_NUM9 the ninth.
						key -= Canvas.KEY_NUM1;
						if (key <= ((ItemList) null).getChildCount()) {
							MenuScreen2 item = (MenuScreen2) ((ItemList) null).getChild(key);
							return item.startPress();
						}
					}

					// Reset the parent pressed state
					startPress();
				}
			}
			// The press is always reported as handled while open, so keys never reach the parent.
			return true;
		} else {
			// Set the pressed state
			if (isShortcutKey && weight != 0)
				return startPress();
			return super.handleKeyPress(key, gameAction);
		}
	}

	protected final boolean handleKeyRelease(int key, int gameAction) {
		// Return if we are inactive
		if (!pressed && !active)
			return super.handleKeyRelease(key, gameAction);
		else {
			// Let the list handle the current event
			if (active) {
				// The same key test as in handleKeyPress decides whether the list sees the release or
				// the menu just closes.
				if (gameAction != Canvas.LEFT || key == Canvas.KEY_NUM4) {
					boolean hit = ((ItemList) null).handleKeyRelease(key, gameAction);

					// Trigger the submenu's commands
					if (hit)
						return true;
					else {
						// Trigger the submenu's number shortcuts (keys 1 to 9)
						if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
							key -= Canvas.KEY_NUM1;
							if (key <= ((ItemList) null).getChildCount()) {
								MenuScreen2 item = (MenuScreen2) ((ItemList) null).getChild(key);
								if (item.weight != 0) {
									// Release the chosen entry first, then send it FIRE so
									// that entry can carry out its own release action.
									item.endPress();
									item.handleKeyRelease(0, Canvas.FIRE);
									return true;
								}
							}
							return false;
						} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
							return false;
					}
				}

				// Trigger the parent's release action
				setActive(false);
				// Closing and releasing come last, so any key the list did not take ends the open
				// menu.
				endPress();
				return true;
			} else {
				// Trigger the parent's release action
				boolean isShortcutKey = getScreen().isSelectAction(key, gameAction);
				if (isShortcutKey && weight != 0) {
					endPress();
					ContainerScreen screen = getScreen();
					// The select key on the closed item dispatches its own command to the screen
					// only after the press state is cleared.
					screen.dispatchCommand(command);
					return true;
				}

				// Set the releasing state
				return super.handleKeyRelease(key, gameAction);
			}
		}
	}

	protected final boolean tryPointerDown(int x, int y) {
		boolean hit = false;
		if (active) {
			// Hand the event to the list in its own coordinates
			ItemList list = ((ItemList) null);
			list.tryPointerDown(x - list.x, y - list.y);
			hit = true;
		}
		// When the open list took the event, the inherited handler is not called.
		if (!hit && !super.tryPointerDown(x, y))
			return false;
		return true;
	}

	protected final boolean tryPointerUp(int x, int y) {
		boolean hit = false;
		if (active) {
			// Hand the event to the list in its own coordinates
			ItemList list = ((ItemList) null);
			x -= list.x;
			y -= list.y;
			hit = list.tryPointerUp(x, y);

			// A release counts as a hit only if the list handled it and the point lies inside the
			// list.
			hit = hit && list.containsLocal(x, y);

			// Close the menu when released outside of the list
			if (!hit) {
				setActive(false);
				// The closing release is still reported as handled, so it does not fall through to
				// the inherited handler.
				hit = true;
			}
		}
		if (!hit && !super.tryPointerUp(x, y))
			return false;
		return true;
	}

	protected final boolean tryPointerMove(int x, int y) {
		boolean hit = false;
		// Hand the event to the list in its own coordinates
		if (active)
			hit = ((ItemList) null).tryPointerMove(x - ((ItemList) null).x, y - ((ItemList) null).y);
		if (!hit && !super.tryPointerMove(x, y))
			return false;
		return true;
	}

	/**
	 * Triggers the menu status to activate.
	 * 
	 * @param active activate the menu and trigger event propagation.
	 */
	private void setActive(boolean active) {
		this.active = active;

		// Opening the list shows it, selects its first entry and scrolls back to the top.
		if (active) {
			ItemList list = (ItemList) null;

			// Activate the menu 
			list.onShow();
			list.resolveStyle(getEffectiveStyle(), 0);
			list.setScrollOffset(0, false);
		}
	}

	public final void setStyle(PropertyMap style) {
		super.setStyle(style);
	}

	public final void applyStyle(PropertyMap style, boolean initial) {
		super.applyStyle(style, initial);
	}

	public final void handle(long time, Clip clip) {
		super.handle(time, clip);
		// The list is only animated while the menu is open and this item is attached.
		if (active && attached) {
			ItemList list = (ItemList) null;
			list.handle(time, clip);
		}
	}

	protected final void onHide() {
		super.onHide();
	}

	public final boolean containsLocal(int lx, int ly) {
		// Check the dropdown at first
		if (active) {
			ItemList list = (ItemList) null;
			// Points inside the open list count as inside this item, even if they lie outside its
			// own bounds.
			if (list.containsLocal(lx - list.x, ly - list.y))
				return true;
		}

		// Check the sub-elements
		return super.containsLocal(lx, ly);
	}

	/**
	 * Update the current menu appearance from an incoming theme.
	 * 
	 * @param style incoming theme props.
	 */
	protected final void setAppearanceFrom(PropertyMap style) {
		// Close the menu if it is open
		if (active)
			setActive(false);
		super.setAppearanceFrom(style);
	}
}
