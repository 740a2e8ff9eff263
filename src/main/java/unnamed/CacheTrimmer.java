/*
 * Runs as a queued view task that makes a page current, either rebuilding it or reactivating its
 * cached model. It then records the page in the manager's history and trims that history to its
 * limit, which drops by one on each run with low free memory.
 */
package unnamed;

/**
 * Shows a page through the cache and trims its history, run as a queued view task.
 */
final class CacheTrimmer extends Thread implements ContextRunnable {
	private boolean withoutHistory;

	private BaseScreen page;
	private ViewManager manager;

	public CacheTrimmer(ViewManager manager, BaseScreen page, boolean withoutHistory) {
		this.manager = manager;
		this.page = page;
		this.withoutHistory = withoutHistory;
	}

	public final BaseScreen getView() {
		return this.page;
	}

	public final void run() {
		if ((Runtime.getRuntime().freeMemory() < 500000) && (manager.maxHistory > 1)) {
			manager.maxHistory -= 1;
		}

		manager.currentScreen = page;
		if (page.active || (page.createModel() == null)) {
			if (!page.active) {
				page.reset();
			}

			page.build();
			++ViewManager.buildCount;
		} else {
			BaseScreen.activate(page);
		}

		if (!withoutHistory) {
			int index = manager.history.indexOf(page);
			if (index < 0) {
				manager.history.addElement(page);
			}

			// When the page was already in history, every entry after it is dropped, so [A,B,C,D]
			// showing B leaves [A,B]; a newly appended page has index -1 and skips this loop.
			for (int i = manager.history.size() - 1; (i > index) && (index >= 0); --i) {
				ViewManager.removeEntry(manager, i);
			}

			while (manager.history.size() > manager.maxHistory) {
				ViewManager.removeEntry(manager, 0);
			}
		}

		Runtime.getRuntime().gc();
	}
}
