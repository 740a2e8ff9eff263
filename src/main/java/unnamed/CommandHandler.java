package unnamed;

/**
 * Receives the command chosen on a screen.
 */
public interface CommandHandler {

	/**
	 * Called with the chosen command and the displayable it came from.
	 */
	void commandAction(AppCommand c, Displayable2 d);
}
