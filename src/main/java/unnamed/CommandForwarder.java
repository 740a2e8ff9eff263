package unnamed;

/**
 * Passes a command chosen on a screen's command bar back to that screen's own dispatch.
 */
final class CommandForwarder implements CommandHandler {

	private ContainerScreen owner;

	CommandForwarder(ContainerScreen owner) {
		this.owner = owner;
	}

	public final void commandAction(AppCommand c, Displayable2 d) {
		// The displayable argument is ignored; the command always goes to the owner screen.
		owner.dispatchCommand(c);
	}
}
