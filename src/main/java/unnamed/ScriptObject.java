package unnamed;

/**
 * A value a script can call: "a.b(c)" runs a.call("b", c). No argument arrives as null, several
 * as an ArgsCall.
 */
public interface ScriptObject {

	/**
	 * May return null, which ScriptRunner turns into "void".
	 */
	ScriptObject call(String name, ScriptObject arg);

	ExprValue value();
}
