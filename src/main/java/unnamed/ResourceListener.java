package unnamed;

/**
 * Receives a finished Result; null means the request was cancelled.
 */
public interface ResourceListener {

	/**
	 * Implementations must accept a null r.
	 */
	void onResult(Result r);
}
