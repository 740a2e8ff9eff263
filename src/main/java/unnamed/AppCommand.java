package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command with the style it is drawn with on the command bar.
 */
public class AppCommand extends Command {

	/**
	 * The constructor leaves this null; it is only ever set from outside.
	 */
	public PropertyMap style;

	public AppCommand(String label, int type, int priority) {
		super(label, type, priority);
	}
}
