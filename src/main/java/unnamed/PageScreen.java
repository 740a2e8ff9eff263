package unnamed;

import com.sc.mobile.app.SocioCell;

import javax.microedition.midlet.MIDlet;

/**
 * A screen that needs a Result loaded before it can be shown; subclasses build in onPageReady.
 */
public abstract class PageScreen extends ViewManager implements ResourceListener {
	public Result page;

	public PageScreen(Result page) {
		this.page = page;
	}

	public PageScreen(ViewManager parent, Result file) {
		this.page = file;
		this.backScreen = parent;
	}

	public final void build() {
		this.active = false;

		this.pendingEvents.clear();

		// A focused screen drops its cached page so it is fetched again.
		if (this.focused && page.isCached()) {
			page.invalidate();
		}

		if (page.isCached()) {
			onPageReady(page);
		} else {
			// Load the page.
			new ResourceLoader(this.page, new ResultTask(this, this)).send();

			Form2 screen = new Form2("Please wait...", Resources.dialogStyle);
			screen.addCommand(SocioCell.COMM_EXIT);
			screen.addTextItem("downloading required resources, please wait...", Resources.textStyle);

			Preferences.getInstance((MIDlet)SocioCell.get().appManager).showScreen(screen);

			screen.addCommand(SocioCell.get().COMM_BACK);
			screen.setCommandListener(this);
		}
	}

	public abstract void onPageReady(Result file);

	public void reset() {
		super.reset();

		// Device pages stay cached across reset; all others are invalidated.
		if (!page.url.startsWith("smp:device://")) {
			this.page.invalidate();
		}
	}

	// +--------------------------------------------------------------------+
	// | Script Method Calls                                                |
	// +--------------------------------------------------------------------+
	public Scriptable call(String key, Scriptable value) {
		if ("context".equals(key)) {
			return new ScriptString(page.url);
		}
		return super.call(key, value);
	}
}
