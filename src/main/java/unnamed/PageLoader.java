package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

/**
 * Runs once to start the configured load, run the script and show overlays; refresh() then drops
 * every reference so the instance cannot be run again.
 */
public final class PageLoader implements CancellableTask, ContextRunnable, Updatable {
	public String url;
	public String title;
	public String script;
	public Widget owner;
	public Vector listeners = new Vector();

	protected BaseScreen context;
	private ResourceDownload loader;
	private PageLoadTask view;
	private ItemList options;

	private boolean enabled = true;

	public PageLoader(BaseScreen context, ItemList options) {
		this.context = context;
		this.options = options;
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
					loader = new ResourceDownload(context, url);
				} else {
					loader = new PageCommand(context, title, owner, url, options);
				}

				if (view != null) {
					loader.listener = view;
				} else {
					loader.listener = new PageLoadTask(context, loader, options);
				}
				
				((PageLoadTask) loader.listener).activeTask = loader;
	
				context.getRootContainer().setProperty("load","load");
				loader.send();
			}

			if (script != null) {
				// A failing script is swallowed so the overlays below are still shown.
				try {
					new ScriptRunner(script, context).parseExpression().value();
				} catch (Exception e) {
				}
			}

			if (view != null) {
				BaseScreen.show(view);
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
			Result open = SocioCell.get().mediaManager.openFile(file);
			ResourceDownload page = new ResourceDownload(open, null);
			this.view = new PageLoadTask(context, page, options);
			page.listener = this.view;
			this.loader = page;
		}
	}

	// +--------------------------------------------------------------------+
	// | Updatable Implementation                                           |
	// +--------------------------------------------------------------------+
	public final void refresh() {
		context = null;
		loader = null;
		view = null;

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
