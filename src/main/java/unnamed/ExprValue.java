/*
 * Script value holding a string and its float parse, with Float.MIN_VALUE marking text that is not
 * a number.
 */
package unnamed;

public final class ExprValue implements ScriptObject {
    public String text;
    public float number;

    public ExprValue(String text) {
        this.text = text;
        try {
            number = Float.parseFloat(text);
        } catch (Exception e) {
            number = Float.MIN_VALUE;
        }
    }

    /**
     * "+" and "==" change this value and return it, "," wraps both operands in an ArgsCall, and
     * any other operator returns this unchanged. E.g. "2" + "3" gives text "23" and number 5; "a"
     * + "3" gives "a3" with number MIN_VALUE.
     */
    public final ScriptObject call(String op, ScriptObject obj) {
        if ("+".equals(op)) {
            System.out.println("+=" + obj.value().text);
            text = text + obj.value().text;
            if (number != Float.MIN_VALUE && obj.value().number != Float.MIN_VALUE) {
                number += obj.value().number;
            } else {
                number = Float.MIN_VALUE;
            }
        } else if ("==".equals(op)) {
            // Compares the texts and stores 1 or 0 as both text and number.
            if (value().text.equals(obj.value().text)) {
                text = "1";
                number = 1;
            } else {
                text = "0";
                number = 0;
            }
        } else if (",".equals(op)) {
            return new ArgsCall(new Object[]{this, obj});
        }
        return this;
    }

    public final ExprValue value() {
        return this;
    }

    public final String toString() {
        return text + "=" + number;
    }
}
