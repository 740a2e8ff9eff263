package unnamed;

import java.util.Vector;

/**
 * The animation loop, started once by MainCanvas: about every 50 ms the active screen advances its
 * animated parts (tickers, held keys, the busy indicator) and marks what changed in a Clip, and
 * only that region of the canvas is repainted.
 */
public final class RepaintThread extends Thread {

	/**
	 * Callbacks ticked after the active screen; a destroyed widget is taken out.
	 */
	private static final Vector listeners = new Vector();

	public final void run() {
		while (true) {
			try {
				// An interrupt only shortens this wait.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			MainCanvas canvas = MainCanvas.instance;
			ContainerScreen screen = AppContext.activeScreen;
			// Nothing ticks while the canvas is hidden, so animations pause until it is shown.
			if (canvas == null || !canvas.isShown()) {
				continue;
			}
			long now = System.currentTimeMillis();
			Clip clip = new Clip();
			if (screen != null) {
				screen.handle(now, clip);
			}
			Object[] ticked;
			// Copying under the Vector's own lock lets a callback call removeListener while
			// ticking without disturbing this loop.
			synchronized (listeners) {
				listeners.copyInto(ticked = new Object[listeners.size()]);
			}
			for (int i = 0; i < ticked.length; i++) {
				((Callback) ticked[i]).handle(now, clip);
			}
			// The canvas is repainted only when some part marked a region. The size is right -
			// left by bottom - top.
			if (clip.containsRegion) {
				canvas.repaint(clip.left, clip.top, clip.right - clip.left, clip.bottom - clip.top);
			}
		}
	}

	public static void removeListener(Callback listener) {
		listeners.removeElement(listener);
	}
}
