package unnamed;

import javax.microedition.lcdui.Form;

/**
 * A native lcdui form that MainCanvas can show, e.g. to edit a date with a DateField.
 */
public final class FormScreen extends Form implements Displayable2 {

	public FormScreen(String title) {
		super(title);
	}

	public final void attachCommand(AppCommand cmd) {
		super.addCommand(cmd);
	}

	public final void setCommandHandler(CommandHandler handler) {
		super.setCommandListener(new CommandAdapter(handler, this));
	}

	public final void sizeChanged(int w, int h) {
	}
}
