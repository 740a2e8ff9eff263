/*
 * Adapts an LCDUI TextBox to Displayable2: it takes AppCommands, sends command events to a
 * CommandHandler through a CommandAdapter, and ignores size changes.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public final class TextInput extends TextBox implements Displayable2 {

	public TextInput(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
	}

	public final void attachCommand(AppCommand cmd) {
		super.addCommand(cmd);
	}

	public final void setCommandHandler(CommandHandler handler) {
		super.setCommandListener(new CommandAdapter(handler, this));
	}

	public final void sizeChanged(int w, int h) {
		// Do nothing.
	}

}
