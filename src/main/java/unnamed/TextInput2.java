/*
 * Turns keypad and keyboard presses into edits of one text value for a form item, and draws the
 * text, a blinking caret and an input-mode label. Digit keys either cycle through per-key
 * character tables (multi-tap), with the current choice held as a pending character under a block
 * cursor, or insert directly in numeric mode and on full keyboards. Text changes go through
 * setValue, which formats amount-type values, keeps a password's real characters in secretText
 * while asterisks are shown, and places the caret. layoutContent then derives per-line caret
 * fields, and the arrow-key code updates these step by step. isPaintable shares the lock object
 * with the key handlers; it commits a pending character after a pause and runs clear-key
 * autorepeat, while a full-screen TextInput can take over editing and report back through
 * commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own command receiver: onCommand serves the item's own commands such as Delete, and
 * commandAction receives OK and Cancel from the full-screen editor.
 */
public class TextInput2 extends TextItem implements CommandHandler, CommandListener2 {

    /**
     * The commands are static and shared by every instance, so onCommand recognises them by
     * reference comparison.
     */
    private static AppCommand clearCommand = new AppCommand("Clear", Command.ITEM, 8);
    private static AppCommand deleteCommand = new AppCommand("Delete", Command.ITEM, 1);
    /**
     * Choosing this command flips the static symbolsShown, so direct letter input turns on or off
     * for all instances at once.
     */
    private static AppCommand switchCommand = new AppCommand("Switch keyboard", Command.ITEM, 1);

    /**
     * Upper bound on the shown text length; insertion paths compare text.length() against it, so
     * it counts characters including a pending one.
     */
    private int maxLength;
    /**
     * Full constraint word, with the kind in the bits under TextField.CONSTRAINT_MASK and flag
     * bits above them.
     */
    private int inputType;
    /**
     * -1 means no cursor colour has been resolved yet; applyStyle falls back to the text colour
     * only in that state.
     */
    private int cursorColor = -1;

    /**
     * Marker value: nothing is pending exactly when pendingChar equals noPendingChar. The
     * constructor sets both to '|'.
     */
    private char noPendingChar;
    /**
     * Multi-tap character currently chosen and already stored in the text at caretPosition, but
     * not yet passed by the caret.
     */
    private char pendingChar;
    /**
     * Blink phase, flipped by isPaintable. While it is false, paintContent draws no cursor.
     */
    protected boolean cursorVisible;
    /**
     * Time of the last blink toggle; isPaintable toggles once more than 500 ms have passed.
     */
    private long flashTime;
    protected String hint;

    /**
     * Real characters of a password value, while text holds the same number of asterisks. It stays
     * null for non-password fields.
     */
    private String secretText;

    private boolean password;

    private CommandListener2 commandListener;

    /**
     * Current mode: 0 lowercase, 1 initial capital, 2 capitals, 3 digits, 4 full-screen editor,
     * going by the labels in updateInputMode.
     */
    private int inputMode;
    /**
     * True from key press to key release. While it is true, isPaintable does not commit the
     * pending character and runs clear-key autorepeat instead.
     */
    private boolean keyHeld;

    /**
     * Key that cycles inputMode on release. It is fixed once for the class in the static block,
     * and handleKeyPress never passes it to insertKey.
     */
    private static int modeSwitchKey;

    /**
     * When true, the next typed letter is upper-cased. Committing characters sets and clears it by
     * the rules in commitPendingChar and insertChar.
     */
    private boolean autoCapitalize;

    /**
     * Visual lines with the break character that ended each one put back, so their lengths add up
     * to offsets into the text. It is null when there is no text.
     */
    private String[] fullLines;
    /**
     * Entry of fullLines that holds the caret, as passed to setCurrentLine.
     */
    private String currentLine;

    /**
     * Offset of the caret in the whole value; with a pending character it points at that
     * character.
     */
    private int caretPosition;
    /**
     * Caret offset within currentLine; setCurrentLine clamps it to the line length.
     */
    private int caretColumn;
    private int lineIndex;
    /**
     * Pixel width that getTextX uses for centred or right-aligned text. It is updated only when
     * one of those alignments is active.
     */
    private int caretLineWidth;

    /**
     * Caret pixel offsets from the text origin; caretY is lineIndex times cursorMoveStep.
     */
    private int caretX;
    private int caretY;

    /**
     * Width of the pending character's cell, which is also the width the caret advances on commit
     * outside password mode.
     */
    private int pendingCharWidth;
    /**
     * Key of the last multi-tap press; a repeat press of the same key while a character is pending
     * cycles instead of starting a new cell.
     */
    private int lastKeyCode;
    /**
     * Time of the last multi-tap or held-digit input; isPaintable commits the pending character
     * 1000 ms after it.
     */
    private long lastKeyTime;
    /**
     * Index into the current key's character string; it wraps to 0 past the end.
     */
    private int tapIndex;

    /**
     * Counts held-key repeats of key -8 while the caret is past 0. It is reset on release and read
     * in steps of three by isPaintable.
     */
    private long repeatCount;

    /**
     * Separates several addresses in one value; isAcceptable checks only the address around the
     * caret.
     */
    protected char separator = ';';

    /**
     * Full-screen editor, created on first use by showNativeEditor and reused afterwards.
     */
    private TextInput nativeEditor;
    /**
     * Set after the full-screen editor closes with a value, so the next key release is consumed by
     * handleKeyRelease and does nothing else.
     */
    private boolean skipCommandAction = false;
    /**
     * Read only in the mode-4 key filter, where it decides whether FIRE on a soft key still opens
     * the editor.
     */
    private boolean allowBackspace = true;

    protected boolean cursorEnabled = true;
    private boolean readOnly;
    /**
     * When false, updateInputMode makes no label, and layout and painting reserve no space for
     * one.
     */
    private boolean showMode = true;

    private boolean forceShowMode = false;

    /**
     * Result of the last handleKeyPress, which handleKeyRelease uses to decide whether the release
     * goes to the superclass.
     */
    private boolean handledKey;

    // digits after the decimal point for amount input
    private int lockPosition = 2;


    static {
        // '#' is the default mode-switch key; the test below moves it to '*' for platform ids 4
        // and 2. The constructor runs the same test to put space on '#'.
        int switchKey = Canvas.KEY_POUND;

        int platform = PlatformDetector.getPlatformId();
        if (platform == 4 || platform == 2) {
            switchKey = Canvas.KEY_STAR;
        }

        modeSwitchKey = switchKey;
    }

    // key to special chars table:
    private static String specialChars = ".,!?\u00bf:/()@_-+1'\";";

    /**
     * Multi-tap strings list letters first, then the digit, then extras, in cycling order. For
     * example, pressing 2 four times in a row gives a, b, c and then 2.
     */
    private static String keyChars2 = "abc2\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7";
    private static String keyChars3 = "def3\u00e8\u00e9\u00ea\u00eb";
    private static String keyChars4 = "ghi4\u00ec\u00ed\u00ee\u00ef";
    private static String keyChars5 = "jkl5";
    private static String keyChars6 = "mno6\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6";
    private static String keyChars7 = "pqrs7\u00df";
    private static String keyChars8 = "tuv8\u00f9\u00fa\u00fb\u00fc";
    private static String keyChars9 = "wxyz9\u00fd";

