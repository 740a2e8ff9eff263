package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of a screen. It lists the screen's commands: the negative one
 * (Back, Cancel, Exit, Stop) on the right soft key and the other one on the left soft key, or
 * "Options" there when there are more; Options opens a list of them above the bar, chosen with
 * Up/Down and Fire or the left soft key. Keys and taps act on release, or on a long press. A chosen
 * command goes to the screen's listener through ContainerScreen.notifyListener.
 */
public final class CommandBar extends Widget {

	/**
	 * The parts of the bar a key or a tap can hit; ROW is a row of the open list, ITEM the middle
	 * widget.
	 */
	private static final int NONE = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int ROW = 3;
	private static final int ITEM = 4;

	/**
	 * True while the options list is open; the screen then sends every key to the bar.
	 */
	boolean listOpen;

	/**
	 * True when the last key press was swallowed by the open list without doing anything.
	 */
	boolean consumed;

	/** The screen's commands, and the style their labels are drawn with. */
	private final CommandList commandList = new CommandList();
	private PropertyMap commandStyle;

	/** Commands shown instead of the screen's while a widget needs its own, e.g. an open popup. */
	private AppCommand[] override;

	private AppCommand leftCommand;
	private AppCommand rightCommand;
	/** The commands of the options list; more than one means the left key shows Options. */
	private CommandList menuCommands = new CommandList();

	private int selected;
	private int firstRow;
	private int pressedKey;
	private int pressedSide;
	private int pointerSide;

	/** A widget shown in the middle of the bar. */
	private Widget item;

	public CommandBar(ContainerScreen screen, PropertyMap style) {
		super(style);
		this.screen = screen;
	}

	public final void addCommand(AppCommand command, PropertyMap style) {
		// A command already listed, by reference, is ignored along with its style.
		if (!commandList.contains(command)) {
			commandList.add(command);
			if (style != null) {
				// One label style serves all commands, and the last non-null one passed wins.
				commandStyle = style;
			}
			changed();
		}
	}

	public final void removeCommand(AppCommand command) {
		if (commandList.remove(command)) {
			changed();
		}
	}

	/**
	 * The screen's commands; the array ends at the first null.
	 */
	public final Object[] getCommands() {
		// The extra slot stays null, so two commands give {c1, c2, null}.
		return commandList.toArray(new Object[commandList.size + 1]);
	}

	public final int getCount() {
		return commandList.size;
	}

	public final boolean contains(AppCommand command) {
		return commandList.contains(command);
	}

	/**
	 * Shows a widget that has no place in the screen's menu in the middle of the bar.
	 */
	public final void addItem(Widget widget) {
		item = widget;
		widget.screen = screen;
		changed();
	}

	/**
	 * Shows the given commands instead of the screen's until restoreCommands.
	 */
	public final void setCommands(AppCommand[] commands) {
		override = commands;
		// Closed because the open list would still show the old commands.
		listOpen = false;
		changed();
	}

	/**
	 * Drops the commands set with setCommands and closes the list.
	 */
	public final void restoreCommands() {
		override = null;
		listOpen = false;
		changed();
	}

	/**
	 * Opens or closes the options list.
	 */
	public final void setListOpen(boolean open) {
		// The list opens only with two or more commands. Asking for the state it is already in
		// leaves the selection as it was.
		if (open == listOpen || open && menuCommands.size < 2) {
			return;
		}
		listOpen = open;
		selected = 0;
		firstRow = 0;
		// A key pressed before the switch must not act on its release.
		pressedKey = 0;
		pointerSide = NONE;
		repaintScreen();
	}

	protected final void onHide() {
		super.onHide();
		listOpen = false;
		pressedKey = 0;
		pointerSide = NONE;
	}

