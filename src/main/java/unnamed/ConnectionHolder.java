package unnamed;

import com.sc.mobile.app.SocioCell;

import javax.microedition.lcdui.Graphics;

/**
 * The network-busy indicator: one small spinner that the shown screen animates and paints in its
 * top right corner while the view manager holds the "socket" lock, i.e. while the server
 * connection is in use.
 */
final class ConnectionHolder {

	private static final int SIZE = 12;

	/**
	 * The spinner; its screen is the screen it is shown on, or null.
	 */
	static Widget spinner = new Spinner();

	private static boolean painted;

	private ConnectionHolder() {
	}

	static void setScreen(ContainerScreen screen) {
		spinner.screen = screen;
	}

	/**
	 * The screens ask this on every tick; when the connection has ended, the corner where the
	 * spinner was painted is repainted once to clear it.
	 */
	static boolean isActive() {
		SocioCell app = SocioCell.get();
		boolean active = app != null && app.viewManager != null && app.viewManager.isLocked("socket");
		if (!active && painted) {
			painted = false;
			// The spinner's last position is repainted once, and painted stops further repaints.
			MainCanvas.instance.repaint(spinner.x, spinner.y, SIZE, SIZE);
		}
		return active;
	}

	static void paint(Graphics g, int width) {
		if (isActive()) {
			painted = true;
			// 2 px in from the right and top edges; width 240 gives x = 226.
			spinner.x = width - SIZE - 2;
			spinner.y = 2;
			spinner.paintContent(spinner.x, spinner.y, spinner.x, width, g);
		}
	}

	/**
	 * Eight dots on a circle; one more of them is lit on each step of 100 ms.
	 */
	private static final class Spinner extends Widget {

		private int phase;
		private long lastStep;

		protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
			layoutWidth = SIZE;
			layoutHeight = SIZE;
		}

		protected final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
			// dot offsets from the centre, clockwise from the top
			int[] dx = {0, 3, 4, 3, 0, -3, -4, -3};
			int[] dy = {-4, -3, 0, 3, 4, 3, 0, -3};
			// The centre is 5 px in. Dots reach ±4 and are 2 px wide, so they cover x+1 to x+10,
			// inside the 12 px square.
			int cx = x + SIZE / 2 - 1;
			int cy = y + SIZE / 2 - 1;
			for (int i = 0; i < 8; i++) {
				g.setColor(i == phase ? 0xFFFFFF : 0x808080);
				g.fillRect(cx + dx[i], cy + dy[i], 2, 2);
			}
		}

		protected final String getStyleName() {
			return "busy";
		}

		public final void handle(long now, Clip clip) {
			// lastStep starts at 0, so the first tick steps at once.
			if (now - lastStep >= 100) {
				lastStep = now;
				phase = (phase + 1) % 8;
				// Only the spinner's square is marked for repaint.
				clip.include(x, y, SIZE, SIZE);
			}
		}
	}
}
