package unnamed;

/**
 * Work queued on the view queue; it runs when its view is null or built.
 */
public interface ContextRunnable extends Runnable {

	BaseScreen getView();
}
