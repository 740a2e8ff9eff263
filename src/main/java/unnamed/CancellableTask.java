package unnamed;

/**
 * Queued work that is skipped once it has gone stale.
 */
public interface CancellableTask extends ContextRunnable {

	/**
	 * True once the task has gone stale and must be skipped.
	 */
	boolean isCancelled();
}