    /**
     * Key 0 gives a space, then 0. On platforms where '#' is the space key, the constructor
     * replaces this with "0".
     */
    private static String keyChars0 = " 0";
    private static String starKeyChars = ".,!?\u00bf:/@_-+1'\";";

    /**
     * Stays null unless the constructor moves space to '#'. While it is null, insertKey ignores
     * '#' as a multi-tap key.
     */
    private static String poundKeyChars = null;

    /**
     * Indexed by keyCode - '0'. The array is static and the constructor writes slot 0, so that
     * change reaches every instance.
     */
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

    /**
     * Email variant: keys 0 and 1 give address symbols and then their digit, and no key offers
     * accented letters.
     */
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

    /**
     * Either textKeyTable or emailKeyTable, chosen by the constructor from the constraint kind.
     */
    private String[] keyTable;

    /**
     * Set for numeric, phone, decimal and type-20 fields. It blocks multi-tap and mode switching,
     * so only digits and, with decimalInput, '.' are entered.
     */
    private boolean numericInput;
    private boolean decimalInput;
    private boolean emailInput;
    private boolean urlInput;

    /**
     * Vertical distance between caret lines, set in layoutContent to the line height plus
     * defaultGapY.
     */
    private int cursorMoveStep;

    /**
     * Label item for the input mode, created lazily by updateInputMode and painted beside the
     * text.
     */
    private TextItem modeIndicator;
    /**
     * Guards the pending-character and autorepeat state shared by isPaintable and handleKeyPress.
     */
    private Object lock;

    /**
     * Static latch set by insertKey once a printable non-digit key code other than '*' or '#'
     * arrives. From then on, every instance takes letters directly instead of by multi-tap.
     */
    private static boolean symbolsShown;

    /**
     * Derives all input flags from the constraints before the closing setValue, so formatting and
     * masking of the initial value use them.
     */
    public TextInput2(String title, String initialValue, int maxLength, int constraints, PropertyMap styleAttrs) {
        super(title, null, 3, styleAttrs);
        this.lock = new Object();
        this.pendingChar = '|';
        this.noPendingChar = '|';
        // Platform ids 4 and 2 put space on '#'; elsewhere it stays on key 0.
        int spaceKey = Canvas.KEY_NUM0;
        int platform = PlatformDetector.getPlatformId();
        if (platform == 4 || platform == 2) {
            spaceKey = Canvas.KEY_POUND;
        }

        // Both writes change static tables, so the '#'-space layout then applies to every field.
        if (spaceKey == Canvas.KEY_POUND) {
            textKeyTable[0] = keyChars0 = "0";
            poundKeyChars = " ";
        }

        this.inputType = constraints;
        this.maxLength = maxLength;
        // The hint becomes the title of the full-screen editor; "Input" is used when there is no
        // title.
        if (title != null) {
            hint = title;
        } else {
            hint = "Input";
        }

        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            password = true;
        }
        inputType = constraints;
        // Only the bits under CONSTRAINT_MASK pick the field kind; PASSWORD, UNEDITABLE and
        // similar flags are tested on the full word.
        int type = constraints & TextField.CONSTRAINT_MASK;
        if ((constraints & TextField.UNEDITABLE) == TextField.UNEDITABLE) {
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

        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
            password = true;
        }

        // Numeric and phone fields start in mode 3, so insertKey accepts digits there.
        if (type == TextField.NUMERIC || type == TextField.PHONENUMBER) {
            numericInput = true;
            inputMode = 3; // numeric mode
        } else {
            numericInput = false;
        }

        // Decimal and type-20 fields are numeric as well, and additionally accept one '.' typed
        // with '*' or '#'.
        if ((type == TextField.DECIMAL) || (type == 20)) {
            numericInput = true;
            decimalInput = true;
            inputMode = 3; // decimal mode
        } else {
            decimalInput = false;
        }

        // Email fields swap in emailKeyTable, and isAcceptable starts checking address syntax.
        if (type == TextField.EMAILADDR) {
            emailInput = true;
            keyTable = emailKeyTable;
        }

        if (type == TextField.URL) {
            urlInput = true;
        }

        // Checked after the numeric kinds, so this flag overrides their mode 3 with mode 1 when
        // both are given.
        if ((constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD) {
            inputMode = 1;
            autoCapitalize = true;
        }

        // Creates the mode label now, unless the field is read-only or showMode is off.
        updateInputMode();
        // Removing the command first and adding it back only for editable fields leaves Delete on
        // editable fields only.
        removeCommand(deleteCommand);

        if (attached) {
            getScreen().clearPendingCommands(this);
        }

        if (!readOnly) {
            addCommand(deleteCommand);
        }

        // Routes the item's commands to onCommand of this instance.
        commandHandler = this;

        if (attached) {
            notifyChanged();
        }

        setValue(initialValue);
    }

