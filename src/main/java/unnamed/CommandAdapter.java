/*
 * Bridges LCDUI command callbacks to a CommandHandler. It forwards only AppCommand instances and
 * passes the screen stored at construction in place of the LCDUI Displayable.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandAdapter implements CommandListener {

	private CommandHandler handler;
	private Displayable2 screen;

	public CommandAdapter(CommandHandler handler, Displayable2 screen) {
		this.handler = handler;
		this.screen = screen;
	}

	public final void commandAction(Command cmd, Displayable view) {
		if (cmd instanceof AppCommand) {
			handler.commandAction((AppCommand) cmd, screen);
		}
	}
}
