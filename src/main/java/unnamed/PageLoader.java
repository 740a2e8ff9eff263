package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

/**
 * Runs once to start the configured load, run the script and queue its tasks; refresh() then drops
 * every reference so the instance cannot be run again.
 */
public final class PageLoader implements CancellableTask, ContextRunnable, Updatable {
	public String url;
	public String title;
	public String script;
	public Widget owner;
	public Vector listeners = new Vector();

	protected BaseScreen context;
	private ResourceDownload download;
	private PageLoadTask loadTask;
	private ItemList targetList;

	private boolean enabled = true;

	public PageLoader(BaseScreen context, ItemList targetList) {
		this.context = context;
		this.targetList = targetList;
	}

	public final BaseScreen getView() {
		return this.context;
	}

	// +--------------------------------------------------------------------+
	// | ContextRunnable Implementation                                     |
	// +--------------------------------------------------------------------+
	public final void run() {
		try {
			if (url != null) {
				// A bare URL with no title and no owner gets a plain ResourceDownload; either one
				// being set makes it a PageCommand.
				if ((title == null) && (owner == null)) {
					download = new ResourceDownload(context, url);
				} else {
					download = new PageCommand(context, title, owner, url, targetList);
				}

				if (loadTask != null) {
					download.listener = loadTask;
				} else {
					download.listener = new PageLoadTask(context, download, targetList);
				}
				
				((PageLoadTask) download.listener).activeTask = download;
	
				context.getRootContainer().setProperty("load","load");
				download.send();
			}

			if (script != null) {
				// A failing script is swallowed so the tasks below are still queued.
				try {
					new ScriptRunner(script, context).parseExpression().value();
				} catch (Exception e) {
				}
			}

			if (loadTask != null) {
				BaseScreen.show(loadTask);
			}

			for (int i = 0; i < listeners.size(); i++) {
				BaseScreen.show((ContextRunnable) listeners.elementAt(i));
			}
		} catch (Throwable t) {
		}
	}

	public final void load(String file) {
		url = file;

		// Only http and https URLs are prepared here; any other file only records the url for
		// run() to use.
		if (file.startsWith("http://") || file.startsWith("https://")) {
			Result opened = SocioCell.get().mediaManager.openFile(file);
			ResourceDownload page = new ResourceDownload(opened, null);
			this.loadTask = new PageLoadTask(context, page, targetList);
			page.listener = this.loadTask;
			this.download = page;
		}
	}

	// +--------------------------------------------------------------------+
	// | Updatable Implementation                                           |
	// +--------------------------------------------------------------------+
	public final void refresh() {
		context = null;
		download = null;
		loadTask = null;

		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof Updatable) {
				((Updatable) listeners.elementAt(i)).refresh();
			}
		}

		// After this, listeners is null, so a second refresh() or run() would throw.
		listeners.removeAllElements();
		listeners = null;
	}

	public final boolean isCancelled() {
		// A missing or inactive context is never stale.
		if ((context == null) || !context.isActive()) {
			return false;
		}

		if ((owner != null) && !this.context.containsItem(owner)) {
			return true;
		}

		return false;
	}
}