	/**
	 * Sorts the shown commands onto the soft keys: the negative command with the lowest priority
	 * value goes right; the others, by priority, go left or into the options list.
	 */
	private void arrange() {
		// The override array is read as it is, and it replaces the screen's commands entirely.
		Object[] all = override != null ? (Object[]) override : commandList.toArray();
		AppCommand negative = null;
		CommandList others = new CommandList();
		for (int i = 0; i < all.length; i++) {
			AppCommand c = (AppCommand) all[i];
			int type = c.getCommandType();
			if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP) {
				// The lowest priority value wins, and on a tie the first one stays. A displaced
				// negative command goes to the others.
				if (negative == null || c.getPriority() < negative.getPriority()) {
					if (negative != null) {
						insertByPriority(others, negative);
					}
					negative = c;
					continue;
				}
			}
			insertByPriority(others, c);
		}
		rightCommand = negative;
		// For example, with no negative command and {A(1), B(2)}, A goes left and B right, leaving
		// one menu command, so no Options. With three, the left key shows Options and the right
		// key is empty.
		leftCommand = others.size > 0 ? (AppCommand) others.get(0) : null;
		// Two positive commands and no negative one share the two keys.
		if (negative == null && others.size == 2) {
			rightCommand = (AppCommand) others.get(1);
			others.remove(rightCommand);
		}
		menuCommands = others;
		// Closes the list if it has shrunk below two commands.
		if (menuCommands.size < 2) {
			listOpen = false;
		}
	}

	private static void insertByPriority(CommandList list, AppCommand c) {
		int i = 0;
		// Using <= keeps commands of equal priority in the order they came.
		while (i < list.size && ((AppCommand) list.get(i)).getPriority() <= c.getPriority()) {
			i++;
		}
		list.insert(i, c);
	}

	private void changed() {
		arrange();
		// The bar can change height when its commands change, so layout is redone.
		laidOut = false;
		repaintScreen();
	}

	private void repaintScreen() {
		// Only a shown screen is repainted.
		if (screen != null && screen.shown) {
			screen.requestRepaint();
		}
	}

	private Font font() {
		PropertyMap labelStyle = commandStyle != null ? commandStyle : style;
		Font font = labelStyle != null ? labelStyle.getFont() : null;
		return font != null ? font : Font.getDefaultFont();
	}

	protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		if (leftCommand == null && rightCommand == null && item == null) {
			layoutWidth = 0;
			layoutHeight = 0;
			return;
		}
		int h = font().getHeight() + 2;
		if (item != null) {
			// The middle widget may take a third of the bar's width.
			h = Math.max(h, item.measureHeight(lineWidth / 3, lineWidth / 3, availableHeight));
		}
		layoutWidth = lineWidth;
		layoutHeight = h;
	}

	protected final String getStyleName() {
		return "commandbar";
	}

	protected final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		Font font = font();
		g.setFont(font);
		PropertyMap labelStyle = commandStyle != null ? commandStyle : style;
		int color = labelStyle != null ? labelStyle.getColor() : 0xFFFFFF;
		int textY = y + (layoutHeight - font.getHeight()) / 2;
		String left;
		String right;
		if (listOpen) {
			left = "Select";
			right = "Cancel";
		} else {
			// With more than one menu command, Options hides leftCommand's own label.
			left = menuCommands.size > 1 ? "Options" : leftCommand != null ? leftCommand.getLabel() : null;
			right = rightCommand != null ? rightCommand.getLabel() : null;
		}
		if (left != null) {
			paintLabel(left, leftBorder, textY, Graphics.LEFT, pressedSide == LEFT, color, g);
		}
		if (right != null) {
			paintLabel(right, rightBorder, textY, Graphics.RIGHT, pressedSide == RIGHT, color, g);
		}
		if (item != null) {
			item.x = x + (layoutWidth - item.width) / 2;
			item.y = y + (layoutHeight - item.height) / 2;
			item.paint(item.x, item.y, item.x, item.x + item.width, g);
		}
		if (listOpen) {
			paintList(font, g);
		}
	}

	/** A pressed label is drawn underlined. */
	private static void paintLabel(String label, int x, int y, int anchor, boolean pressed, int color, Graphics g) {
		g.setColor(color);
		g.drawString(label, x, y, anchor | Graphics.TOP);
		if (pressed) {
			int w = g.getFont().stringWidth(label);
			int lineX = anchor == Graphics.RIGHT ? x - w : x;
			g.drawLine(lineX, y + g.getFont().getHeight() - 1, lineX + w, y + g.getFont().getHeight() - 1);
		}
	}

	private int rowHeight() {
		return font().getHeight() + 4;
	}

	/** The number of rows the list shows at once: as many as fit above the bar. */
	private int visibleRows() {
		// y is the bar's top, and the list must fit above it. For example, y = 100 with rows of 20
		// allows at most 5 rows. At least one row is shown, even if it sticks out.
		return Math.max(1, Math.min(menuCommands.size, y / rowHeight()));
	}

	private int listWidth() {
		Font font = font();
		int w = 0;
		for (int i = 0; i < menuCommands.size; i++) {
			w = Math.max(w, font.stringWidth(((AppCommand) menuCommands.get(i)).getLabel()));
		}
		// 6 px of padding on each side, capped at the bar's width.
		return Math.min(width, w + 12);
	}

	/** The list stands on the bar at its left edge. */
	private void paintList(Font font, Graphics g) {
		int rows = visibleRows();
		int rowHeight = rowHeight();
		int w = listWidth();
		// The list is drawn above the bar, outside the bar's own area.
		int top = y - rows * rowHeight;
		g.setColor(0xFFFFFF);
		g.fillRect(x, top, w, rows * rowHeight);
		for (int i = 0; i < rows; i++) {
			int index = firstRow + i;
			int rowY = top + i * rowHeight;
			if (index == selected) {
				if (background != null) {
					background.draw(x, rowY, w, rowHeight, g);
				} else {
					g.setColor(0x3366CC);
					g.fillRect(x, rowY, w, rowHeight);
				}
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(((AppCommand) menuCommands.get(index)).getLabel(), x + 6, rowY + 2, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(0x000000);
		g.drawRect(x, top, w - 1, rows * rowHeight - 1);
	}

	/** Moves the list selection by one row, keeping it in view. */
	private void moveSelection(int step) {
		int count = menuCommands.size;
		// Adding count keeps the sum non-negative, so with 3 commands, Up from 0 wraps to 2. Only
		// called while the list is open, so count is at least 2.
		selected = (selected + step + count) % count;
		int rows = visibleRows();
		if (selected < firstRow) {
			firstRow = selected;
		} else if (selected >= firstRow + rows) {
			firstRow = selected - rows + 1;
		}
	}

	private int sideOf(int keyCode, int action) {
		if (MainCanvas.isLeftSoftKey(keyCode, action)) {
			return LEFT;
		}
		if (MainCanvas.isRightSoftKey(keyCode, action)) {
			return RIGHT;
		}
		if (listOpen && action == Canvas.FIRE) {
			return ROW;
		}
		return NONE;
	}

	/**
	 * Performs what the key or tap on a side stands for.
	 */
	private void act(int side) {
		pressedSide = NONE;
		if (listOpen) {
			if (side == RIGHT) {
				setListOpen(false);
			} else {
				// While the list is open, the left soft key and Fire both choose the selected row.
				screen.notifyListener((AppCommand) menuCommands.get(selected));
			}
		} else if (side == LEFT) {
			if (menuCommands.size > 1) {
				setListOpen(true);
			} else if (leftCommand != null) {
				screen.notifyListener(leftCommand);
			}
		} else if (side == RIGHT && rightCommand != null) {
			screen.notifyListener(rightCommand);
		}
		repaintScreen();
	}

	private boolean hasSide(int side) {
		// While the list is open, both soft keys act (Select and Cancel); a list row always
		// counts.
		return side == LEFT && (leftCommand != null || listOpen) || side == RIGHT && (rightCommand != null || listOpen) || side == ROW;
	}

	public final boolean handleKeyPressed(int keyCode, int action) {
		consumed = false;
		if (listOpen && (action == Canvas.UP || action == Canvas.DOWN)) {
			moveSelection(action == Canvas.UP ? -1 : 1);
			return true;
		}
		int side = sideOf(keyCode, action);
		if (side != NONE && hasSide(side)) {
			pressedKey = keyCode;
			pressedSide = side;
			return true;
		}
		// Tells the screen the open list swallowed this key.
		consumed = listOpen;
		return false;
	}

	public final boolean handleKeyReleased(int keyCode, int action) {
		// pressedKey 0 means no key is held. The release of any other key is ignored.
		if (pressedKey == 0 || keyCode != pressedKey) {
			return false;
		}
		pressedKey = 0;
		act(pressedSide);
		return true;
	}

	/**
	 * Up and Down repeat in the list; a soft key held down acts at once, and the screen then
	 * ignores its release.
	 */
	public final boolean handleKeyRepeated(int keyCode, int action) {
		if (listOpen && (action == Canvas.UP || action == Canvas.DOWN)) {
			moveSelection(action == Canvas.UP ? -1 : 1);
			return true;
		}
		if (pressedKey != 0 && keyCode == pressedKey) {
			// Clearing pressedKey makes the later release return false.
			pressedKey = 0;
			act(pressedSide);
			return true;
		}
		return false;
	}

	/** The list row at a point relative to the bar, or -1. */
	private int rowAt(int px, int py) {
		int rows = visibleRows();
		// List rows lie above the bar, at negative y. For example, 3 rows of 20 give top = -60,
		// and py = -45 hits row firstRow.
		int top = -rows * rowHeight();
		if (px < 0 || px >= listWidth() || py < top || py >= 0) {
			return -1;
		}
		return firstRow + (py - top) / rowHeight();
	}

	/** The part of the bar at a point relative to the bar. */
	private int sideAt(int px, int py) {
		if (listOpen) {
			if (rowAt(px, py) != -1) {
				return ROW;
			}
		}
		// A bar of height 0 has nothing shown.
		if (py < 0 || py >= height || height == 0) {
			return NONE;
		}
		// px is relative to the bar and item.x is absolute, so px - item.x + x is relative to the
		// item.
		if (item != null && item.containsLocal(px - item.x + x, py - item.y + y)) {
			return ITEM;
		}
		// The left half of the bar is the left soft key, the right half the right one.
		return px < width / 2 ? LEFT : RIGHT;
	}

	protected final boolean tryPointerDown(int px, int py) {
		int side = sideAt(px, py);
		if (side == ITEM) {
			pointerSide = ITEM;
			return item.tryPointerDown(px - item.x + x, py - item.y + y);
		}
		if (side == ROW) {
			selected = rowAt(px, py);
		}
		if (side != NONE && hasSide(side)) {
			pointerSide = side;
			pressedSide = side;
			return true;
		}
		// A tap outside the open list closes it.
		if (listOpen) {
			setListOpen(false);
			return true;
		}
		return false;
	}

	protected final boolean tryPointerMove(int px, int py) {
		if (pointerSide == ITEM) {
			return item.tryPointerMove(px - item.x + x, py - item.y + y);
		}
		if (pointerSide == ROW && rowAt(px, py) != -1) {
			selected = rowAt(px, py);
		}
		// Once a press has started on a part, moves stay with it.
		return pointerSide != NONE;
	}

	protected final boolean tryPointerUp(int px, int py) {
		int side = pointerSide;
		pointerSide = NONE;
		if (side == ITEM) {
			return item.tryPointerUp(px - item.x + x, py - item.y + y);
		}
		if (side == NONE) {
			return false;
		}
		// The release must land on the part where the press began; elsewhere the press is dropped.
		if (sideAt(px, py) == side) {
			act(side);
		} else {
			pressedSide = NONE;
		}
		return true;
	}

	public final void handle(long now, Clip clip) {
		super.handle(now, clip);
		if (item != null) {
			item.handle(now, clip);
		}
	}
}
