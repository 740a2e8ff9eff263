package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen LCDUI canvas that passes painting, key and pointer input to a MainCanvas.
 */
final class CanvasForwarder extends Canvas {

	private MainCanvas screen;

	public CanvasForwarder(MainCanvas canvas) {
		this.screen = canvas;
		setFullScreenMode(true);
	}

	public final void showNotify() {
		// Full-screen mode is applied again each time the canvas is shown.
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		screen.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		screen.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		screen.keyReleased(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		screen.keyRepeated(keyCode);
	}

	protected final void pointerDragged(int x, int y) {
		screen.pointerDragged(x, y);
	}

	protected final void pointerPressed(int x, int y) {
		screen.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		screen.pointerReleased(x, y);
	}
}
