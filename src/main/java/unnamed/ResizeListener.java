package unnamed;

/**
 * Told when the selected tab changes.
 */
public interface ResizeListener {

	/**
	 * The indexes of the previously selected tab and of the newly selected one.
	 */
	void onTabChanged(int oldIndex, int newIndex);
}
