package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

/**
 * Runs once to start the configured load, run the script and show overlays; refresh() then drops
 * every reference so the instance cannot be run again.
 */
public final class PageLoader implements Lifecycle, Overlay, Updatable {
	public String url;
	public String title;
	public String script;
	public Item owner;
	public Vector listeners = new Vector();

	protected ViewManager context;
	private ResourceLoader loader;
	private OpenAction view;
	private ParentItem options;

	private boolean enabled = true;

	public PageLoader(ViewManager context, ParentItem options) {
		this.context = context;
		this.options = options;
	}

	public final ViewManager getView() {
		return this.context;
	}

	// +--------------------------------------------------------------------+
	// | Lifecycle Implementation                                           |
	// +--------------------------------------------------------------------+
	public final void run() {
		try {
			if (url != null) {
				// A bare URL with no title and no owner gets a plain ResourceLoader; either one
				// being set makes it a PageCommand.
				if ((title == null) && (owner == null)) {
					loader = new ResourceLoader(context, url);
				} else {
					loader = new PageCommand(context, title, owner, url, options);
				}

				if (view != null) {
					loader.listener = new OpenAction(context, loader, options);
				} else {
					loader.listener = new OpenAction(context, loader, options);
				}
				
				((OpenAction) loader.listener).activeTask = loader;
	
				context.getRootContainer().setStatus("load","load");
				loader.send();
			}

			if (script != null) {
				// A failing script is swallowed so the overlays below are still shown.
				try {
					new CommandRunner(script, context).parseExpression().value();
				} catch (Exception e) {
				}
			}

			if (view != null) {
				ViewManager.showOverlay(view);
			}

			for (int i = 0; i < listeners.size(); i++) {
				ViewManager.showOverlay((Overlay) listeners.elementAt(i));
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
			ResourceLoader page = new ResourceLoader(open, null);
			this.view = new OpenAction(context, page, options);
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

	public final boolean isStale() {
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