    /**
     * Gives the real value, secretText for passwords rather than the shown asterisks; null becomes
     * "" so callers never see null.
     */
    public final String getValue() {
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
    public final void setValue(String value) {
        // format amounts with a fixed number of decimal places:
        if ((value != null) && (value.length() > 0)) {
            // For constraint type 20, only digits are kept and are re-read with lockPosition
            // decimals. "1234" becomes "12.34", "5" becomes "0.05", "0012" becomes "0.12", and
            // "1.5" becomes "0.15", since a typed point is dropped.
            int type = (inputType & TextField.CONSTRAINT_MASK);
            if (type == 20) {
                int oldLength = value.length();
                int decimals = lockPosition;
                StringBuffer tmpBuffer = new StringBuffer(value.length() + 3);
                char ch;
                int count = 0;
                int tmpIdx = value.length();

                // cycle through the string - re-formatting to the decimal format
                while (--tmpIdx >= 0) {
                    // Walking from the end, a '.' goes in front once lockPosition digits have been
                    // collected.
                    if ((ch = value.charAt(tmpIdx)) >= '0' && ch <= '9') {
                        tmpBuffer.insert(0, ch);
                        if (++count == decimals) {
                            tmpBuffer.insert(0, '.');
                        }
                    }
                }

                int totalChars = decimals + 1;
                // Strips leading zeros while more than decimals + 1 digits remain, so one integer
                // digit is kept.
                while (count > totalChars && (ch = tmpBuffer.charAt(0)) == '0') {
                    tmpBuffer.deleteCharAt(0);
                    count--;
                }
                // Pads short input with zeros and puts the point in once count reaches the number
                // of decimals. A value with no digits at all becomes "0.00".
                while (count < totalChars) {
                    tmpBuffer.insert(0, '0');
                    if (++count == (totalChars - 1)) {
                        tmpBuffer.insert(0, '.');
                    }
                }
                value = tmpBuffer.toString();

                // move the caret by the number of added characters
                if (value.length() > oldLength) {
                    // Padding lengthens the value, so the caret moves right by the growth; "5" to
                    // "0.05" moves it 3 places.
                    setCaretPosition(caretPosition + value.length() - oldLength);
                }
            }
        }
        if (nativeEditor != null) {
            // The full-screen editor, if it exists, gets the real value before any masking.
            nativeEditor.setString(value);
        }
        // secretText keeps the real characters and text keeps only asterisks of the same length.
        // Everything that reads the real value must go through getValue or secretText.
        if (password) {
            // After this, value is only the asterisk string, and everything below (caret checks,
            // delete command, shown text) works on that masked form.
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

        // A null value puts every caret field back at the start.
        if (value == null) {
            // set caret positions to assume empty text field
            caretPosition = 0;
            lineIndex = 0;
            caretColumn = 0;
            caretX = 0;
            caretY = 0;
        } else {
            // The caret jumps to the end when the field was empty with the caret at 0, when the
            // caret lies past the new end, or when the value grew by more than one character. For
            // example, "ab" replaced by "abcd" puts it at 4; a single-character insert keeps the
            // caret set by the caller.
            if (caretPosition == 0 && (text == null || text.length() == 0)
                    || caretPosition > value.length()
                    || (text != null && value != null && value.length() > text.length() + 1)) {
                caretPosition = value.length();
            }
        }

        if (attached) {
            updateDeleteCommand(value);
        }

        setShownText(value);

        // Clearing the field in mode 1 re-arms capitalisation for the first letter.
        if ((value == null) || (value.length() == 0)) {
            if (inputMode == 1) {
                autoCapitalize = true;
            }
        }
    }

    /**
     * Adds or removes the Delete command by the caret and pending state; when neither branch
     * matches, the command is left as it is.
     */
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
            int line = 0;
            int column = 0;
            int end = 0;

            for (int i = 0; i < lines.length; i++) {
                String fullLine = fullLines[i];

                if ((end += fullLine.length()) >= position) {
                    line = i;
                    column = fullLine.length() - (end - position);
                    break;
                }
            }

            lineIndex = line;
            caretColumn = column;
            // lines holds the visual text without the break character, so a column on that break
            // measures the whole line.
            String lineText = lines[line];
            String beforeCaret;
            if (caretColumn < lineText.length()) {
                beforeCaret = lineText.substring(0, caretColumn);
            } else {
                beforeCaret = lineText;
            }

            // Password caret offsets are counted as a run of asterisks, matching the masked text.
            if (password) {
                caretX = stringWidth("*") * beforeCaret.length();
            } else {
                caretX = stringWidth(beforeCaret);
            }
            // Points the keep-visible area at the caret line before relayout, so the parent can
            // scroll to it.
            keepVisibleY = lineIndex * cursorMoveStep;
            caretY = keepVisibleY;
            relayout();
        }
    }

    /**
     * Lays out the mode label first, then the text in the width left over, then the caret on top.
     */
    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        // Read-only or detached fields paint as plain text, with no label and no caret.
        if (readOnly || !attached) {
            super.paintContent(x, y, leftBorder, rightBorder, g);
            return;
        }
        int innerWidth = rightBorder - leftBorder;
        // A right-aligned label takes space from the right edge; otherwise it is painted first and
        // the text origin shifts right by its width.
        if (attached && modeIndicator != null && showMode) {
            int textWidth = modeIndicator.measureWidth(innerWidth, innerWidth, contentMaxHeight);
            if (modeIndicator.rightAligned) {
                int paintX = rightBorder - textWidth;
                modeIndicator.paint(paintX, y, paintX, rightBorder, g);
                rightBorder = paintX;
            } else {
                modeIndicator.paint(x, y, leftBorder, rightBorder, g);
                x += textWidth;
                leftBorder += textWidth;
            }
        }

        // During the blink-off phase of a password pending character, the text is painted in four
        // clipped passes around the caret cell, so the asterisk stored there is hidden and the
        // real pending character is drawn in its place.
        if (password && !cursorVisible && !numericInput && pendingChar != noPendingChar) {
            // editing a password, i.e. paint the secret textual representations
            // let the most code handle the painting, but we avoid painting the single character
            int cx = getTextX(x, rightBorder, innerWidth);
            int cy = y + caretY;

            // The original clip is saved so each pass can narrow it and restore it afterwards.
            int tmpClipX = g.getClipX();
            int tmpClipY = g.getClipY();
            int tmpClipW = g.getClipWidth();
            int tmpClipH = g.getClipHeight();

            // left of caret
            g.clipRect(x, y, cx - x, tmpClipH);
            super.paintContent(x, y, leftBorder, rightBorder, g);
            g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);

