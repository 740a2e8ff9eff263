package unnamed;

/**
 * Thread that reshows the main canvas.
 */
final class WorkerThread extends Thread {
    
    /**
     * @param screen Screen host, unused.
     */
    WorkerThread(final CameraScreen screen) {
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Reshows the canvas on this separate thread rather than the caller's.
        MainCanvas.instance.reshowCanvas();
    }
}
