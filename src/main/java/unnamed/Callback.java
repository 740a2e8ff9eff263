package unnamed;

/**
 * Receives an event together with a time value and the Clip it came from.
 */
public interface Callback {
	/**
	 * Receives an event with a time value and the Clip it came from.
	 */
	void handle(long time, Clip source);
}