            // right of caret
            int cw = pendingCharWidth;
            // The hidden cell is as wide as the wider of the pending character and '*'.
            int starWidth = charWidth('*');
            if (starWidth > cw) {
                cw = starWidth;
            }
            // The part right of the cell is painted only if the cell ends inside layoutWidth.
            if (caretX + cw < layoutWidth) {
                g.clipRect(cx + cw, y, tmpClipW, tmpClipH);
                super.paintContent(x, y, leftBorder, rightBorder, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            // above caret
            if (cy > y) {
                // Covers everything from the top of the old clip down to the caret line.
                g.clipRect(tmpClipX, tmpClipY, tmpClipW, cy - tmpClipY);
                super.paintContent(x, y, leftBorder, rightBorder, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            // below caret
            int lh = getLineHeight();
            // Lines below the caret line are painted only if the text extends past it.
            if (caretY + lh < layoutHeight) {
                g.clipRect(x, cy + lh, tmpClipW, tmpClipH);
                super.paintContent(x, y, leftBorder, rightBorder, g);
                g.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
            }

            g.setColor(color);
            // The character is anchored at its bottom, so cy moves to the bottom of the caret
            // line.
            cy += lh;
            if (painter != null) {
                painter.drawChar(pendingChar, cx, cy, Graphics.LEFT | Graphics.BOTTOM, g);
            } else {
                g.drawChar(pendingChar, cx, cy, Graphics.LEFT | Graphics.BOTTOM);
            }

        } else {
            super.paintContent(x, y, leftBorder, rightBorder, g);
        }

        // setCurrentLine makes scrollOffset zero or negative, which pulls the caret left together
        // with the scrolled text.
        if (wrapped) {
            x += scrollOffset;
        }

        // The cursor is drawn only in the visible blink phase: a filled cell with the inverted
        // pending character, or an I-beam two pixels shorter than the line.
        if (cursorVisible) {
            g.setColor(cursorColor);
            int cx = getTextX(x, rightBorder, innerWidth);
            int cy = y + caretY;

            if (pendingChar != noPendingChar) {
                // no arrow/'|' cursor but a rectangle (filled) with inverted text color
                int cw = pendingCharWidth;
                // In password mode the cell is widened to at least one '*', the width the masked
                // text uses.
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

    /**
     * Fills the cell in the current colour, then draws the character in the colour from
     * GraphicsUtil.invert, through painter when one is set.
     */
    private void drawCursorGeneric(Graphics g, int x, int y, int w, int h, char drawChar)
    {
        g.fillRect(x, y, w, h);
        g.setColor(GraphicsUtil.invert(g.getColor()));

        if (painter == null)
        {
            g.drawChar(drawChar, x, y + h, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            y += h;
            painter.drawChar(drawChar,
                    x, y, Graphics.LEFT | Graphics.BOTTOM, g);
        }
    }


    private int getTextX(int left, int right, int width) {

        int x;

        // Example, centred: width 100, caretLineWidth 40, caretX 10 gives left + 30 + 10.
        // Right-aligned with the same numbers gives right - 40 + 10.
        if (centered) {
            // Centered text offsets by half of the space left over (width minus caretLineWidth) before
            // adding the caret span.
            x = left + (width - caretLineWidth >> 1) + caretX;
        } else if (rightAligned) {
            x = right - caretLineWidth + caretX;
        } else {
            x = left + caretX;
        }

        return x;
    }

    /**
     * @param firstLineWidth Width of the first line in pixels
     * @param lineWidth      Width of the other lines in pixels
     */
    protected void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
        // Narrows the width by the mode label before the superclass wraps the text, and adds the
        // label back afterwards. It then rebuilds fullLines and finds the caret's line, column and
        // pixel offsets from caretPosition.
        screen = getScreen();

        // compute space needed for input mode indicator
        if (modeIndicator != null && attached && showMode) {
            // The label width comes off both the first line and the following lines, so wrapping
            // leaves room for it on every line.
            int indicatorWidth = modeIndicator.measureWidth(firstLineWidth, lineWidth, availableHeight);
            firstLineWidth -= indicatorWidth;
            lineWidth -= indicatorWidth;
        }

        // do regular layout
        super.layoutContent(firstLineWidth, lineWidth, availableHeight);

        // validate that indicator fits in
        if (modeIndicator != null && attached && showMode) {
            layoutWidth += modeIndicator.width;
            // The item is at least as tall as the label.
            if (layoutHeight < modeIndicator.height) {
                layoutHeight = modeIndicator.height;
            }
        }

        if (font == null) {
            font = Font.getDefaultFont();
        }

        // widthRule and heightRule, when present, only enlarge the layout. Without a heightRule,
        // the height is at least one line.
        if (widthRule != null && layoutWidth < widthRule.resolve(firstLineWidth)) {
            layoutWidth = widthRule.resolve(firstLineWidth);
        }

        if (heightRule != null && layoutHeight < heightRule.resolve(lineWidth)) {
            layoutHeight = heightRule.resolve(lineWidth);
        } else if (layoutHeight < getLineHeight()) {
            layoutHeight = getLineHeight();
        }

        // Vertical caret moves step by one line height plus lineSpacing, and caretY is always
        // a multiple of this step.
        cursorMoveStep = getLineHeight() + defaultGapY;

        // lines and a non-empty text are needed; otherwise the else branch resets the caret
        // fields.
        if (lines != null && text.length() != 0) {
            int lineCount = lines.length;
            int textLength = text.length();
            String withBreaks[];

            // The previous fullLines array is reused when the line count is unchanged.
            if (fullLines == null || fullLines.length != lineCount) {
                withBreaks = new String[lineCount];
            } else {
                withBreaks = fullLines;
            }
            boolean caretFound = false;
            int curCaretPos = caretPosition;
            int end = 0;
            for (int n = 0; n < lineCount; n++) {
                String s = lines[n];
                end += s.length();

                // fullLines is lines with the one whitespace character that broke each line put back.
                // That makes fullLines lengths add up to text offsets, which the caret arithmetic
                // depends on.
                if (end < textLength) {
                    char c = text.charAt(end);
                    // Only a space, tab or newline is put back; a word broken without whitespace
                    // adds nothing.
                    if (c == ' ' || c == '\t' || c == '\n') {
                        s = new StringBuffer().append(s).append(c).toString();
                        end++;
                    }
                }
                withBreaks[n] = s;

                if (!caretFound) {
                    if (end > curCaretPos || (end == curCaretPos && n == lineCount - 1)) {
                        lineIndex = n;
                        setCurrentLine(s, s.length() - (end - curCaretPos));
                        caretY = lineIndex * cursorMoveStep;
                        caretFound = true;
                    }
                }
            }

            fullLines = withBreaks;
            if (!caretFound) {
                lineIndex = 0;
                String caretLine = fullLines[lineIndex];
                int len = caretLine.length();
                if (len > 0 && caretLine.charAt(len - 1) == '\n') {
                    caretLine = caretLine.substring(0, len - 1);
                }
                setCurrentLine(caretLine, len);
                caretPosition = caretColumn;
                caretY = 0;
                lines[0] = new StringBuffer().append(lines[0]).append(" ").toString();
            }
        } else {
            // Empty text: every caret field goes back to the origin and fullLines is dropped,
            // which turns off arrow-key handling in handleKeyPress.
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

        // The keep-visible rectangle spans the full width and one caret step at the caret line; an
        // ItemList parent is asked to scroll to it.
        keepVisibleX = 0;
        keepVisibleY = caretY;
        keepVisibleWidth = layoutWidth;
        keepVisibleHeight = cursorMoveStep;

        screen = getScreen();

        if (attached && parent instanceof ItemList) {
            ((ItemList) parent).scroll(0, this, true);
        }
    }

    /**
     * Sets the caret within one line and recomputes caretX, caretLineWidth and the horizontal
     * scroll from it.
     */
    private void setCurrentLine(String line, int column) {
        currentLine = line;

        int len = line.length();
        // column is clamped to the line length, so callers may pass a column from a longer line
        // when moving up or down.
        if (column > len) {
            column = len;
        }
        caretColumn = column;
        // At the end of a line, or just before its closing newline, the caret is measured against
        // the line without the newline.
        boolean endsWithNewline = len > 0 && line.charAt(len - 1) == '\n';
        boolean lineBreak = false;

        String beforeCaret;
        if (column == len || (endsWithNewline && column == (len - 1))) {
            lineBreak = true;
            if (endsWithNewline) {
                beforeCaret = line.substring(0, len - 1);
            } else {
                beforeCaret = line;
            }
        } else {
            beforeCaret = line.substring(0, column);
        }

        // Password offsets count asterisks so they match the masked text.
        if (password) {
            caretX = stringWidth("*") * beforeCaret.length();
        } else {
            caretX = stringWidth(beforeCaret);
        }

        if (centered || rightAligned) {
            // At the end of a line the line's width equals caretX; in the middle it is measured in
            // full, for getTextX.
            if (lineBreak) {
                caretLineWidth = caretX;
            } else {
                caretLineWidth = stringWidth(line);
            }
        }

        if (wrapped) // scrolling:
        {
            // Wrapped fields scroll when the caret passes the clip. Example: clipWidth 100, caretX
            // 130, pendingCharWidth 8 gives scrollOffset -43, which puts the caret at 87.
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
    protected final String getStyleName() {
        return "textfield";
    }

    public void setStyle(PropertyMap styleAttribs) {
        super.setStyle(styleAttribs);

        // The text and caret widths are measured with font, so a style without a font gets the
        // default font.
        if (font == null) {
            font = Font.getDefaultFont();
        }
    }

    public final void applyStyle(PropertyMap styleAttrs, boolean focused) {
        super.applyStyle(styleAttrs, focused);
        // Style entry 30, when present, sets the cursor colour. Otherwise the text colour is used
        // only if no colour was resolved before, so an earlier cursor colour survives later calls.
        IndexRef indexRef = styleAttrs.getLazyInt(30);
        if (indexRef != null) {
            cursorColor = indexRef.resolve();
        } else if (cursorColor == -1) {
            cursorColor = color;
        }
    }

    /**
     * Non-email fields accept everything. Email fields always accept letters and digits, and
     * symbols only where the address syntax allows.
     */
    private boolean isAcceptable(char c, int index, String s) {
        if (!emailInput) {
            return true;
        }
        char lower = Character.toLowerCase(c);
        boolean accepted = (c >= '0' && c <= '9') || (lower >= 'a' && lower <= 'z');
        if (!accepted) {
            boolean inLocalPart = true;
            int at = -1;
            int offset = caretPosition;
            int sep;

            if (s != null) {
                // Narrows s to the separator-delimited address that contains the caret. offset is meant
                // to track the caret's offset within that address.
                while ((sep = s.indexOf(separator)) != -1) {
                    // Example: s "x@y;ab" with caret 5 finds ';' at 3 before the caret, so s
                    // becomes "ab" and offset 1.
                    if (sep >= offset) {
                        s = s.substring(0, sep);
                        break;
                    }
                    s = s.substring(sep + 1);
                    offset -= sep + 1;
                }

                at = s.indexOf('@');
                // An '@' before the caret means the caret is in the domain part.
                if (at != -1 && at < offset) {
                    inLocalPart = false;
                }
            }

            if (inLocalPart) {
                boolean atStart = false;
                if (s == null || offset == 0) {
                    atStart = true;
                }

                // In the local part a listed symbol is accepted, except '.' or '@' at the address
                // start, and '@' when the address already has one at another position.
                int symbol = ".-_@!#$%&'*+/=?^`{|}~".indexOf(c);
                int f = (symbol == -1 || (c == '.' && atStart) || (at != -1 && c == '@' && at != offset) || (c == '@' && atStart) ? 0 : 1);

                if (f != 0) {
                    accepted = true;
                }
            } else {
                // In the domain only '.', '_' and '-' are added, so "a@b" with caret 3 rejects '!'
                // and accepts '-'.
                int domainSymbol = "._-".indexOf(c);
                if (domainSymbol != -1) {
                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * Settles the pending character by moving the caret past it; the character itself is already
     * in the text.
     */
    private void commitPendingChar() {
        String current;
        if (password) {
            current = secretText;
        } else {
            current = text;
        }
        char c = pendingChar;
        // When isAcceptable rejects the character, the method returns and the character stays
        // pending.
        if (!isAcceptable(c, caretPosition, current)) {
            return;
        }
        // Committing marks nothing pending (pendingChar = noPendingChar) and moves the caret past a
        // character that insertChar has already put into the text.
        pendingChar = noPendingChar;
        caretPosition++;
        caretColumn++;
        if (password) {
            // A password caret advances by one asterisk, because the text holds '*' at that
            // position.
            caretX = caretX + stringWidth("*");
        } else {
            caretX += pendingCharWidth;
        }
        boolean wasAutoCapitalize = autoCapitalize;
        // Capitalisation stays on after a space while in mode 1 or while already capitalising, and
        // turns on after '.' unless the field is email, URL or has bit 0x400000. Typing "end."
        // then a space keeps the next letter upper-case; any other character turns it off.
        if (!((inputMode == 1 || autoCapitalize) && c == ' ') && (c != '.' || emailInput || urlInput || (inputType & 0x400000) == 0x400000)) {
            autoCapitalize = false;
        } else {
            autoCapitalize = true;
        }
        boolean capsChanged = false;
        if (autoCapitalize != wasAutoCapitalize) {
            capsChanged = true;
        }
        // Mode 1 capitalises one letter and then falls back to lowercase mode 0.
        if (inputMode == 1) {
            inputMode = 0;
        }
        if (capsChanged) {
            // The label is refreshed only when capitalisation changed, since mode 0 shows "Abc" or
            // "abc" by it.
            updateInputMode();
        }
        notifyAction();
    }

    /**
     * Builds the new real value with c at the caret, either as an inserted cell or by overwriting
     * the pending cell, and stores it through setValue.
     */
    private void insertChar(char c, boolean insert, boolean commit) {
        // The maxLength check applies only when inserting (insert). Overwriting the pending cell in
        // place cannot make the text longer.
        if (insert && text != null && text.length() >= maxLength) {
            return;
        }
        // getValue returns the real characters, so a password is edited as plaintext and re-masked
        // by setValue.
        String s = getValue();
        int caret = caretPosition;
        if (!isAcceptable(c, caret, s)) {
            return;
        }
        if (s == null || s.length() == 0) {
            s = new StringBuffer().append("").append(c).toString();
        } else if (insert) {
            StringBuffer buffer = new StringBuffer(s.length() + 1);
            buffer.append(s.substring(0, caret)).append(c);
            if (caret < s.length()) {
                buffer.append(s.substring(caret));
            }
            s = buffer.toString();
        } else {
            StringBuffer buffer = new StringBuffer(s.length());
            buffer.append(s.substring(0, caret)).append(c);
            if (caret < s.length() - 1) {
                buffer.append(s.substring(caretPosition + 1));
            }
            s = buffer.toString();
        }
        // With commit, the character goes in at once: the caret advances and nothing is left pending. Otherwise the
        // character stays pending under the caret until a timeout or another key.
        if (commit) {
            caretPosition++;
            caretColumn++;
            // The same capitalisation rule as commitPendingChar, except that bit 0x400000 of the
            // constraints is not checked here.
            if ((inputMode == 1 || autoCapitalize) && c == ' ' || (c == '.') && (!emailInput) && (!urlInput)) {
                autoCapitalize = true;
            } else {
                autoCapitalize = false;
            }
            if (inputMode == 1) {
                inputMode = 0;
            }
            // A committed insert leaves nothing pending, even after a multi-tap key with a single
            // character.
            pendingChar = noPendingChar;
        }
        // setValue masks, moves the caret for bulk changes and updates the shown text.
        setValue(s);
        if (!commit) {
            // When the first pending character becomes the whole text, setValue moves the caret to
            // the end. It is put back to 0 so the caret stays on that character.
            if (s.length() == 1) {
                caretPosition = 0;
            }
        } else {
            notifyAction();
        }
    }

    /**
     * Maps inputMode to the label text; mode 0 shows "Abc" while autoCapitalize is set.
     */
    private void updateInputMode() {
        if (readOnly || !showMode) {
            return;
        }
        String label;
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
        // The label is created on first use and relayout is requested, since its width changes the
        // text layout; later calls only change its text.
        if (modeIndicator == null) {
            modeIndicator = new TextItem(null, label, AppContext.inputModeStyle);
            modeIndicator.screen = getScreen();
            modeIndicator.parent = this;
            relayout();
        } else {
            modeIndicator.setText(label);
        }
    }

    public void handle(long clock, Clip event) {
        super.handle(clock, event);
    }

    /**
     * Besides saying whether to repaint, this commits a stale pending character, runs clear-key
     * autorepeat and toggles the blink phase.
     */
    public final boolean isPaintable() {
        // Detached items neither commit, repeat nor blink.
        if (!attached) {
            return false;
        }
        long systime = System.currentTimeMillis();
        synchronized (lock) {
            if (pendingChar != noPendingChar) {
                // commit the pending char after a pause in key input:
                if (!keyHeld) {
                    // A character pending for at least 1000 ms since the last key press is
                    // committed.
                    if ((systime - lastKeyTime) >= 1000) {
                        commitPendingChar();
                    }
                }
            } else if (keyHeld) {
                // autorepeat for clear-key on input line:
                if ((repeatCount != 0) && (repeatCount % 3 == 0)) {
                    // Every third repeat of the held key acts: repeats 3 and 6 delete a word, and
                    // 9 or more clear the field.
                    if (text != null && caretPosition > 0) {
                        if (repeatCount >= 9) {
                            // delete entire line:
                            if ((text != null) && (text.length() > 0)) {
                                setValue((String) null);
                                notifyAction();
                            }
                        } else if (caretPosition > 0) {
                            // remove the current word:

                            String current = getValue();

                            // Walks back from the character before the caret to a space or index 0
                            // and removes from there to the caret. "foo bar" with caret 7 gives
                            // "foo"; setValue then moves the caret to 3.
                            int i = caretPosition - 1;
                            while ((current.charAt(i) != ' ') && (i > 0)) {
                                i--;
                            }
                            StringBuffer shortened = new StringBuffer();
                            shortened.append(current.substring(0, i));
                            shortened.append(current.substring(caretPosition));
                            setValue(shortened.toString());
                            notifyAction();
                        }
                    }
                }
            }
        }

        if ((!cursorEnabled) || readOnly) {
            return false;
        }

        // Toggles the blink phase at most once per 500 ms and reports a repaint only on a toggle.
        if ((systime - flashTime) > 500) {
            flashTime = systime;
            cursorVisible = !cursorVisible;
            return true;
        }
        return false;
    }

    /**
     * Dispatches a key: backspace first, then character input, then caret movement and the default
     * command. The result is remembered for handleKeyRelease.
     */
    protected boolean handleKeyPress(int keyCode, int gameAction) {
        handledKey = false;
        boolean handled = false;
        boolean isNativeEditorEnabled = (inputMode == 4); // natural language mode
        // In mode 4, navigation from non-digit keys and most soft keys returns false, so the
        // screen handles them. Any other key except the mode switch opens the full-screen editor.
        if (isNativeEditorEnabled
                && ((gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)
                || (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)
                || (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4)
                || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)
                || ((gameAction != Canvas.FIRE || !allowBackspace) && ContainerScreen.isSoftKey(keyCode, gameAction)))) {
            // allow navigation etc.:
            return false;
        }
        // normal handling of key event:
        keyHeld = true;
        if (isNativeEditorEnabled && (keyCode != modeSwitchKey)) {
            showNativeEditor();
            return true;
        }
        synchronized (lock) {
            if (readOnly) {
                return false;
            }
            // Codes -8 and 8 delete; when nothing is deleted, the key still goes on to insertKey.
            if ((keyCode == -8) || (keyCode == 8)) { // delete/clear + backspace
                handled = backspace();
            }
            // The mode-switch key is ignored here, since handleKeyRelease acts on it.
            if (!handled && (keyCode != modeSwitchKey)) {
                handled = insertKey(keyCode, gameAction);
            }
            if (!handled && (gameAction == Canvas.UP || gameAction == Canvas.DOWN
                    || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)) {
                // Caret movement needs fullLines from layout; without text, only the select action
                // below is tried.
                if (fullLines != null) {
                    final char pending = pendingChar;
                    // wasPending is true when a character was still pending. It is committed before
                    // any cursor movement so the caret arithmetic works on settled text.
                    final boolean wasPending = (pending != noPendingChar);

                    if (wasPending) {
                        commitPendingChar();
                    }

                    // The select key runs the default command through commandHandler before any
                    // arrow handling.
                    if (getScreen().isSelectAction(keyCode, gameAction) && (defaultCommand != null) && (commandHandler != null)) {
                        commandHandler.onCommand(defaultCommand, this);
                        handled = true;

                    } else if ((gameAction == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
                        if (lineIndex != 0) {
                            lineIndex--;
                            caretY -= cursorMoveStep;
                            keepVisibleY = caretY;

                            String line = fullLines[lineIndex];

                            int prevColumn = caretColumn;
                            setCurrentLine(line, caretColumn);
                            // Moving up keeps the column. The caret drops by the old column plus
                            // the rest of the previous line, which is the length of that line in
                            // fullLines.
                            int charsSoFar = prevColumn + (currentLine.length() - caretColumn);
                            caretPosition -= charsSoFar;

                            keepVisibleX = 0;
                            keepVisibleY = lineIndex * cursorMoveStep;

                            updateDeleteCommand(text);
                            handled = true;
                        } else {
                            handled = false;
                        }

                    } else if ((gameAction == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
                        if ((lines != null) && (lineIndex < lines.length - 1)) {
                            String line = currentLine;
                            int lineLen = line.length();

                            lineIndex++;
                            caretY += cursorMoveStep;
                            keepVisibleY = caretY;

                            // Down: the rest of the old line plus the new column. From "hello "
                            // column 3 (offset 3) to "world" gives 3 + 3, offset 6 + 3 = 9.
                            int prevColumn = lineLen - caretColumn;
                            setCurrentLine(fullLines[lineIndex], caretColumn);
                            int charsSoFar = prevColumn + caretColumn;
                            caretPosition += charsSoFar;
                            keepVisibleY = (lineIndex * cursorMoveStep);
                            updateDeleteCommand(text);
                            handled = true;

                        } else {
                            handled = false;
                        }

                    } else if ((gameAction == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
                        int i = caretColumn;

                        if (i > 0) {
                            caretPosition--;
                            i--;
                            setCurrentLine(currentLine, i);
                            updateDeleteCommand(text);
                            handled = true;
                        } else {
                            // At column 0 the caret goes to the end of the previous line. A
                            // trailing newline is stepped over, so the caret lands before it.
                            if (lineIndex > 0) {
                                lineIndex--;
                                String prevLine = fullLines[lineIndex];
                                int column = prevLine.length();
                                boolean endsWithNewline = (prevLine.charAt(column - 1) == '\n');
                                if (endsWithNewline) {
                                    caretPosition--;
                                    column--;
                                }
                                setCurrentLine(prevLine, column);
                                caretY -= cursorMoveStep;
                                keepVisibleY = caretY;
                                updateDeleteCommand(text);
                                handled = true;

                            } else {
                                handled = false;
                            }
                        }

                    } else if ((gameAction == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
                        // A committed pending character has already moved the caret right, so the
                        // key is only consumed.
                        if (wasPending) {
                            handled = true;
                        } else {
                            // A newline under the caret ends the line, so the caret goes to the
                            // next line, skipping the newline.
                            boolean nextIsNewline = currentLine.length() > caretColumn && currentLine.charAt(caretColumn) == '\n';

                            if (currentLine.length() > (caretColumn) && !nextIsNewline) {
                                caretColumn++;
                                caretPosition++;
                                setCurrentLine(currentLine, caretColumn);
                                updateDeleteCommand(text);
                                handled = true;

                            } else {
                                // The last line ends the movement, and the key returns false.
                                if (lineIndex < fullLines.length - 1) {
                                    lineIndex++;

                                    if (nextIsNewline) {
                                        caretPosition++;
                                    }

                                    currentLine = fullLines[lineIndex];
                                    if (wasPending) {
                                        if (password) {
                                            caretX = stringWidth("*");
                                        } else {
                                            caretX = stringWidth(String.valueOf(pending));
                                        }
                                        caretColumn = 1;
                                    } else {
                                        setCurrentLine(currentLine, 0);
                                    }

                                    caretY += cursorMoveStep;
                                    keepVisibleY = caretY;
                                    updateDeleteCommand(text);
                                    handled = true;

                                } else {
                                    if (wasPending) {
                                        if (password) {
                                            caretX = caretX + stringWidth("*");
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
                    // An unhandled select key starts a press when a default command exists.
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

    /**
     * Tries three paths in order: direct characters from full keyboards, digits and the point in
     * numeric mode, and multi-tap from the key tables.
     */
    private boolean insertKey(int keyCode, int gameAction) {
        int length = (text == null ? 0 : text.length());
        // c equals the key code as a char; a one-character key name from MainCanvas replaces it
        // where the device gives one.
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
            // Latches on printable codes 32 to 126 except digits, '*', '#' and soft keys, that is,
            // keys that only a full keyboard sends.
            symbolsShown = (keyCode >= 32) && ((keyCode < '0') || (keyCode > '9')) // don't count symbol digits as symbol chars!
                    && (keyCode != Canvas.KEY_POUND) && (keyCode != Canvas.KEY_STAR) && (keyCode <= 126) && (!ContainerScreen.isSoftKey(keyCode, gameAction));
        }
        // Direct input takes letters, and other characters whose key code is not the device's code
        // for a pressed direction; digits 2, 4, 6 and 8 stay text. A capital is used while
        // capitalising or in mode 2.
        if ((keyCode >= 32) && symbolsShown && (inputMode != 3) && (!numericInput)
                && (((c >= 'a') && (c <= 'z')) ||
                // exclude certain keys from being interpreted as letters:
                (
                        ((gameAction != Canvas.UP) || (c == '2') || (keyCode != MainCanvas.instance.getKeyCode(Canvas.UP)))
                        && ((gameAction != Canvas.DOWN) || (c == '8') || (keyCode != MainCanvas.instance.getKeyCode(Canvas.DOWN)))
                        && ((gameAction != Canvas.LEFT) || (c == '4') || (keyCode != MainCanvas.instance.getKeyCode(Canvas.LEFT)))
                        && ((gameAction != Canvas.RIGHT) || (c == '6') || (keyCode != MainCanvas.instance.getKeyCode(Canvas.RIGHT)))))) {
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
                if (length >= maxLength) {
                    return true;
                }
                // The digit is inserted and committed at once, with no multi-tap in mode 3.
                insertChar(Integer.toString(keyCode - '0').charAt(0), true, true);
                return true;
            } else if ((decimalInput)
                    && (((length < maxLength)
                    && ((keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))
                    && (text == null || text.indexOf('.') == -1)))) {
                // Decimal fields get one point, typed with '*' or '#' and only while no '.' is in
                // the text.
                insertChar('.', true, true);
                return true;
            }
        }
        // Numeric fields have no multi-tap, so any other key is left to the caller.
        if ((numericInput) || (readOnly)) {
            return false;
        }
        // we have multitapping, i.e. a key can be pressed several times in close succession:
        if ((length < maxLength) || ((length == maxLength) && ((pendingChar != noPendingChar) && (keyCode == lastKeyCode)))) {
            // Multi-tap is allowed while there is room, or at maxLength when the same key is
            // tapped again over its pending character, which overwrites it in place.
            if (!((keyCode >= '0' && keyCode <= '9') || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))) {
                return false;
            }
            String chars;
            if (keyCode == Canvas.KEY_POUND) {
                chars = poundKeyChars;
            } else if (keyCode == Canvas.KEY_STAR) {
                chars = starKeyChars;
            } else {
                // Digits map through keyTable (emailKeyTable for email), '*' maps to starKeyChars and '#'
                // to poundKeyChars. poundKeyChars is null unless the constructor set it, and then '#' is
                // ignored.
                chars = keyTable[keyCode - '0'];
            }
            if (chars == null || chars.length() == 0) {
                return false;
            }
            lastKeyTime = System.currentTimeMillis();
            int charCount = chars.length();
            boolean firstCharOfKey = false;

            // The same key with a character still pending cycles to the next character; after
            // isPaintable commits it, the same key starts a new cell.
            if ((keyCode == lastKeyCode) && (pendingChar != noPendingChar)) {
                // Same key pressed again: cycle to the next character of the key:
                tapIndex++;
                if (tapIndex >= charCount) {
                    tapIndex = 0;
                }
            } else {
                // another key was pressed:
                if (pendingChar != noPendingChar) {
                    // commit the pending char of the previous key:
                    commitPendingChar();
                    // The previous character now takes up a cell, so a full field drops the new
                    // key.
                    if ((length + 1) > maxLength) {
                        return true;
                    }
                }
                firstCharOfKey = true;
                tapIndex = 0;
                lastKeyCode = keyCode;
            }
            char ch = chars.charAt(tapIndex);
            // Capitals apply to the chosen character in mode 2 or while capitalising.
            if ((inputMode == 2) || (autoCapitalize)) // caps mode
            {
                ch = Character.toUpperCase(ch);
            }

            pendingCharWidth = charWidth(ch);
            pendingChar = ch;

            // Keys with a single character, such as '#' holding " ", commit at once.
            if (charCount == 1) { // if there are single char mapped to the key, just let it in
                insertChar(ch, true, true);
            } else {
                // The first tap inserts a new cell and later taps overwrite it, all left pending.
                insertChar(ch, firstCharOfKey, false);
            }

            return true;
        }
        return false;
    }

    /**
     * Deletes only when the field is editable and its shown text is not empty.
     */
    private boolean backspace() {

        if (readOnly) {
            return false;
        }
        if (text != null && text.length() > 0) {
            return deleteChar();
        }
        return false;
    }

    /**
     * Holding a digit key enters the digit itself. In numeric fields the only hold action is
     * turning a leading 0 into "+".
     */
    protected final boolean handleKeyRepeat(int keyCode, int gameAction) {
        if ((keyCode >= '0') && (keyCode <= '9')) { // number entry keys
            if (numericInput || (inputMode == 3)) // numeric mode
            {
                // holding 0 on a leading 0 replaces it with "+":
                if (keyCode == Canvas.KEY_NUM0 && inputMode == 3
                        && (caretPosition == 1) && text.charAt(0) == '0') {
                    // Example: text "012" with caret 1 becomes "+12"; "0" alone becomes "+".
                    String value;
                    if ((value = getValue()).length() > 0 && value.charAt(0) == '0') {
                        value = value.substring(1);
                    }
                    setValue("+" + value);
                    return true;
                }
                return false;
            }
            int length = (text == null ? 0 : text.length());
            // length may equal maxLength, since the digit overwrites the pending cell instead of
            // growing the text.
            if ((!readOnly) && (length <= maxLength)) // allow one more char than max (for multitapping)
            {
                lastKeyTime = System.currentTimeMillis();
                char digit = Integer.toString(keyCode - '0').charAt(0);
                pendingCharWidth = charWidth(digit);
                // The digit replaces the cell only once; further repeats of the same digit do
                // nothing more.
                if (digit != pendingChar) {
                    pendingChar = digit;
                    insertChar(digit, false, false);
                }
                return true;
            }
        }
        // Holding key -8 counts repeats for the word and line deletion in isPaintable.
        if (keyCode == -8 && caretPosition > 0 && text != null) {
            // we might want to implement a kind-of autorepeat when
            // the clear button is held/pressed for a longer period of time:
            repeatCount++;
        }
        return false;
    }

    protected boolean handleKeyRelease(int keyCode, int gameAction) {
        // The first release after the full-screen editor returns with a value is consumed without
        // any other action.
        if (skipCommandAction) {
            skipCommandAction = false;
            return true;
        }
        // Ending the hold allows isPaintable to commit pending characters again and stops
        // autorepeat.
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
                // The label is refreshed before autoCapitalize is reset below, so in mode 0 it
                // reflects the earlier capitalisation.
                updateInputMode();
                // The pending character is committed after the mode change, so a new mode 1 falls
                // to 0 if the commit goes through.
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
        // An unhandled press lets the superclass handle the release, except that the clear key is
        // consumed.
        if (!handledKey) {
            if (clearKey) {
                return true;
            }
            if (!super.handleKeyRelease(keyCode, gameAction)) {
                return false;
            }
        }
        return true;
    }

    protected boolean tryPointerUp(int x, int y) {
        // Tapping inside the item opens the full-screen editor, except for constraint type 20.
        if (containsLocal(x, y) && (inputType & TextField.CONSTRAINT_MASK) != 20) {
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

        // A pending character under the caret is removed with the caret left in place. Otherwise
        // the character before the caret goes: "abc" with caret 2 becomes "ac" with caret 1. The
        // method locks the item itself, not lock.
        String txt;
        if (password) {
            txt = secretText;
        } else {
            txt = text;
        }

        int i = caretPosition;
        if (pendingChar != noPendingChar) {
            String s = new StringBuffer().append(txt.substring(0, i)).append(txt.substring(i + 1)).toString();
            pendingChar = noPendingChar;
            caretPosition = i;
            setValue(s);
            return true;

        } else if (i > 0 && txt.length() > 0) {
            i--;
            String s = new StringBuffer().append(txt.substring(0, i)).append(txt.substring(i + 1)).toString();
            caretPosition = i;
            setValue(s);

            notifyAction();

            return true;

        } else {
            return false;
        }
    }


    private void showNativeEditor() {
        if (nativeEditor == null) {
            // The editor is built once from the real value with the field's constraints; Cancel is
            // offered only on editable fields.
            String s = (password ? secretText : text);
            nativeEditor = new TextInput(hint, s, maxLength, inputType);
            nativeEditor.attachCommand(AppContext.okCommand);
            if (!readOnly) {
                nativeEditor.attachCommand(AppContext.cancelCommand);
            }
            nativeEditor.setCommandHandler(this);

            // Bit 0x400000 of the constraints starts the editor in lowercase Latin input mode.
            if ((inputType & 0x400000) == 0x400000) {
                nativeEditor.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            }
        }
        // The screen to return to is remembered here, preferring the active screen, and
        // commandAction shows it again.
        if (AppContext.activeScreen != null) {
            screen = AppContext.activeScreen;
        } else if (screen == null) {
            screen = getScreen();
        }
        AppContext.canvas.showScreen(nativeEditor);
    }

    public void commandAction(AppCommand cmd, Displayable2 displayable) {
        // Cancel resets the editor to the current value, so the next opening starts from it.
        if (cmd == AppContext.cancelCommand) {
            nativeEditor.setString(password ? secretText : text);
            skipCommandAction = true;
        } else if (!readOnly) {
            setValue(nativeEditor.getString());
            setCaretPosition(text == null ? 0 : text.length());
            notifyAction();
            skipCommandAction = true;
        }
        // Every command returns to the remembered screen.
        AppContext.canvas.showScreen(screen);
    }

    public final void setListener(CommandListener2 listener) {
        commandListener = listener;
    }

    public final void onCommand(AppCommand command, Widget source) {
        // Delete backspaces only when there is text; with empty text the command does nothing.
        if (command == deleteCommand) {
            if (text != null && text.length() > 0) {
                backspace();
                return;
            }
        } else if (command == clearCommand) {
            setValue((String) null);
            notifyAction();
        } else if (commandListener != null) {
            commandListener.onCommand(command, source);
        } else {
            ContainerScreen owner = getScreen();
            if (owner != null) {
                CommandHandler handler = owner.listener;
                if (handler != null) {
                    handler.commandAction(command, owner);
                }
            }
        }

        // Checked after delegation, so the listener still receives the switch command.
        if (command == switchCommand) {
            symbolsShown = !symbolsShown;
        }
    }

    /**
     * On restyle, refreshes the mode label and moves the caret to the end of the real value before
     * the superclass resolves the style.
     */
    protected PropertyMap resolveStyle(PropertyMap newStyleAttrs, int inherit) {
        updateInputMode();

        // move the caret to the end of the text
        setCaretPosition(getValue().length());

        PropertyMap attrs = super.resolveStyle(newStyleAttrs, inherit);
        updateDeleteCommand(text);
        return attrs;
    }

    protected final void onShow() {
        // Syncs the Delete command with the caret and pending state before the item is shown.
        updateDeleteCommand(text);
        super.onShow();
    }

    protected final void onHide() {
        // A pending character is committed on hide, so the value has no half-chosen character
        // while the item is off screen.
        if (pendingChar != noPendingChar) {
            // commit last pending char:
            commitPendingChar();
        }
        super.onHide();
    }

}
