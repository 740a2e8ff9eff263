/*
 * Base screen whose content comes from one cached Result. build shows the page at once when it is
 * ready. Otherwise it starts a download whose completion reaches onResult and then onPageReady,
 * and shows a wait form in the meantime. Subclasses supply onPageReady.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

public abstract class PageScreen extends BaseScreen implements ResourceListener {
	public Result page;

	public PageScreen(Result page) {
		this.page = page;
	}

	public PageScreen(BaseScreen parent, Result file) {
		this.page = file;
		this.backScreen = parent;
	}

	public final void build() {
		this.active = false;

		this.pendingEvents.reset();

		// A focused screen deletes its ready page before the readiness test below.
		if (this.focused && page.isReady()) {
			page.delete();
		}

		if (page.isReady()) {
			onPageReady(page);
		} else {
			// Load the page.
			new ResourceDownload(this.page, new ResultTask(this, this)).send();

			// The wait form offers exit, then back once it is shown, with this screen handling its
			// commands.
			Form2 screen = new Form2("Please wait...", AppContext.dialogStyle);
			screen.addCommand(SocioCell.COMM_EXIT);
			screen.addTextItem("downloading required resources, please wait...", AppContext.textStyle);

			MainCanvas.getInstance(SocioCell.get().appManager).showScreen(screen);

			screen.addCommand(SocioCell.get().COMM_BACK);
			screen.setCommandHandler(this);
		}
	}

	public abstract void onPageReady(Result file);

	public void onResult(Result r) {
		onPageReady(r);
	}

	public void reset() {
		super.reset();

		// Device pages stay cached across reset, and so does a page the active screen shows again;
		// all others are invalidated.
		BaseScreen shown = SocioCell.get().viewManager.activeScreen;
		if (!page.name.startsWith("smp:device://")
				&& !(shown instanceof PageScreen && ((PageScreen) shown).page == page)) {
			this.page.delete();
		}
	}

	// +--------------------------------------------------------------------+
	// | Script Method Calls                                                |
	// +--------------------------------------------------------------------+
	public ScriptObject call(String key, ScriptObject value) {
		if ("context".equals(key)) {
			// Scripts calling "context" get the page name rather than a delegated result.
			return new ExprValue(page.name);
		}
		return super.call(key, value);
	}
}
