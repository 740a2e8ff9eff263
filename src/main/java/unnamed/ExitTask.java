package unnamed;

/**
 * Posted by MainCanvas.reshowCanvas: puts a stand-in canvas in front of the main canvas, so that showing
 * the main canvas again afterwards makes the platform set its native layer up anew. It does not
 * exit the app.
 */
final class ExitTask implements Runnable {

	private MainCanvas canvas;

	ExitTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		((DisplayManager) canvas.app).showDisplayable(new CanvasForwarder(canvas));
	}
}
