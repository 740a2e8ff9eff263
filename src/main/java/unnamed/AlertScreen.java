package unnamed;

/**
 * A short message shown over the app with one OK command. MainCanvas.showScreen records the screen
 * it covers in pendingScreen, and OK goes back to that screen.
 */
public final class AlertScreen extends ContainerScreen implements CommandHandler {

	public Displayable2 pendingScreen;

	public AlertScreen(String title, String text) {
		super(title, AppContext.dialogStyle, true);
		menu.addChild(new TextItem(null, text, AppContext.textStyle));
		addCommand(AppContext.okCommand);
		setCommandHandler(this);
	}

	public final void commandAction(AppCommand c, Displayable2 d) {
		// The field is cleared before showScreen runs, so a dismissed alert keeps no screen, and
		// its next showing records a fresh one.
		Displayable2 back = pendingScreen;
		pendingScreen = null;
		MainCanvas.instance.showScreen(back);
	}

	protected final String getStyleName() {
		return "alert";
	}
}
