package unnamed;

/**
 * Script handle for a page item or a page task (view.findById, view.findCommand). Calls go to a
 * scriptable target; a task target is run by any call; a missing target answers "void".
 */
public final class ScriptAdapter implements ScriptObject {

	private Object target;

	public ScriptAdapter(Object target) {
		this.target = target;
	}

	public final ScriptObject call(String name, ScriptObject arg) {
		// An object that is both kinds gets the call and is not run.
		if (target instanceof ScriptObject) {
			return ((ScriptObject) target).call(name, arg);
		}
		if (target instanceof ContextRunnable) {
			((ContextRunnable) target).run();
		}
		return new ExprValue("void");
	}

	public final ExprValue value() {
		if (target instanceof ScriptObject) {
			return ((ScriptObject) target).value();
		}
		return new ExprValue("void");
	}
}
