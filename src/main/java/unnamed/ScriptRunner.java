package unnamed;

import com.sc.mobile.app.SocioCell;

/**
 * Runs one script line such as view.back().openScml('uri') or smp.openFeed('uri', 2). Operands
 * are strings, numbers, names and parenthesised expressions, each followed by any number of
 * .name(args) calls; operators between operands go through an ExprEvaluator. "smp" is the app,
 * "view" the screen the script belongs to, and any other name runs the page task stored under
 * it in the screen's childItems (e.g. "post:form1").
 */
public final class ScriptRunner {

	private String script;
	private BaseScreen view;
	private int pos;

	public ScriptRunner(String script, BaseScreen view) {
		this.script = script;
		this.view = view;
	}

	/**
	 * Evaluates the script. Nothing is thrown: a script that fails, or is missing, yields a value
	 * with null text, though calls made before the failure keep their effect.
	 */
	public final ScriptObject parseExpression() {
		try {
			// pos is reset so the same runner can be evaluated again.
			pos = 0;
			ScriptObject result = expression();
			skipSpace();
			// Text left after a complete expression fails the script, e.g. "a b". Calls already
			// made keep their effect.
			if (pos < script.length()) {
				throw new ScriptError("unexpected " + script.charAt(pos) + " at " + pos);
			}
			return result;
		} catch (Exception e) {
			return new ExprValue(null);
		}
	}

	/**
	 * operand (OP operand)*, ending at the end of the script or at a closing parenthesis.
	 */
	private ScriptObject expression() {
		ExprEvaluator evaluator = new ExprEvaluator();
		evaluator.start(operand());
		String op;
		// Operands and operators go to the evaluator in script order, and the evaluator combines
		// them.
		while ((op = operator()) != null) {
			evaluator.push(op, operand());
		}
		return evaluator.finish();
	}

	/**
	 * A primary followed by .name(args) calls; a call without result becomes "void".
	 */
	private ScriptObject operand() {
		ScriptObject target = primary();
		skipSpace();
		while (pos < script.length() && script.charAt(pos) == '.') {
			pos++;
			skipSpace();
			String name = identifier();
			expect('(');
			ScriptObject arg = null;
			skipSpace();
			// Empty parentheses call with a null argument.
			if (pos < script.length() && script.charAt(pos) != ')') {
				arg = expression();
			}
			expect(')');
			ScriptObject result = target.call(name, arg);
			// A null result becomes "void" so a chain of calls can go on.
			target = result == null ? new ExprValue("void") : result;
			skipSpace();
		}
		return target;
	}

	private ScriptObject primary() {
		skipSpace();
		if (pos >= script.length()) {
			throw new ScriptError("operand expected");
		}
		char c = script.charAt(pos);
		if (c == '"' || c == '\'') {
			return new ExprValue(string(c));
		}
		if (c == '(') {
			pos++;
			ScriptObject inner = expression();
			expect(')');
			return inner;
		}
		if (Character.isDigit(c)) {
			int start = pos;
			// A dot counts as part of a number only when a digit follows. "1.5" is one number,
			// while in "1.foo()" foo is called on "1".
			while (pos < script.length() && (Character.isDigit(script.charAt(pos)) || script.charAt(pos) == '.'
					&& pos + 1 < script.length() && Character.isDigit(script.charAt(pos + 1)))) {
				pos++;
			}
			return new ExprValue(script.substring(start, pos));
		}
		String name = identifier();
		if ("smp".equals(name)) {
			return SocioCell.get();
		}
		if ("view".equals(name)) {
			return view;
		}
		// A task named anywhere, even inside an argument, runs as soon as it is read. A name that
		// is not a task stays as plain text, e.g. abc gives "abc".
		Object task = view == null ? null : view.childItems.get(name);
		if (task instanceof ContextRunnable) {
			((ContextRunnable) task).run();
			return new ExprValue("void");
		}
		return new ExprValue(name);
	}

	/**
	 * A quoted string; a backslash takes the next character as it is.
	 */
	private String string(char quote) {
		StringBuffer sb = new StringBuffer();
		pos++;
		while (true) {
			// An unclosed quote runs past the end and throws, which parseExpression catches.
			char c = script.charAt(pos++);
			if (c == quote) {
				return sb.toString();
			}
			if (c == '\\') {
				c = script.charAt(pos++);
			}
			sb.append(c);
		}
	}

	private String identifier() {
		int start = pos;
		while (pos < script.length()) {
			char c = script.charAt(pos);
			// The colon is allowed so a task name like "post:form1" reads as one identifier.
			if (!(Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_' || c == ':')) {
				break;
			}
			pos++;
		}
		if (pos == start) {
			throw new ScriptError("name expected at " + pos);
		}
		return script.substring(start, pos);
	}

	/**
	 * The operator at the current position, or null at the end of the expression.
	 */
	private String operator() {
		skipSpace();
		if (pos >= script.length()) {
			return null;
		}
		char c = script.charAt(pos);
		if (c == ')') {
			return null;
		}
		// "=" and "==", and "!" and "!=", are different operators.
		if (c == '=' || c == '!') {
			pos++;
			if (pos < script.length() && script.charAt(pos) == '=') {
				pos++;
				return c + "=";
			}
			return String.valueOf(c);
		}
		// A comma between arguments goes to the evaluator like any other operator.
		if (",+-*/".indexOf(c) >= 0) {
			pos++;
			return String.valueOf(c);
		}
		// Any other character ends the script with an error.
		throw new ScriptError("unexpected " + c + " at " + pos);
	}

	private void expect(char c) {
		skipSpace();
		if (pos >= script.length() || script.charAt(pos) != c) {
			throw new ScriptError(c + " expected at " + pos);
		}
		pos++;
	}

	private void skipSpace() {
		// Every character up to and including the space counts as space, including tabs and line
		// breaks.
		while (pos < script.length() && script.charAt(pos) <= ' ') {
			pos++;
		}
	}
}
