/*
 * Evaluates a chain of binary operators with one level of precedence lookahead. start sets the
 * left operand, each push supplies an operator with its right operand, and finish applies the
 * operator still pending. Only the left value, one pending operator and its right operand are
 * held. Each application first asks the operand through call and falls back to its value() when
 * that returns null. A missing operand becomes an ExprValue of "void".
 */
package unnamed;

import java.util.Vector;

public final class ExprEvaluator {
    private ScriptObject left, right;
    private String operator;
    private Vector history = new Vector();

    /**
     * Higher numbers bind tighter; an unlisted operator such as "," gets 10, like ".".
     */
    private static int precedenceOf(String op) {
        return ".".equals(op) ? 10 :
               "[".equals(op) ? 9 :
               "*".equals(op) || "/".equals(op) ? 8 :
               "!".equals(op) ? 7 :
               "+".equals(op) || "-".equals(op) ? 6 :
               "==".equals(op) || "!=".equals(op) ? 5 :
               "=".equals(op) ? 4 :
               10;
    }

    public final void start(ScriptObject start) {
        history.removeAllElements();
        left = start;
    }

    /**
     * e.g. start(a), push("+",b), push("*",c): "*" outranks "+", so right becomes b*c and finish
     * gives a+(b*c). With push("*",b), push("+",c), "+" does not outrank "*", so left becomes a*b
     * and "+" waits.
     */
    public final void push(String operator, ScriptObject object) {
        if (this.operator == null) {
            right = object;
            this.operator = operator;
        } else if (precedenceOf(operator) > precedenceOf(this.operator)) {
            // higher precedence: apply to the pending right operand first
            ScriptObject result = right.call(operator, object == null ? new ExprValue("void") : object);
            if (result == null) {
                result = right.value().call(operator, object == null ? new ExprValue("void") : object);
            }
            right = result;
        } else {
            ScriptObject result = left.call(this.operator, right == null ? new ExprValue("void") : right);
            if (result == null) {
                result = left.value().call(this.operator, right == null ? new ExprValue("void") : right);
            }

            left = result;
            // the new operator becomes the pending one
            right = object;
            this.operator = operator;
        }
    }

    public final ScriptObject finish() {
        if (operator != null && left != null) {
            ScriptObject result = left.call(operator, right == null ? new ExprValue("void") : right);
            if (result == null) {
                result = left.value().call(operator, right == null ? new ExprValue("void") : right);
            }
            left = result;
        }

        // An empty evaluation yields an ExprValue with null text.
        if (left == null) {
            left = new ExprValue(null);
        }

        // Clears the pending operator and operand so the evaluator can start again.
        operator = null;
        right = null;
        return left;
    }

    public final String toString() {
        return "[execute: " + left + " " + operator + " " + right + " " + history + "]";
    }
}
