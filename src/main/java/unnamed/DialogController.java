package unnamed;

import com.sc.mobile.app.SocioCell;

/**
 * Shows the items of a "dialog" link as a dialog over its page; Back returns to the page. The page
 * stays the active screen, so it is not reset while the dialog is up.
 */
public final class DialogController extends BaseScreen {
	private LinkTask link;
	private Form2 form;

	public DialogController(BaseScreen page, LinkTask link) {
		this.backScreen = page;
		this.link = link;
	}

	public final void build() {
		active = false;
		form = new Form2(null, AppContext.dialogStyle);
		form.addItem(link, null);
		form.addCommand(SocioCell.COMM_BACK);
		form.setCommandHandler(this);
		MainCanvas.getInstance(SocioCell.get()).showScreen(SocioCell.get().viewManager.displayed = form);
	}

	public final void reset() {
		super.reset();
		form = null;
	}

	public final ContainerScreen createModel() {
		return form;
	}
}
