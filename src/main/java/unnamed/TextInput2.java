package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInput2 extends TextItem implements CommandHandler, CommandListener2 {

    private static AppCommand clearCommand = new AppCommand("Clear", 8, 8);
    private static AppCommand deleteCommand = new AppCommand("Delete", 8, 1);
    private static AppCommand switchCommand = new AppCommand("Switch keyboard", 8, 1);

    private int maxLength;
    private int inputType;
    private int cursorColor = -1;

    private char noPendingChar;
    private char pendingChar;
    protected boolean cursorVisible;
    private long flashTime;
    protected String hint;

    private String secretText;

    private boolean password;

    private CommandListener2 commandListener;

    private int inputMode;
    private boolean keyHeld;

    private static int modeSwitchKey;

    private boolean autoCapitalize;

    private String[] fullLines;
    private String currentLine;

    private int caretPosition;
    private int caretColumn;
    private int lineIndex;
    private int caretLineWidth;

    private int caretX;
    private int caretY;

    private int pendingCharWidth;
    private int lastKeyCode;
    private long lastKeyTime;
    private int tapIndex;

    private long repeatCount;

    protected char separator = ';';

    private TextInput nativeEditor;
    private boolean skipCommandAction = false;
    private boolean allowBackspace = true;

    protected boolean cursorEnabled = true;
    private boolean readOnly;
    private boolean showMode = true;

    private boolean forceShowMode = false;

    private boolean handledKey;

    // digits after the decimal point for amount input
    private int lockPosition = 2;


    static {
        int i = 35;

        int i1 = PlatformDetector.getPlatformId();
        if (i1 == 4 || i1 == 2) {
            i = 42;
        }

        modeSwitchKey = i;
    }

    // key to special chars table:
    private static String specialChars = ".,!?\u00bf:/()@_-+1'\";";

    private static String keyChars2 = "abc2\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7";
    private static String keyChars3 = "def3\u00e8\u00e9\u00ea\u00eb";
    private static String keyChars4 = "ghi4\u00ec\u00ed\u00ee\u00ef";
    private static String keyChars5 = "jkl5";
    private static String keyChars6 = "mno6\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6";
    private static String keyChars7 = "pqrs7\u00df";
    private static String keyChars8 = "tuv8\u00f9\u00fa\u00fb\u00fc";
    private static String keyChars9 = "wxyz9\u00fd";

    private static String keyChars0 = " 0";
    private static String starKeyChars = ".,!?\u00bf:/@_-+1'\";";

    private static String poundKeyChars = null;

    private static String textKeyTable[] = {
        keyChars0, // 0
        specialChars, // 1
        keyChars2, // 2
        keyChars3, // 3
        keyChars4, // 4
        keyChars5, // 5
        keyChars6, // 6
        keyChars7, // 7
        keyChars8, // 8
        keyChars9, // 9
    };

    private static final String emailKeyTable[] = {
        ".-_@!#$%&'*+/=?^`{|}~0", // 0
        ".-_@!#$%&'*+/=?^`{|}~1", // 1
        "abc2", // 2
        "def3", // 3
        "ghi4", // 4
        "jkl5", // 5
        "mno6", // 6
        "pqrs7", // 7
        "tuv8", // 8
        "wxyz9", // 9
    };

    private String[] keyTable;

    private boolean numericInput;
    private boolean decimalInput;
    private boolean emailInput;
    private boolean urlInput;

    private int cursorMoveStep;

    private TextItem modeIndicator;
    private Object lock;

    private static boolean symbolsShown;

    public TextInput2(String title, String initialValue, int maxLength, int constraints, PropertyMap styleAttrs) {
        super(title, null, 3, styleAttrs);
        this.lock = new Object();
        this.pendingChar = '|';
        this.noPendingChar = '|';
        int i = 0x30;
        int i1 = PlatformDetector.getPlatformId();
        if (i1 == 4 || i1 == 2) {
            i = 0x23;
        }

        if (i == 0x23) {
            textKeyTable[0] = keyChars0 = "0";
            poundKeyChars = " ";
        }

        this.inputType = constraints;
        this.maxLength = maxLength;
        if (title != null) {
            hint = title;
        } else {
            hint = "Input";
        }

        if ((constraints & 0x10000) == 65536) {
            password = true;
        }
        inputType = constraints;
        int fj = constraints & 65535;
        if ((constraints & 0x20000) == 0x20000) {
            readOnly = true;
        } else {
            readOnly = false;
        }

        visible = readOnly;

        if (nativeEditor != null) {
            nativeEditor.setConstraints(constraints);
        }
        keyTable = textKeyTable;
        emailInput = false;
        urlInput = false;

        if ((constraints & 0x10000) == 0x10000) {
            password = true;
        }

        if (fj == 2 || fj == 3) {
            numericInput = true;
            inputMode = 3; // numeric mode
        } else {
            numericInput = false;
        }

        if ((fj == 5) || (fj == 20)) {
            numericInput = true;
            decimalInput = true;
            inputMode = 3; // decimal mode
        } else {
            decimalInput = false;
        }

        if (fj == 1) {
            emailInput = true;
            keyTable = emailKeyTable;
        }

        if (fj == 4) {
            urlInput = true;
        }

        if ((constraints & 0x100000) == 0x100000) {
            inputMode = 1;
            autoCapitalize = true;
        }

        updateInputMode();
        removeCommand(deleteCommand);

        if (attached) {
            getScreen().clearPendingCommands(this);
        }

        if (!readOnly) {
            addCommand(deleteCommand);
        }

        commandHandler = this;

        if (attached) {
            notifyChanged();
        }

        setText2(initialValue);
    }

    public final String getText3() {
        if (password) {
            if (secretText == null) {
                return "";
            }
            return secretText;
        }

        if (text == null) {
            return "";
        }

        return text;
    }

    /**
     * Sets the text displayed in the TextInput field.
     *
     * @param value the new text
     * @see #getText
     */
    public final void setText2(String value) {
        // format amounts with a fixed number of decimal places:
        if ((value != null) && (value.length() > 0)) {
            int i = (inputType & 0xFFFF);
            if (i == 20) {
                int oldLength = value.length();
                int decimals = lockPosition;
                StringBuffer tmpBuffer = new StringBuffer(value.length() + 3);
                char ch;
                int count = 0;
                int tmpIdx = value.length();

                // cycle through the string - re-formatting to the decimal format
                while (--tmpIdx >= 0) {
                    if ((ch = value.charAt(tmpIdx)) >= '0' && ch <= '9') {
                        tmpBuffer.insert(0, ch);
                        if (++count == decimals) {
                            tmpBuffer.insert(0, '.');
                        }
                    }
                }

                // Trims leading zeros until only one digit is left before the point, then pads
                // with zeros up to lockPosition+1 digits. With lockPosition 2, "5" gives "0.05"
                // and "0012" gives "0.12".
                int totalChars = decimals + 1;
                while (count > totalChars && (ch = tmpBuffer.charAt(0)) == '0') {
                    tmpBuffer.deleteCharAt(0);
                    count--;
                }
                while (count < totalChars) {
                    tmpBuffer.insert(0, '0');
                    if (++count == (totalChars - 1)) {
                        tmpBuffer.insert(0, '.');
                    }
                }
                value = tmpBuffer.toString();

                // move the caret by the number of added characters
                if (value.length() > oldLength) {
                    setCaretPosition(caretPosition + value.length() - oldLength);
                }
            }
        }
        if (nativeEditor != null) {
            nativeEditor.setString(value);
        }
        // secretText keeps the real characters and text keeps only asterisks of the same length.
        // Everything that reads the real value must go through getText3 or secretText.
        if (password) {
            secretText = value;

            // build string with appropriate asterisk representations
            if (value != null) {
                int len = value.length();
                StringBuffer asterisks = new StringBuffer(len);
                for (int i = 0; i < len; i++) {
                    asterisks.append('*');
                }
                value = asterisks.toString();
            }
        }

        if (value == null) {
            // set caret positions to assume empty text field
            caretPosition = 0;
            lineIndex = 0;
            caretColumn = 0;
            caretX = 0;
            caretY = 0;
        } else {
            // The caret goes to the end when the field was empty with the caret at 0, when the
            // caret is past the new end, or when the text grew by more than one character at once.
            // Growth by a single character leaves the caret where the caller put it.
            if (caretPosition == 0 && (text == null || text.length() == 0)
                    || caretPosition > value.length()
                    || (text != null && value != null && value.length() > text.length() + 1)) {
                caretPosition = value.length();
            }
        }

        if (attached) {
            updateDeleteCommand(value);
        }

        loadClass(value);

        // An empty field in mode 1 turns auto-capitalization back on, so the next letter typed is
        // a capital.
        if ((value == null) || (value.length() == 0)) {
            if (inputMode == 1) {
                autoCapitalize = true;
            }
        }
    }

    private void updateDeleteCommand(String s) {
        if (!readOnly) {
            // The Delete command is removed when there is nothing before the caret and no
            // multi-tap character is pending. The pending character is marked by pendingChar
            // differing from noPendingChar.
            if (s == null || (caretPosition == 0 && pendingChar == noPendingChar)) {
                removeCommand(deleteCommand);
            } else if (text == null || text.length() == 0 || caretPosition > 0) {
                addCommand(deleteCommand);
            }
        }
    }

    /**
     * Returns the caret's current position.
     *
     * @return the caret position
     * @see #setCaretPosition
     */
    public final int getCaretPosition() {
        return caretPosition;
    }

    /**
     * Sets the caret's current position.
     *
     * @param position the new caret position
     * @see #getCaretPosition
     */
    public final void setCaretPosition(int position) {
        // Without a layout (laidOut false or fullLines null), only the index is stored. The line and
        // pixel fields are worked out in layoutContent.
        caretPosition = position;

        if (laidOut && fullLines != null) {
            int l1 = 0;
            int i2 = 0;
            int l2 = 0;

            // Walks the line lengths, counting trailing whitespace, until the running total
            // reaches position. Lines 5+5 with position 7 give line 1, column 2.
            for (int i = 0; i < lines.length; i++) {
                String tmpStr = fullLines[i];

                if ((l2 += tmpStr.length()) >= position) {
                    l1 = i;
                    i2 = tmpStr.length() - (l2 - position);
                    break;
                }
            }

            lineIndex = l1;
            caretColumn = i2;
            String s = lines[l1];
            String s1;
            if (caretColumn < s.length()) {
                s1 = s.substring(0, caretColumn);
            } else {
                s1 = s;
            }

            // In password mode the caret offset is the width of '*' times the character count,
            // because asterisks are what is painted.
            if (password) {
                caretX = stringWidth2("*") * s1.length();
            } else {
                caretX = stringWidth2(s1);
            }
            spare1 = lineIndex * cursorMoveStep;
            caretY = spare1;
            relayout();
        }
    }

    public void paintContent(int x0, int y0, int w1, int x1, Graphics g) {
        if (readOnly || !attached) {
            super.paintContent(x0, y0, w1, x1, g);
            return;
        }
        int h = x1 - w1;
        if (attached && modeIndicator != null && showMode) {
            int textWidth = modeIndicator.measureWidth(h, h, availableWidth);
            if (modeIndicator.rightAligned) {
                int paintX = x1 - textWidth;
                modeIndicator.paint(paintX, y0, paintX, x1, g);
                x1 = paintX;
            } else {
                modeIndicator.paint(x0, y0, w1, x1, g);
                x0 += textWidth;
                w1 += textWidth;
            }
        }

        // While a password character is still pending, the field is painted in four clipped bands
        // that leave out the caret cell. The pending character is then drawn in clear text in that
        // cell, so the asterisk underneath does not show.
        if (password && !cursorVisible && !numericInput && pendingChar != noPendingChar) {
            // editing a password, i.e. paint the secret textual representations
            // let the most code handle the painting, but we avoid painting the single character
            int cx = getTextX(x0, x1, h);
            int cy = y0 + caretY;

            int tmpClipX = g.getClipX();
            int tmpClipY = g.getClipY();
            int tmpClipW = g.getClipWidth();
            int tmpClipH = g.getClipHeight();

            // left of caret
            g.clipRect(x0, y0, cx - x0, tmpClipH);
            super.paintContent(x0, y0, w1, x1, g);
            // The original clip must be restored after each band, because clipRect only intersects
            // with the current clip.
            g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);

            // right of caret
            int cw = pendingCharWidth;
            int starWidth = charWidth('*');
            if (starWidth > cw) {
                cw = starWidth;
            }
            // The area right of the caret is painted only when the caret cell ends inside the box
            // width.
            if (caretX + cw < layoutWidth) {
                g.clipRect(cx + cw, y0, tmpClipW, tmpClipH);
                super.paintContent(x0, y0, w1, x1, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            // above caret
            if (cy > y0) {
                g.clipRect(tmpClipX, tmpClipY, tmpClipW, cy - tmpClipY);
                super.paintContent(x0, y0, w1, x1, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            // below caret
            int lh = getLineHeight();
            if (caretY + lh < layoutHeight) {
                g.clipRect(x0, cy + lh, tmpClipW, tmpClipH);
                super.paintContent(x0, y0, w1, x1, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            g.setColor(color);
            cy += lh;
            if (layout2 != null) {
                layout2.drawChar(pendingChar, cx, cy, Graphics.LEFT | Graphics.BOTTOM, g);
            } else {
                g.drawChar(pendingChar, cx, cy, Graphics.LEFT | Graphics.BOTTOM);
            }

        } else {
            super.paintContent(x0, y0, w1, x1, g);
        }

        if (wrapped) {
            x0 += scrollOffset;
        }

        if (cursorVisible) {
            g.setColor(cursorColor);
            int cx = getTextX(x0, x1, h);
            int cy = y0 + caretY;

            // While a multi-tap character is pending, the cursor is a filled block the width of
            // the character with the character inverted on it. At other times it is a thin
            // vertical bar.
            if (pendingChar != noPendingChar) {
                // no arrow/'|' cursor but a rectangle (filled) with inverted text color
                int cw = pendingCharWidth;
                // Uses the larger of the pending character's width and '*' width, so the block
                // covers the asterisk painted beneath.
                if (password) {
                    int w = charWidth('*');
                    if (w > cw) {
                        cw = w;
                    }
                }
                int ch = getLineHeight();
                drawCursorGeneric(g, cx, cy, cw, ch, pendingChar);
            } else {
                // draw std i-cursor ("|")
                g.drawLine(cx, cy, cx, cy + getLineHeight() - 2);
            }
        }
    }

    private void drawCursorGeneric(Graphics g, int x, int y, int w, int h, char drawChar)
    {
        g.fillRect(x, y, w, h);
        g.setColor(GraphicsUtil.invert(g.getColor()));

        if (layout2 == null)
        {
            g.drawChar(drawChar, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            y += h;
            layout2.drawChar(drawChar,
                    x, y, Graphics.LEFT | Graphics.BOTTOM, g);
        }
    }


    private int getTextX(int i, int j, int k) {

        int x;

        if (centered) {
            // Centered text offsets by half of the space left over (k minus caretLineWidth) before
            // adding the caret span.
            x = i + (k - caretLineWidth >> 1) + caretX;
        } else if (rightAligned) {
            x = j - caretLineWidth + caretX;
        } else {
            x = i + caretX;
        }

        return x;
    }

    /**
     * @param availWidth  Available width in pixels
     * @param availHeight Available height in pixels
     */
    protected void layoutContent(int availWidth, int availHeight, int i2) {
        screen = getScreen();

        // compute space needed for input mode indicator
        if (modeIndicator != null && attached && showMode) {
            int j2 = modeIndicator.measureWidth(availWidth, availHeight, i2);
            availWidth -= j2;
            availHeight -= j2;
        }

        // do regular layout
        super.layoutContent(availWidth, availHeight, i2);

        // validate that indicator fits in
        if (modeIndicator != null && attached && showMode) {
            layoutWidth += modeIndicator.width;
            if (layoutHeight < modeIndicator.height) {
                layoutHeight = modeIndicator.height;
            }
        }

        if (font == null) {
            font = Font.getDefaultFont();
        }

        if (widthRule != null && layoutWidth < widthRule.resolve(availWidth)) {
            layoutWidth = widthRule.resolve(availWidth);
        }

        if (heightRule != null && layoutHeight < heightRule.resolve(availHeight)) {
            layoutHeight = heightRule.resolve(availHeight);
        } else if (layoutHeight < getLineHeight()) {
            layoutHeight = getLineHeight();
        }

        // Vertical caret moves step by one line height plus lineSpacing, and caretY is always
        // a multiple of this step.
        cursorMoveStep = getLineHeight() + defaultGapY;

        if (lines != null && text.length() != 0) {
            int i = lines.length;
            int j = text.length();
            String as[];

            if (fullLines == null || fullLines.length != i) {
                as = new String[i];
            } else {
                as = fullLines;
            }
            boolean flag = false;
            int curCaretPos = caretPosition;
            int k3 = 0;
            for (int j3 = 0; j3 < i; j3++) {
                String s = lines[j3];
                k3 += s.length();

                // fullLines is lines with the one whitespace character that broke each line put back.
                // That makes fullLines lengths add up to text offsets, which the caret arithmetic
                // depends on.
                if (k3 < j) {
                    char c = text.charAt(k3);
                    if (c == ' ' || c == '\t' || c == '\n') {
                        s = new StringBuffer().append(s).append(c).toString();
                        k3++;
                    }
                }
                as[j3] = s;

                if (!flag) {
                    // The caret's line is the first one whose running end passes the caret. A
                    // caret at the exact end of the text counts only for the last line.
                    if (k3 > curCaretPos || (k3 == curCaretPos && j3 == i - 1)) {
                        lineIndex = j3;
                        setCurrentLine(s, s.length() - (k3 - curCaretPos));
                        caretY = lineIndex * cursorMoveStep;
                        flag = true;
                    }
                }
            }

            fullLines = as;
            // When the caret maps to no line, it falls back to the first line, and a space is
            // appended to lines[0].
            if (!flag) {
                lineIndex = 0;
                String s1 = fullLines[lineIndex];
                int l3 = s1.length();
                if (l3 > 0 && s1.charAt(l3 - 1) == '\n') {
                    s1 = s1.substring(0, l3 - 1);
                }
                setCurrentLine(s1, l3);
                caretPosition = caretColumn;
                caretY = 0;
                // This changes the shared lines array, not just a copy.
                lines[0] = new StringBuffer().append(lines[0]).append(" ").toString();
            }
        } else {
            caretX = 0;
            caretY = 0;
            caretPosition = 0;
            caretColumn = 0;
            lineIndex = 0;
            currentLine = "";
            fullLines = null;
            if (wrapped) {
                scrollOffset = 0;
            }
        }

        lastLayoutWidth = 0;
        spare1 = caretY;
        spare2 = layoutWidth;
        spare3 = cursorMoveStep;

        screen = getScreen();

        if (attached && parent instanceof ItemList) {
            ((ItemList) parent).scroll(0, this, true);
        }
    }

    private void setCurrentLine(String line, int offsetX) {
        currentLine = line;

        int l = line.length();
        // offsetX is clamped to the line length, so callers may pass a column from a longer line
        // when moving up or down.
        if (offsetX > l) {
            offsetX = l;
        }
        caretColumn = offsetX;
        boolean flag = l > 0 && line.charAt(l - 1) == '\n';
        boolean lineBreak = false;

        String s;
        // A caret at the end of the line, or just before a trailing '\n', counts as a line break.
        // The newline is then left out of the width.
        if (offsetX == l || (flag && offsetX == (l - 1))) {
            lineBreak = true;
            if (flag) {
                s = line.substring(0, l - 1);
            } else {
                s = line;
            }
        } else {
            s = line.substring(0, offsetX);
        }

        if (password) {
            caretX = stringWidth2("*") * s.length();
        } else {
            caretX = stringWidth2(s);
        }

        if (centered || rightAligned) {
            if (lineBreak) {
                caretLineWidth = caretX;
            } else {
                caretLineWidth = stringWidth2(line);
            }
        }

        if (wrapped) // scrolling:
        {
            // When the caret passes the visible width, the text is scrolled left so the caret plus
            // one character and a 5-pixel margin stay visible.
            if (caretX > clipWidth) {
                scrollOffset = clipWidth - caretX - pendingCharWidth - 5;
            } else {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Returns the item's type name.
     *
     * @return "textfield"
     */
    protected final String getDefaultTitle() {
        return "textfield";
    }

    public void setStyle(PropertyMap styleAttribs) {
        super.setStyle(styleAttribs);

        if (font == null) {
            font = Font.getDefaultFont();
        }
    }

    public final void applyStyle(PropertyMap styleAttrs, boolean flag) {
        super.applyStyle(styleAttrs, flag);
        // Style attribute 30 sets the cursor color. Without it, the text color is used once, only
        // while cursorColor still holds -1.
        IndexRef indexRef = styleAttrs.getLazyInt(30);
        if (indexRef != null) {
            cursorColor = indexRef.resolve();
        } else if (cursorColor == -1) {
            cursorColor = color;
        }
    }

    private boolean isAcceptable(char c, int index, String s) {
        // Outside email input, every character is accepted.
        if (!emailInput) {
            return true;
        }
        char c1 = Character.toLowerCase(c);
        boolean flag = (c >= '0' && c <= '9') || (c1 >= 'a' && c1 <= 'z');
        if (!flag) {
            boolean flag1 = true;
            int j = -1;
            int k = caretPosition;
            int i1;

            if (s != null) {
                // Narrows s to the separator-delimited address that contains the caret. k is meant
                // to track the caret's offset within that address.
                while ((i1 = s.indexOf(separator)) != -1) {
                    if (i1 >= k) {
                        s = s.substring(0, i1);
                        break;
                    }
                    s = s.substring(i1 + 1);
                    k -= i1 + 1;
                }

                j = s.indexOf('@');
                // Once an '@' comes before the caret, only letters, digits and "._-" are accepted
                // in the domain part.
                if (j != -1 && j < k) {
                    flag1 = false;
                }
            }

            if (flag1) {
                boolean flag2 = false;
                if (s == null || k == 0) {
                    flag2 = true;
                }

                int k1 = ".-_@!#$%&'*+/=?^`{|}~".indexOf(c);
                // In the local part, the symbol must be in the allowed set. '.' and '@' cannot
                // start an address, and a second '@' is rejected.
                int f = (k1 == -1 || (c == '.' && flag2) || (j != -1 && c == '@' && j != k) || (c == '@' && flag2) ? 0 : 1);

                if (f != 0) {
                    flag = true;
                }
            } else {
                int l = "._-".indexOf(c);
                if (l != -1) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    private void commitPendingChar() {
        String s;
        if (password) {
            s = secretText;
        } else {
            s = text;
        }
        char c = pendingChar;
        if (!isAcceptable(c, caretPosition, s)) {
            return;
        }
        // Committing marks nothing pending (pendingChar = noPendingChar) and moves the caret past a
        // character that insertChar has already put into the text.
        pendingChar = noPendingChar;
        caretPosition++;
        caretColumn++;
        if (password) {
            caretX = caretX + stringWidth2("*");
        } else {
            caretX += pendingCharWidth;
        }
        boolean flag = autoCapitalize;
        // Auto-capitalization is turned back on after a space in mode 1 or while it was already
        // on, and after a '.' unless the input is email or URL or constraint bit 0x400000 is set.
        // Any other character turns it off.
        if (!((inputMode == 1 || autoCapitalize) && c == ' ') && (c != '.' || emailInput || urlInput || (inputType & 0x400000) == 0x400000)) {
            autoCapitalize = false;
        } else {
            autoCapitalize = true;
        }
        boolean flag1 = false;
        if (autoCapitalize != flag) {
            flag1 = true;
        }
        // Mode 1 capitalizes only one letter and then falls back to lowercase mode 0.
        if (inputMode == 1) {
            inputMode = 0;
        }
        if (flag1) {
            updateInputMode();
        }
        notifyAction();
    }

    private void insertChar(char c, boolean flag, boolean flag1) {
        // The maxLength check applies only when inserting (flag). Overwriting the pending cell in
        // place cannot make the text longer.
        if (flag && text != null && text.length() >= maxLength) {
            return;
        }
        String s = getText3();
        int i = caretPosition;
        if (!isAcceptable(c, i, s)) {
            return;
        }
        if (s == null || s.length() == 0) {
            s = new StringBuffer().append("").append(c).toString();
        } else if (flag) {
            StringBuffer stringbuffer = new StringBuffer(s.length() + 1);
            stringbuffer.append(s.substring(0, i)).append(c);
            if (i < s.length()) {
                stringbuffer.append(s.substring(i));
            }
            s = stringbuffer.toString();
        } else {
            // Overwrite mode replaces the character at the caret, which is the still-pending
            // multi-tap character, instead of inserting after it.
            StringBuffer stringbuffer1 = new StringBuffer(s.length());
            stringbuffer1.append(s.substring(0, i)).append(c);
            if (i < s.length() - 1) {
                stringbuffer1.append(s.substring(caretPosition + 1));
            }
            s = stringbuffer1.toString();
        }
        // flag1 commits at once: the caret advances and nothing is left pending. Otherwise the
        // character stays pending under the caret until a timeout or another key.
        if (flag1) {
            caretPosition++;
            caretColumn++;
            if ((inputMode == 1 || autoCapitalize) && c == ' ' || (c == '.') && (!emailInput) && (!urlInput)) {
                autoCapitalize = true;
            } else {
                autoCapitalize = false;
            }
            if (inputMode == 1) {
                inputMode = 0;
            }
            pendingChar = noPendingChar;
        }
        setText2(s);
        if (!flag1) {
            // When the first pending character becomes the whole text, setText2 moves the caret to
            // the end. It is put back to 0 so the caret stays on that character.
            if (s.length() == 1) {
                caretPosition = 0;
            }
        } else {
            notifyAction();
        }
    }

    private void updateInputMode() {
        if (readOnly || !showMode) {
            return;
        }
        String label;
        // Modes: 0 lower, 1 one capital, 2 all capitals, 3 digits, 4 native editor. Any other
        // value shows "123".
        switch (inputMode) {
            case 0:
                label = "abc";
                if (autoCapitalize) {
                    label = "Abc";
                }
                break;
            case 1:
                label = "Abc";
                break;
            case 2:
                label = "ABC";
                break;
            case 4:
                label = "Nat.";
                break;
            default:
                label = "123";
        }
        // The indicator is created on first use and a relayout is needed because it takes up
        // width. After that only its label changes.
        if (modeIndicator == null) {
            modeIndicator = new TextItem(null, label, AppContext.inputModeStyle);
            modeIndicator.screen = getScreen();
            modeIndicator.parent = this;
            relayout();
        } else {
            modeIndicator.setText(label);
        }
    }

    public void handle(long pointer, Clip event) {
        super.handle(pointer, event);
    }

    public final boolean isPaintable() {
        if (!attached) {
            return false;
        }
        long systime = System.currentTimeMillis();
        // Polled to decide repainting. Besides toggling the cursor, it commits a multi-tap
        // character after 1000 ms without a key held, and runs held-clear autorepeat.
        synchronized (lock) {
            if (pendingChar != noPendingChar) {
                // commit the pending char after a pause in key input:
                if (!keyHeld) {
                    if ((systime - lastKeyTime) >= 1000) {
                        commitPendingChar();
                    }
                }
            } else if (keyHeld) {
                // autorepeat for clear-key on input line:
                if ((repeatCount != 0) && (repeatCount % 3 == 0)) {
                    if (text != null && caretPosition > 0) {
                        if (repeatCount >= 9) {
                            // delete entire line:
                            if ((text != null) && (text.length() > 0)) {
                                setText2((String) null);
                                notifyAction();
                            }
                        } else if (caretPosition > 0) {
                            // remove the current word:

                            String t = getText3();

                            int i = caretPosition - 1;
                            // Scans back to the previous space but stops at index 0, so the first
                            // word is removed entirely. The space before the caret's word is
                            // removed with it.
                            while ((t.charAt(i) != ' ') && (i > 0)) {
                                i--;
                            }
                            StringBuffer u = new StringBuffer();
                            u.append(t.substring(0, i));
                            u.append(t.substring(caretPosition));
                            setText2(u.toString());
                            notifyAction();
                        }
                    }
                }
            }
        }

        if ((!cursorEnabled) || readOnly) {
            return false;
        }

        // The cursor toggles at most once every 500 ms. Returning true asks for a repaint.
        if ((systime - flashTime) > 500) {
            flashTime = systime;
            cursorVisible = !cursorVisible;
            return true;
        }
        return false;
    }

    protected boolean handleTouch(int keyCode, int gameAction) {
        handledKey = false;
        boolean handled = false;
        boolean isNativeEditorEnabled = (inputMode == 4); // natural language mode
        // In native-editor mode, navigation keys are passed on, except when the code is the digit
        // key that shares the direction (2, 8, 4, 6). Fire is passed on too, unless backspace is
        // allowed.
        if (isNativeEditorEnabled
                && ((gameAction == 1 && keyCode != 50)
                || (gameAction == 6 && keyCode != 56)
                || (gameAction == 2 && keyCode != 52)
                || (gameAction == 5 && keyCode != 54)
                || ((gameAction != 8 || !allowBackspace) && ContainerScreen.isGameAction(keyCode, gameAction)))) {
            // allow navigation etc.:
            return false;
        }
        // normal handling of key event:
        keyHeld = true;
        // In mode 4 every key except the mode-switch key opens the full-screen native editor.
        if (isNativeEditorEnabled && (keyCode != modeSwitchKey)) {
            showNativeEditor();
            return true;
        }
        synchronized (lock) {
            if (readOnly) {
                return false;
            }
            if ((keyCode == -8) || (keyCode == 8)) { // delete/clear + backspace
                handled = backspace();
            }
            if (!handled && (keyCode != modeSwitchKey)) {
                handled = insertKey(keyCode, gameAction);
            }
            if (!handled && (gameAction == 1 || gameAction == 6
                    || gameAction == 2 || gameAction == 5 || gameAction == 8)) {
                if (fullLines != null) {
                    final char pending = pendingChar;
                    // wasPending is true while a character is still pending. It is committed before
                    // any cursor movement so the caret arithmetic works on settled text.
                    final boolean wasPending = (pending != noPendingChar);

                    if (wasPending) {
                        commitPendingChar();
                    }

                    if (getScreen().isSelectAction(keyCode, gameAction) && (defaultCommand != null) && (commandHandler != null)) {
                        commandHandler.onCommand(defaultCommand, this);
                        handled = true;

                    } else if ((gameAction == 1) && (keyCode != 50)) {
                        if (lineIndex != 0) {
                            lineIndex--;
                            caretY -= cursorMoveStep;
                            spare1 = caretY;

                            String tmpLine = fullLines[lineIndex];

                            int prevLineStart = caretColumn;
                            setCurrentLine(tmpLine, caretColumn);
                            // Moving up keeps the column. The caret drops by the old column plus
                            // the rest of the previous line, which is the length of that line in
                            // fullLines.
                            int charsSoFar = prevLineStart + (currentLine.length() - caretColumn);
                            caretPosition -= charsSoFar;

                            lastLayoutWidth = 0;
                            spare1 = lineIndex * cursorMoveStep;

                            updateDeleteCommand(text);
                            handled = true;
                        } else {
                            handled = false;
                        }

                    } else if ((gameAction == 6) && (keyCode != 56)) {
                        if ((lines != null) && (lineIndex < lines.length - 1)) {
                            String tmpLine = currentLine;
                            int lineLen = tmpLine.length();

                            lineIndex++;
                            caretY += cursorMoveStep;
                            spare1 = caretY;

                            // Moving down adds the rest of the current line plus the new column,
                            // clamped by setCurrentLine.
                            int prevLineStart = lineLen - caretColumn;
                            setCurrentLine(fullLines[lineIndex], caretColumn);
                            int charsSoFar = prevLineStart + caretColumn;
                            caretPosition += charsSoFar;
                            spare1 = (lineIndex * cursorMoveStep);
                            updateDeleteCommand(text);
                            handled = true;

                        } else {
                            handled = false;
                        }

                    } else if ((gameAction == 2) && (keyCode != 52)) {
                        int i = caretColumn;

                        if (i > 0) {
                            caretPosition--;
                            i--;
                            setCurrentLine(currentLine, i);
                            updateDeleteCommand(text);
                            handled = true;
                        } else {
                            if (lineIndex > 0) {
                                lineIndex--;
                                String s3 = fullLines[lineIndex];
                                int k1 = s3.length();
                                // When the previous line ends with '\n', the caret stops before
                                // the newline instead of after it.
                                boolean flag1 = (s3.charAt(k1 - 1) == '\n');
                                if (flag1) {
                                    caretPosition--;
                                    k1--;
                                }
                                setCurrentLine(s3, k1);
                                caretY -= cursorMoveStep;
                                spare1 = caretY;
                                updateDeleteCommand(text);
                                handled = true;

                            } else {
                                handled = false;
                            }
                        }

                    } else if ((gameAction == 5) && (keyCode != 54)) {
                        if (wasPending) {
                            handled = true;
                        } else {
                            boolean flag1 = currentLine.length() > caretColumn && currentLine.charAt(caretColumn) == '\n';

                            // Moving right stays on the line unless the next character is a '\n'.
                            // At the line end it wraps to the next line, stepping over the
                            // newline.
                            if (currentLine.length() > (caretColumn) && !flag1) {
                                caretColumn++;
                                caretPosition++;
                                setCurrentLine(currentLine, caretColumn);
                                updateDeleteCommand(text);
                                handled = true;

                            } else {
                                if (lineIndex < fullLines.length - 1) {
                                    lineIndex++;

                                    if (flag1) {
                                        caretPosition++;
                                    }

                                    currentLine = fullLines[lineIndex];
                                    if (wasPending) {
                                        if (password) {
                                            caretX = stringWidth2("*");
                                        } else {
                                            caretX = stringWidth2(String.valueOf(pending));
                                        }
                                        caretColumn = 1;
                                    } else {
                                        setCurrentLine(currentLine, 0);
                                    }

                                    caretY += cursorMoveStep;
                                    spare1 = caretY;
                                    updateDeleteCommand(text);
                                    handled = true;

                                } else {
                                    if (wasPending) {
                                        if (password) {
                                            caretX = caretX + stringWidth2("*");
                                        } else {
                                            caretX += pendingCharWidth;
                                        }

                                        caretColumn++;
                                        caretPosition++;
                                        updateDeleteCommand(text);
                                        handled = true;

                                    } else {
                                        handled = false;
                                    }
                                }
                            }
                        }

                    } else {
                        handled = false;
                    }
                }

                if (!handled) // maybe we must invoke the SELECT command:
                {
                    // When no movement took place, the select key fires the item's command.
                    if ((getScreen().isSelectAction(keyCode, gameAction)) && (defaultCommand != null)) {
                        startPress();
                        handled = true;
                    }
                }
            }
            handledKey = handled;
            return handled;
        }
    }

    private boolean insertKey(int keyCode, int gameAction) {
        int i = (text == null ? 0 : text.length());
        // Starts from the key code as a character, then prefers a one-character key name from
        // Preferences, so keyboards that name their keys type those names.
        char c = (char) ((keyCode - 32) + ' ');
        // check whether the keypressed should be treated as regular letter input:
        try {
            String keyName = MainCanvas.instance.getKeyName(keyCode);
            if (keyName != null && keyName.length() == 1) {
                c = keyName.charAt(0);
            }
        } catch (IllegalArgumentException e) {
        }
        if (!symbolsShown) {
            // symbolsShown latches true once a printable non-digit that is not '*' or '#' arrives,
            // which shows that a full keyboard is present. Its keys are then inserted directly
            // instead of multi-tapped.
            symbolsShown = (keyCode >= 32) && ((keyCode < '0') || (keyCode > '9')) // don't count symbol digits as symbol chars!
                    && (keyCode != 35) && (keyCode != 42) && (keyCode <= 126) && (!ContainerScreen.isGameAction(keyCode, gameAction));
        }
        if ((keyCode >= 32) && symbolsShown && (inputMode != 3) && (!numericInput)
                && (((c >= 'a') && (c <= 'z')) ||
                // exclude certain keys from being interpreted as letters:
                (
                        ((gameAction != 1) || (c == '2') || (keyCode != MainCanvas.instance.getKeyCode(1)))
                        && ((gameAction != 6) || (c == '8') || (keyCode != MainCanvas.instance.getKeyCode(6)))
                        && ((gameAction != 2) || (c == '4') || (keyCode != MainCanvas.instance.getKeyCode(2)))
                        && ((gameAction != 5) || (c == '6') || (keyCode != MainCanvas.instance.getKeyCode(5)))))) {
            if ((autoCapitalize) || (inputMode == 2)) // capitals mode
            {
                c = Character.toUpperCase(c);
            }

            // The simple case: a key was pressed that has no multi-tapping:
            insertChar(c, true, true);

            return true;
        }

        if ((inputMode == 3) && (!readOnly)) {
            // numeric mode, insert the digits (i.e. 0-9)
            // and optionally reuse * or # for decimal dot:
            if (keyCode >= '0' && keyCode <= '9') {
                // A digit is dropped once the text is at maxLength. The key still counts as
                // handled so it does not move focus.
                if (i >= maxLength) {
                    return true;
                }
                insertChar(Integer.toString(keyCode - '0').charAt(0), true, true);
                return true;
            } else if ((decimalInput)
                    && (((i < maxLength)
                    && ((keyCode == 35) || (keyCode == 42))
                    && (text == null || text.indexOf('.') == -1)))) {
                insertChar('.', true, true);
                return true;
            }
        }
        if ((numericInput) || (readOnly)) {
            return false;
        }
        // we have multitapping, i.e. a key can be pressed several times in close succession:
        if ((i < maxLength) || ((i == maxLength) && ((pendingChar != noPendingChar) && (keyCode == lastKeyCode)))) {
            if (!((keyCode >= '0' && keyCode <= '9') || (keyCode == 35) || (keyCode == 42))) {
                return false;
            }
            String s4;
            if (keyCode == 35) {
                s4 = poundKeyChars;
            } else if (keyCode == 42) {
                s4 = starKeyChars;
            } else {
                // Digits map through keyTable (emailKeyTable for email), '*' maps to starKeyChars and '#'
                // to poundKeyChars. poundKeyChars is null unless the constructor set it, and then '#' is
                // ignored.
                s4 = keyTable[keyCode - '0'];
            }
            if (s4 == null || s4.length() == 0) {
                return false;
            }
            lastKeyTime = System.currentTimeMillis();
            int charCount = s4.length();
            boolean firstCharOfKey = false;

            if ((keyCode == lastKeyCode) && (pendingChar != noPendingChar)) {
                // Same key pressed again: cycle to the next character of the key:
                tapIndex++;
                // Repeated presses wrap around the key's characters. Three presses of '2' go a, b,
                // c and a fourth gives '2'.
                if (tapIndex >= charCount) {
                    tapIndex = 0;
                }
            } else {
                // another key was pressed:
                if (pendingChar != noPendingChar) {
                    // commit the pending char of the previous key:
                    commitPendingChar();
                    // Committing may have filled the field, and then the new key's character is
                    // dropped.
                    if ((i + 1) > maxLength) {
                        return true;
                    }
                }
                firstCharOfKey = true;
                tapIndex = 0;
                lastKeyCode = keyCode;
            }
            char ch = s4.charAt(tapIndex);
            if ((inputMode == 2) || (autoCapitalize)) // caps mode
            {
                ch = Character.toUpperCase(ch);
            }

            pendingCharWidth = charWidth(ch);
            pendingChar = ch;

            // A key with only one character has nothing to cycle, so it is committed at once.
            if (charCount == 1) { // if there are single char mapped to the key, just let it in
                insertChar(ch, true, true);
            } else {
                // The first press inserts a pending character. Later presses overwrite it in
                // place.
                insertChar(ch, firstCharOfKey, false);
            }

            return true;
        }
        return false;
    }

    private boolean backspace() {

        if (readOnly) {
            return false;
        }
        if (text != null && text.length() > 0) {
            return deleteChar();
        }
        return false;
    }

    protected final boolean handleDrag(int keyCode, int gameAction) {
        if ((keyCode >= '0') && (keyCode <= '9')) { // number entry keys
            if (numericInput || (inputMode == 3)) // numeric mode
            {
                // holding 0 on a leading 0 replaces it with "+":
                if (keyCode == 48 && inputMode == 3
                        && (caretPosition == 1) && text.charAt(0) == '0') {
                    String s2;
                    if ((s2 = getText3()).length() > 0 && s2.charAt(0) == '0') {
                        s2 = s2.substring(1);
                    }
                    setText2("+" + s2);
                    return true;
                }
                return false;
            }
            int i = (text == null ? 0 : text.length());
            // Holding a digit key in text mode types the digit itself as a pending character, in
            // place of the letter the tap produced. The length may reach maxLength+1 for this.
            if ((!readOnly) && (i <= maxLength)) // allow one more char than max (for multitapping)
            {
                lastKeyTime = System.currentTimeMillis();
                char c1 = Integer.toString(keyCode - '0').charAt(0);
                pendingCharWidth = charWidth(c1);
                if (c1 != pendingChar) {
                    pendingChar = c1;
                    insertChar(c1, false, false);
                }
                return true;
            }
        }
        if (keyCode == -8 && caretPosition > 0 && text != null) {
            // we might want to implement a kind-of autorepeat when
            // the clear button is held/pressed for a longer period of time:
            repeatCount++;
        }
        return false;
    }

    protected boolean handleCommandKey(int keyCode, int gameAction) {
        // Eats the key release that follows closing the native editor, so it is not handled twice.
        if (skipCommandAction) {
            skipCommandAction = false;
            return true;
        }
        keyHeld = false;
        repeatCount = 0;

        boolean clearKey = (keyCode == -8);

        if (keyCode == modeSwitchKey && !numericInput && !readOnly) {
            // switch input mode:
            boolean switched = false;

            if (keyCode == modeSwitchKey && !numericInput && !readOnly) {
                // The switch cycles: lowercase with capitals on, then plain lowercase, then 1, 2,
                // 3, 4 (native editor), then back to 0. The mode chosen decides auto-capitalization.
                if (autoCapitalize && inputMode == 0)
                {
                    autoCapitalize = false;
                } else {
                    inputMode++;
                }

                if (inputMode > 4) {
                    inputMode = 0;
                }
                updateInputMode();
                if (pendingChar != noPendingChar) {
                    commitPendingChar();
                }
                autoCapitalize = inputMode == 1;
                switched = true;

            } else {
                switched = false;
            }

            if (switched || clearKey) {
                return true;
            }

            return false;
        }
        if (!handledKey) {
            if (clearKey) {
                return true;
            }
            if (!super.handleCommandKey(keyCode, gameAction)) {
                return false;
            }
        }
        return true;
    }

    protected boolean tryPointerUp(int x, int y) {
        // Amount fields (type 20) do not open the native editor when tapped.
        if (containsLocal(x, y) && (inputType & 0xFFFF) != 20) {
            endPress();
            showNativeEditor();
            return true;
        }
        return super.tryPointerUp(x, y);
    }

    /**
     * @return true when the deletion was successful
     */
    private synchronized boolean deleteChar() {

        String txt;
        if (password) {
            txt = secretText;
        } else {
            txt = text;
        }

        int i = caretPosition;
        // With a character pending, the character under the caret is removed and the caret stays
        // put. Otherwise the character before the caret is removed.
        if (pendingChar != noPendingChar) {
            String s = new StringBuffer().append(txt.substring(0, i)).append(txt.substring(i + 1)).toString();
            pendingChar = noPendingChar;
            caretPosition = i;
            setText2(s);
            return true;

        } else if (i > 0 && txt.length() > 0) {
            i--;
            String s = new StringBuffer().append(txt.substring(0, i)).append(txt.substring(i + 1)).toString();
            caretPosition = i;
            setText2(s);

            notifyAction();

            return true;

        } else {
            return false;
        }
    }


    private void showNativeEditor() {
        // The native editor is created once with the real text (secretText for passwords). Later
        // openings reuse it.
        if (nativeEditor == null) {
            String s = (password ? secretText : text);
            nativeEditor = new TextInput(hint, s, maxLength, inputType);
            nativeEditor.attachCommand(AppContext.okCommand);
            if (!readOnly) {
                nativeEditor.attachCommand(AppContext.cancelCommand);
            }
            nativeEditor.setCommandHandler(this);

            if ((inputType & 0x400000) == 0x400000) {
                nativeEditor.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
        }
        // Remembers which screen to go back to when the native editor closes.
        if (AppContext.activeScreen != null) {
            screen = AppContext.activeScreen;
        } else if (screen == null) {
            screen = getScreen();
        }
        AppContext.canvas.showScreen(nativeEditor);
    }

    public void commandAction(AppCommand cmd, Displayable2 displayable) {
        if (cmd == AppContext.cancelCommand) {
            nativeEditor.setString(password ? secretText : text);
            // Cancel puts the editor back to the current text. Both Cancel and OK set
            // skipCommandAction to swallow the next key release.
            skipCommandAction = true;
        } else if (!readOnly) {
            setText2(nativeEditor.getString());
            setCaretPosition(text == null ? 0 : text.length());
            notifyAction();
            skipCommandAction = true;
        }
        AppContext.canvas.showScreen(screen);
    }

    public final void setListener(CommandListener2 commandlistener2) {
        commandListener = commandlistener2;
    }

    public final void onCommand(AppCommand command, Widget i) {
        if (command == deleteCommand) {
            if (text != null && text.length() > 0) {
                backspace();
                return;
            }
        } else if (command == clearCommand) {
            setText2((String) null);
            notifyAction();
        } else if (commandListener != null) {
            commandListener.onCommand(command, i);
        } else {
            ContainerScreen m = getScreen();
            if (m != null) {
                CommandHandler l = m.listener;
                if (l != null) {
                    l.commandAction(command, m);
                }
            }
        }

        // Runs after the dispatch above, so switchCommand also reaches the listeners.
        if (command == switchCommand) {
            symbolsShown = !symbolsShown;
        }
    }

    protected PropertyMap resolveStyle(PropertyMap newStyleAttrs, int inherit) {
        updateInputMode();

        // move the caret to the end of the text
        setCaretPosition(getText3().length());

        PropertyMap attrs = super.resolveStyle(newStyleAttrs, inherit);
        updateDeleteCommand(text);
        return attrs;
    }

    protected final void onShow() {
        updateDeleteCommand(text);
        super.onShow();
    }

    protected final void onHide() {
        // A pending multi-tap character is committed when the item is hidden, so it does not stay
        // pending unseen.
        if (pendingChar != noPendingChar) {
            // commit last pending char:
            commitPendingChar();
        }
        super.onHide();
    }

}
