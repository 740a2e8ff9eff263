package unnamed;

/**
 * Receives a command chosen on a widget.
 */
public interface CommandListener2 {

	/**
	 * Called with the command and the widget it was chosen on.
	 */
	void onCommand(AppCommand c, Widget source);
}
