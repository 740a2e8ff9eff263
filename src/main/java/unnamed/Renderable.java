/*
 * Base for screens painted on the shared MainCanvas.instance. Each screen holds its own command
 * list, title and command handler. show pushes these onto the canvas and hide takes the commands
 * off again. While a screen is shown, addCommand, removeCommand and setTitle update the canvas
 * directly. Input hooks and show/hide callbacks do nothing unless a subclass overrides them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Renderable implements Displayable2 {

	private CommandHandler handler;
	boolean shown;
	public IdentityArrayList commandList;
	private String title;

	protected void handleKeyPressed(int keyCode) {
	}

	protected void handleKeyReleased(int keyCode) {
	}

	protected void handleKeyRepeated(int keyCode) {
	}

	protected void handlePointerPressed(int x, int y) {
	}

	protected void handlePointerReleased(int x, int y) {
	}

	protected void handlePointerDragged(int x, int y) {
	}

	public static void repaintCurrent() {
		MainCanvas instance;
		if ((instance = MainCanvas.instance) != null) {
			instance.repaint();
		}
	}

	protected final void show() {
		if (commandList != null) {
			Object[] elements;
			MainCanvas canvas = MainCanvas.instance;
			// Full-screen mode is turned off only for screens that have commands.
			canvas.setFullScreenMode(false);
			for (int count = (elements = commandList.elements).length, j = 0; j < count; j++) {
				AppCommand command;
				// The backing array can have unused null slots at its end, so the first null ends
				// the walk.
				if ((command = (AppCommand) elements[j]) == null) {
					break;
				}
				canvas.addCommand(command);
			}
			canvas.setCommandHandler(handler);
		}
		if (title != null) {
			MainCanvas.instance.setTitle(title);
		}
		shown = true;
		onShow();
	}

	protected final void hide() {
		if (commandList != null) {
			Object[] elements;
			MainCanvas canvas = MainCanvas.instance;
			Renderable current = canvas.currentScreen;
			for (int count = (elements = commandList.elements).length, j = 0; j < count; j++) {
				AppCommand command;
				if ((command = (AppCommand) elements[j]) == null) {
					break;
				}
				// A command that the canvas's current screen also lists stays on the canvas, so
				// moving between screens that share a command keeps it.
				if (current == null || current.commandList == null || !current.commandList.contains(command)) {
					canvas.removeCommand(command);
				}
			}
		}
		shown = false;
		onHide();
	}

	protected final void suspend() {
		hide();
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	protected abstract void paint(Graphics g);

	public void sizeChanged(int w, int h) {
	}

	public void setHandler(CommandHandler handler) {
		this.handler = handler;
	}

	public void addCommand(AppCommand command) {
		if (commandList == null) {
			commandList = new IdentityArrayList();
		}
		// The same command may be listed more than once, but the canvas gets it only on its first
		// addition.
		boolean isNew = !commandList.contains(command);
		commandList.add(command);
		if (isNew && shown) {
			MainCanvas.instance.addCommand(command);
		}
	}

	public void removeCommand(AppCommand command) {
		if (commandList == null) {
			return;
		}
		IdentityArrayList list = commandList;
		AppCommand target = command;
		if (target == null) {
			throw new IllegalArgumentException("IdentityArrayList cannot contain null.");
		}
		int index = -1;
		// Matching is by identity (==), and only the first occurrence is removed.
		for (int i = 0; i < list.size; ++i) {
			Object element;
			if ((element = list.elements[i]) == target) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			for (int j = index + 1; j < list.size; ++j) {
				list.elements[j - 1] = list.elements[j];
			}
			--list.size;
			list.elements[list.size] = null;
		}
		// The canvas drops the command only once no copies remain in the list.
		if (shown && !commandList.contains(command)) {
			MainCanvas.instance.removeCommand(command);
		}
	}

	public Object[] getCommands() {
		if (commandList == null) {
			return null;
		}
		// This is the backing array itself, which can end in null slots.
		return commandList.elements;
	}

	public void setTitle(String text) {
		title = text;
		if (shown) {
			MainCanvas.instance.setTitle(text);
		}
	}

	public String getTitle() {
		return title;
	}
}
