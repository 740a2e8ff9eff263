package unnamed;

/**
 * Thread that exits the application.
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
        // Runs the exit on this separate thread rather than the caller's.
        MainCanvas.instance.exitApp();
    }
}
