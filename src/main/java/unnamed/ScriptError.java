package unnamed;

/**
 * Unchecked signal that stops a running page parse; PageParser catches it and ends quietly.
 */
public class ScriptError extends RuntimeException {

	/**
	 * The error is unchecked so it passes through the parser's methods without throws clauses.
	 */
	public ScriptError(String message) {
		super(message);
	}
}
