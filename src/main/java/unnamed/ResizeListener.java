package unnamed;

/**
 * Told when the selected tab changes.
 */
public interface ResizeListener {

	void onResize(int oldIndex, int newIndex);
}
