package unnamed;

import com.sc.mobile.app.SocioCell;

/**
 * Single worker that drains the view manager's event queue in order, one event at a time, for as
 * long as the application timer exists.
 */
final class EventQueueThread extends Thread {

	private ViewManager manager;

	EventQueueThread(ViewManager viewManager) {
		manager = viewManager;
	}

	public final void run() {
		while (SocioCell.get().timer != null) {
			// Emptiness is checked again after every wake, because wait can return without a new
			// event; it is checked under the queue's lock, so an event queued in between is not missed.
			synchronized (manager.eventQueue) {
				while (manager.eventQueue.isEmpty()) {
					try {
						manager.eventQueue.wait();
					} catch (Exception e) {
					}
				}
			}
			manager.startTime = System.currentTimeMillis();
			try {
				manager.currentEvent = (ContextRunnable) manager.eventQueue.elementAt(0);
				manager.eventQueue.removeElement(manager.currentEvent);
				if (manager.currentEvent != null) {
					if (!(manager.currentEvent instanceof CancellableTask) || !((CancellableTask) manager.currentEvent).isCancelled()) {
						// Cache trimmers always run; other events run only when they have no view
						// or their view is not active.
						if (manager.currentEvent instanceof CacheTrimmer || manager.currentEvent.getView() == null || !manager.currentEvent.getView().active) {
							manager.currentEvent.run();
						}
					}
				}
			} catch (Throwable e) {
				SocioCell.get().appManager.error("view thread", e);
			}
			manager.currentEvent = null;
			Runtime.getRuntime().gc();
		}
	}
}
