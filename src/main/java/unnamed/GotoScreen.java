package unnamed;

import javax.microedition.lcdui.Graphics;

import com.sc.mobile.app.SocioCell;

/**
 * A markup link to another page: it shows the page address set with setView, and selecting it
 * opens that page as a new markup screen.
 */
public final class GotoScreen extends Widget implements CommandListener2 {
	private String view;

	public GotoScreen(final PropertyMap style) {
		super(null, 0, 3, style);
		setDefaultCommand(SocioCell.COMM_GOTO);
		commandHandler = this;
	}

	public void setView(final String view) {
		this.view = view;
		setText(view);
	}

	public void onCommand(final AppCommand command, final Widget source) {
		if ((command == SocioCell.COMM_GOTO) && (view != null) && (view.length() > 0)) {
			SocioCell.get().call("openScml", new ExprValue(view));
		}
	}

	protected void layoutContent(final int firstLineWidth, final int lineWidth,
			final int availableHeight) {
		layoutWidth = 0;
		layoutHeight = 0;
	}

	protected void paintContent(final int x, final int y, final int leftBorder,
			final int rightBorder, final Graphics g) {
	}

	protected String getStyleName() {
		return "goto";
	}
}
