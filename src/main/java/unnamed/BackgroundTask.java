package unnamed;

/**
 * Work that may still be running in the background.
 */
public interface BackgroundTask {

	/**
	 * True while the work has not yet finished.
	 */
	boolean isBusy();
}
