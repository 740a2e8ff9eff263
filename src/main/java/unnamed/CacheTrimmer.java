package unnamed;

/**
 * Shows a page through the cache and trims its history, run as an overlay step.
 */
final class CacheTrimmer extends Thread implements ContextRunnable {
	private boolean keepAll;

	private BaseScreen page;
	private ViewManager cache;

	public CacheTrimmer(ViewManager cache, BaseScreen page, boolean flag) {
		this.cache = cache;
		this.page = page;
		this.keepAll = flag;
	}

	public final BaseScreen getView() {
		return this.page;
	}

	public final void run() {
		// With under 500000 bytes free the history limit drops by one, never below 1.
		if ((Runtime.getRuntime().freeMemory() < 500000) && (cache.maxHistory > 1)) {
			cache.maxHistory -= 1;
		}

		cache.currentScreen = page;
		// An active page or one with no model is rebuilt; otherwise the existing model is shown
		// again.
		if (page.active || (page.createModel() == null)) {
			if (!page.active) {
				page.reset();
			}

			page.build();
			++ViewManager.buildCount;
		} else {
			BaseScreen.activate(page);
		}

		if (!keepAll) {
			int index = cache.history.indexOf(page);
			if (index < 0) {
				cache.history.addElement(page);
			}

			// Entries after the page are removed, as when going back; nothing is removed if the
			// page was not in history.
			for (int i = cache.history.size() - 1; (i > index) && (index >= 0); --i) {
				ViewManager.removeEntry(cache, i);
			}

			while (cache.history.size() > cache.maxHistory) {
				ViewManager.removeEntry(cache, 0);
			}
		}

		Runtime.getRuntime().gc();
	}
}
