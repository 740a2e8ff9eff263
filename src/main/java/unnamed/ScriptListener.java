package unnamed;

/**
 * Told when a widget's action fires.
 */
public interface ScriptListener {

	/**
	 * source is the widget whose action fired.
	 */
	void handle(Widget source);
}
