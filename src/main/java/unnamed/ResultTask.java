package unnamed;

/**
 * Hands a finished Result to its listener on the view queue, so the listener runs with its view
 * built instead of on the thread that finished the request.
 */
public final class ResultTask implements ResourceListener, ContextRunnable {

	private BaseScreen view;
	private ResourceListener target;
	private Result result;

	public ResultTask(BaseScreen view, ResourceListener target) {
		this.view = view;
		this.target = target;
	}

	/**
	 * Keeps the result and queues this task.
	 */
	public final void onResult(Result r) {
		// The result is stored before queueing, so run() delivers it, including a null one.
		result = r;
		BaseScreen.show(this);
	}

	public final void run() {
		target.onResult(result);
	}

	public final BaseScreen getView() {
		return view;
	}
}
