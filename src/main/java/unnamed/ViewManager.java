package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

/**
 * The app's navigation state: the back stack of screens, the screen shown, the shared page parser
 * and the queue of view work that one EventQueueThread runs in order.
 */
public final class ViewManager {
	public static int buildCount;

	public Vector history = new Vector();
	public int maxHistory = 5;
	public BaseScreen currentScreen;
	public BaseScreen activeScreen;
	public Displayable2 displayed;
	public BaseScreen pageState;
	public PageParser parser;
	public int screenWidth;

	public Vector eventQueue;
	public ContextRunnable currentEvent;
	public long startTime;

	private Vector locks = new Vector();

	public ViewManager() {
		parser = new PageParser();
		eventQueue = new Vector();
		screenWidth = MainCanvas.getInstance(SocioCell.get()).getWidth();
		// Every ViewManager starts its own queue thread.
		new EventQueueThread(this).start();
	}

	/**
	 * Queues the screen to be shown and recorded in history.
	 */
	public final void show(BaseScreen s) {
		// The screen is shown later, on the queue thread and in order with earlier work, not
		// before this returns.
		enqueue(new CacheTrimmer(this, s, false));
	}

	/**
	 * Queues the screen to be shown without a history entry.
	 */
	public final void showWithoutHistory(BaseScreen s) {
		enqueue(new CacheTrimmer(this, s, true));
	}

	public final void enqueue(ContextRunnable r) {
		eventQueue.addElement(r);
		// notify needs the eventQueue monitor, which is the one the queue thread waits on.
		synchronized (eventQueue) {
			eventQueue.notify();
		}
	}

	public final void lock(String name) {
		// locks is a list, so a name locked twice stays held until it is released twice.
		locks.addElement(name);
	}

	public final void release(String name) {
		locks.removeElement(name);
	}

	/**
	 * True while the named flag is held, e.g. "socket" during a server exchange.
	 */
	public final boolean isLocked(String name) {
		return locks.contains(name);
	}

	/**
	 * Drops history entry i and resets it, unless it is the current screen.
	 */
	public static void removeEntry(ViewManager vm, int i) {
		BaseScreen s = (BaseScreen) vm.history.elementAt(i);
		vm.history.removeElementAt(i);
		// A screen that is still current or active is only dropped from history; resetting it
		// would clear a screen in use.
		if (s != vm.currentScreen && !s.active) {
			s.reset();
		}
	}
}
