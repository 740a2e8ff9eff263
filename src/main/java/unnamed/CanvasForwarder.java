/*
 * Full-screen LCDUI Canvas that forwards painting and every key and pointer event unchanged to a
 * MainCanvas, which does the actual work.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class CanvasForwarder extends Canvas {

	private MainCanvas canvas;

	public CanvasForwarder(MainCanvas canvas) {
		this.canvas = canvas;
		setFullScreenMode(true);
	}

	/**
	 * showNotify runs whenever the canvas becomes visible, so full-screen mode is set again on
	 * each return to it.
	 */
	public final void showNotify() {
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		canvas.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		canvas.keyReleased(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		canvas.keyRepeated(keyCode);
	}

	protected final void pointerDragged(int x, int y) {
		canvas.pointerDragged(x, y);
	}

	protected final void pointerPressed(int x, int y) {
		canvas.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		canvas.pointerReleased(x, y);
	}
}
