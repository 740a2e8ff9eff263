/*
 * Implements a text field whose typed text filters a set of choice strings and shows the matches
 * in an ItemList drawn just below the edit box. notifyAction re-filters the choices according to
 * matchMode and calls showList, which hides or shows the drop-down and asks a parent ItemList to
 * make room. A Down key or a pointer press moves into choice mode through setEditing, where keys
 * go to the list; a select release copies the picked text into the field, optionally appending it
 * after a separator. The handlers coordinate through the shared flags matchCount, listVisible and
 * editing, and through prefixLength when appending.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;

/**
 * Text field with a drop-down of matching choices; the list is shown below the edit box and only
 * while attached and at least one choice matches.
 */
public final class AutoCompleteChoice
        extends TextInput2
        implements ScriptObject {

    /**
     * When false, text with no match is replaced by lastText and setAppearanceFrom copies the
     * first listed choice into the field; when true, the list is emptied before each filter pass.
     */
    private final boolean labelEnabled;
    public final ItemList choiceList;
    /**
     * Parallel by index with lowerChoices and choiceItems.
     */
    private String[] choices;
    private String[] lowerChoices;
    /**
     * Number of matched items currently in the list; painting, handle forwarding and entry into
     * choice mode by the Down key all require it to be above zero.
     */
    private int matchCount;
    /**
     * True in choice mode, where key events go to choiceList first.
     */
    private boolean editing;
    /**
     * Slots stay null when built by the constructor; filtering then creates a fresh CheckBoxItem
     * for such a slot on each pass without storing it.
     */
    public Widget[] choiceItems;
    /**
     * Last text that had at least one match, restored when typing produces none.
     */
    private String lastText;
    private PropertyMap focusedStyle;
    private PropertyMap normalStyle;
    /**
     * 0 matches prefixes, 1 substrings, any other value everything; mode 2 also keeps matchCount
     * at the full choice count.
     */
    public int matchMode;
    /**
     * Value cursorEnabled receives when choice mode ends.
     */
    private boolean restoreFocus = true;
    private boolean listVisible;
    private PropertyMap itemStyle;
    private String separatorText;
    /**
     * When set, a picked choice is added to the existing text rather than replacing it.
     */
    private boolean appendMode;
    /**
     * Index where the part of the text being completed begins; -1 means the whole text is matched.
     */
    private int prefixLength = -1;
    /**
     * Cached Class for ItemList, loaded on first use by call and showList.
     */
    private static Class itemListClass;

    public AutoCompleteChoice(String title, String initialValue, int maxLength, int constraints, String[] choiceTexts, boolean labelEnabled, PropertyMap styleAttrs) {
        // Delegates with append off and ";" as separator.
        this(title, initialValue, maxLength, constraints, choiceTexts, labelEnabled, false, ";", styleAttrs);
    }

    /**
     * Lower-cased copies of each choice set are built once so each keystroke compares against
     * them without re-lowering; a null choice entry would throw at toLowerCase.
     */
    private AutoCompleteChoice(String title, String initialValue, int maxLength, int constraints, String[] choiceTexts, boolean labelEnabled, boolean append, String separator, PropertyMap styleAttrs) {
        super(title, initialValue, maxLength, constraints, styleAttrs);
        choices = choiceTexts;
        if (choiceTexts != null) {
            lowerChoices = new String[choiceTexts.length];
            for (int k = 0; k < choiceTexts.length; k++) {
                lowerChoices[k] = choiceTexts[k].toLowerCase();
            }

            // Slots are left null here, so items are built lazily by the filter and select paths.
            choiceItems = new Widget[choiceTexts.length];
        }
        this.labelEnabled = labelEnabled;
        choiceList = new ItemList(false);
        // Cycling is disabled, so moving past either end of the list is not wrapped by the list
        // itself.
        choiceList.allowCycling = false;
        choiceList.parent = this;
        appendMode = false;
        separatorText = separator;
        // The inherited separator field receives only the first character; a null or empty
        // separator leaves it unchanged.
        if (separator != null && separator.length() > 0) {
            this.separator = separator.charAt(0);
        }
    }

    protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
        super.layoutContent(firstLineWidth, lineWidth, availableHeight);
        // Places the drop-down directly under the laid-out edit box, the same offset paintContent
        // uses.
        choiceList.y = layoutHeight;
    }

    /**
     * Replaces the choices and builds every item at once with the current itemStyle. A null array
     * empties the list and hides it. A null entry throws at toLowerCase; the exception is printed
     * and whatever was assigned before it stays in place.
     */
    private void populateChoices(String[] strings) {
        try {
            choiceList.clear();
            if (strings == null) {
                choiceItems = new Widget[0];
                showList(false);
                return;
            }
            choiceItems = new Widget[strings.length];
            lowerChoices = new String[strings.length];
            CommandList items = new CommandList();
            for (int i = 0; i < strings.length; i++) {
                String s = strings[i];
                lowerChoices[i] = s.toLowerCase();
                CheckBoxItem item = new CheckBoxItem(s, null, Choice.IMPLICIT, itemStyle);
                choiceItems[i] = item;
                items.add(item);
            }

            choiceList.setChildren(items);
            // Mode 2 counts every choice as a match.
            if (matchMode == 2) {
                matchCount = items.size;
            }
            choices = strings;
            // The list only pops up while attached, and never for an empty set.
            if (attached) {
                showList(strings.length > 0);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected final void setAppearanceFrom(PropertyMap styleAttrs) {
        super.setAppearanceFrom(styleAttrs);
        // Copies the first listed choice into the field only when labels are off and matches are
        // listed.
        if (!labelEnabled && matchCount > 0 && choiceList.getChildCount() > 0) {
            Widget widget;
            if ((widget = choiceList.getChild(0)) instanceof TextItem) {
                setValue(((TextItem) widget).getShownText());
            } else {
                setValue(widget.toString());
            }
        }
        // Outside mode 2 the matches are discarded; mode 2 keeps its full count.
        if (matchMode != 2) {
            matchCount = 0;
            choiceList.clear();
        }
        showList(false);
    }

    public final void handle(long now, Clip clip) {
        super.handle(now, clip);
        // The list only receives time updates while attached and holding matches.
        if (attached && matchCount > 0) {
            choiceList.handle(now, clip);
        }
    }

    /**
     * Keeps both the attached and the plain style so setEditing can switch between them.
     */
    protected final PropertyMap resolveStyle(PropertyMap newStyleAttrs, int inherit) {
        focusedStyle = super.resolveStyle(newStyleAttrs, inherit);
        normalStyle = style;
        return focusedStyle;
    }

    protected final boolean handleKeyPress(int keyCode, int gameAction) {
        boolean select = getScreen().isSelectAction(keyCode, gameAction);
        if (editing) {
            // In choice mode the list gets the key first; select on an unhandled key starts the
            // focused item's press, and any other unhandled key leaves choice mode.
            if (choiceList.handleKeyPress(keyCode, gameAction)) {
                return true;
            }
            if (select) {
                choiceList.focusedItem.startPress();
            } else {
                setEditing(false);
            }
            return true;
        }
        // Down enters choice mode when there are matches, unless the key is 8.
        if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && matchCount > 0) {
            setEditing(true);
            return true;
        }
        if (select) {
            // With the list visible, the press is consumed and matchCount zeroed; the matching
            // release then toggles the list off.
            if (listVisible) {
                startPress();
                matchCount = 0;
            } else {
                // With no choice set, select falls through to ordinary text input handling.
                if (choices == null) {
                    return super.handleKeyPress(keyCode, gameAction);
                }
                startPress();
                // Opening the full list drops any append prefix, so all choices are listed
                // regardless of the typed text.
                prefixLength = -1;
                choiceList.clear();
                for (int i = 0; i < choices.length; i++) {
                    Widget item;
                    if ((item = choiceItems[i]) == null) {
                        item = new CheckBoxItem(choices[i], null, Choice.IMPLICIT, itemStyle);
                    }
                    choiceList.addChild(item);
                }

                // Every choice counts as a match; the release of the same key shows the list.
                matchCount = choiceList.getChildCount();
            }
            return true;
        } else {
            return super.handleKeyPress(keyCode, gameAction);
        }
    }

    protected final boolean handleKeyRelease(int keyCode, int gameAction) {
        boolean select = getScreen().isSelectAction(keyCode, gameAction);
        if (editing) {
            if (choiceList.handleKeyRelease(keyCode, gameAction)) {
                // -9999 means the list asked for nothing to be kept visible; otherwise its point
                // is shifted into this field's coordinates.
                if (choiceList.keepVisibleX != -9999) {
                    keepVisibleX = choiceList.x + choiceList.keepVisibleX;
                    keepVisibleY = choiceList.y + choiceList.keepVisibleY;
                }
                return true;
            }
            // Select leaves choice mode, ends the item's press and takes its shown text, or its
            // toString when it is not a CheckBoxItem.
            if (select) {
                setEditing(false);
                Widget widget;
                (widget = choiceList.focusedItem).endPress();
                String picked;
                if (widget instanceof CheckBoxItem) {
                    picked = ((CheckBoxItem) widget).getShownText();
                } else {
                    if (widget == null) {
                        return false;
                    }
                    picked = widget.toString();
                }
                // Worked case with ";": text "red;gr" filtered with prefixLength 3 keeps "red";
                // picking "green", which does not start with "red", with "red" not ending in ";",
                // gives "red;green;" and prefixLength 10.
                if (appendMode) {
                    String kept;
                    if ((kept = getValue()) != null) {
                        if (prefixLength != -1 && prefixLength < kept.length()) {
                            kept = kept.substring(0, prefixLength);
                        }
                        // A pick that starts with the kept text replaces it, with the separator
                        // appended when one is set.
                        if (picked.startsWith(kept)) {
                            if (separatorText != null) {
                                picked = (new StringBuffer()).append(picked).append(separatorText).toString();
                            }
                        } else if (separatorText == null) {
                            picked = (new StringBuffer()).append(kept).append(picked).toString();
                        } else if (kept.endsWith(separatorText)) {
                            picked = (new StringBuffer()).append(kept).append(picked).append(separatorText).toString();
                        } else {
                            picked = (new StringBuffer()).append(kept).append(separatorText).append(picked).append(separatorText).toString();
                        }
                    } else if (separatorText != null) {
                        picked = (new StringBuffer()).append(picked).append(separatorText).toString();
                    }
                    // The next filter without a separator matches only the text typed after this
                    // pick.
                    prefixLength = picked.length();
                }
                if (!labelEnabled) {
                    lastText = picked;
                }
                setValue(picked);
                // Caret goes to the end so further typing continues after the choice.
                setCaretPosition(picked.length());
                matchCount = 0;
                showList(false);
                // The parent's notifyAction is called directly so this class's re-filter does not
                // reopen the list just closed; mode 2 skips the notification.
                if (matchMode != 2) {
                    super.notifyAction();
                }
            }
            return true;
        }
        if (select) {
            // Pairs with the press branch: a visible list is hidden, a hidden one shown.
            endPress();
            showList(!listVisible);
            return true;
        } else {
            return super.handleKeyRelease(keyCode, gameAction);
        }
    }

    protected final boolean tryPointerDown(int x, int y) {
        boolean handled;
        if (!(handled = super.tryPointerDown(x, y)) && listVisible) {
            // List coordinates are relative to the field's inner area plus the list's offset below
            // the edit box. A press the list takes outside choice mode enters it; any other press,
            // including one taken while already in choice mode, hides the list and is consumed.
            if ((handled = choiceList.tryPointerDown(x - innerX, y - (choiceList.y + innerY))) && !editing) {
                editing = true;
            } else {
                showList(false);
                handled = true;
            }
        }
        return handled;
    }

    protected final boolean tryPointerUp(int x, int y) {
        boolean handled;
        if (!(handled = super.tryPointerUp(x, y)) && listVisible) {
            // Release on a pressed item acts as a select key press (0, FIRE) in choice mode.
            if (!(choiceList.tryPointerUp(x - innerX, y - (choiceList.y + innerY))) && choiceList.focusedItem != null) {
                // Choice mode is forced so handleKeyRelease takes its pick path.
                editing = true;
                handleKeyRelease(0, Canvas.FIRE);
            }
            // While the list is visible every release is consumed, hit or not.
            handled = true;
        }
        return handled;
    }

    public final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        super.paintContent(x, y, leftBorder, rightBorder, g);
        if (attached && listVisible && matchCount > 0) {
            // Drawn at layoutHeight below the field, matching the offset set in layoutContent.
            choiceList.paint(x, y + layoutHeight, leftBorder, rightBorder, g);
        }
    }

    public final void notifyAction() {
        super.notifyAction();
        // Without a choice set the text is never filtered.
        if (lowerChoices == null) {
            return;
        }
        if (listVisible) {
            // Any highlight is cleared because the list contents are about to change.
            choiceList.setFocusIndex(-1);
        }
        String lowerMatch = getValue();
        // Mode 2 lists everything and returns before showList, so visibility is left unchanged.
        if (matchMode == 2) {
            matchCount = choices.length;
            return;
        }
        if (lowerMatch != null) {
            if (appendMode) {
                if (separatorText != null) {
                    // Only text before the caret and after the last separator is matched: "red;gr"
                    // with the caret at 6 has its last ";" at 3, so prefixLength becomes 3 and
                    // "gr" is matched.
                    int caret = getCaretPosition();
                    if (caret < lowerMatch.length() && caret != -1) {
                        lowerMatch = lowerMatch.substring(0, caret);
                    }
                    int last = -1;
                    // Walks every occurrence to find the last; last + 1 restarts the search just
                    // past it.
                    for (int at = lowerMatch.indexOf(separatorText); at != -1; at = lowerMatch.indexOf(separatorText, last + 1)) {
                        last = at;
                    }
                    prefixLength = last;
                    if (prefixLength != -1) {
                        lowerMatch = lowerMatch.substring(prefixLength + 1);
                    }
                } else {
                    // Without a separator, matching starts after the previously picked text.
                    if (prefixLength != -1 && prefixLength < lowerMatch.length()) {
                        lowerMatch = lowerMatch.substring(prefixLength);
                    }
                }
            }
            // Lower-cased to match lowerChoices, making the comparison case-insensitive.
            lowerMatch = lowerMatch.toLowerCase();
            if (labelEnabled) {
                choiceList.clear();
            }
            int found = 0;
            for (int i = 0; i < lowerChoices.length; i++) {
                String choice = lowerChoices[i];
                // mode 0 matches prefixes, mode 1 substrings, any other mode matches everything
                boolean matches = matchMode != 0
                        ? matchMode != 1
                        ? true
                        : choice.indexOf(lowerMatch) != -1
                        : choice.startsWith(lowerMatch);
                if (matches) {
                    found++;
                    Widget widget;
                    if ((widget = choiceItems[i]) == null) {
                        widget = new CheckBoxItem(choices[i], null, Choice.IMPLICIT, itemStyle);
                    }
                    choiceList.addChild(widget);
                }
            }

            // With labels off the list was not cleared, so new matches were appended after the old
            // ones and the first old matchCount items are removed: 3 old plus 2 new leaves 2. With
            // no match the typed text is rejected and the old list kept.
            if (!labelEnabled) {
                if (found == 0) {
                    setValue(lastText);
                } else {
                    lastText = getValue();
                    int old = matchCount;
                    while (--old >= 0) {
                        choiceList.removeChild(choiceList.getChild(0));
                    }
                    matchCount = found;
                }
            } else {
                matchCount = found;
            }
        }
        // Shows the list only while something matches.
        showList(matchCount > 0);
    }

    public final void setStyle(PropertyMap styleAttrs) {
        super.setStyle(styleAttrs);
        PropertyMap listStyle;
        // Key 142 styles the drop-down, key 143 each choice item; attached items re-resolve so the
        // new item style takes effect at once.
        if ((listStyle = (PropertyMap) styleAttrs.getValue(142)) != null) {
            choiceList.setStyle(listStyle);
        }
        PropertyMap choiceStyle;
        if ((choiceStyle = (PropertyMap) styleAttrs.getValue(143)) != null) {
            itemStyle = choiceStyle;
            if (choiceItems != null) {
                for (int i = 0; i < choiceItems.length; i++) {
                    Widget widget;
                    if ((widget = choiceItems[i]) != null) {
                        widget.setStyle(choiceStyle);
                        if (widget.attached) {
                            // Attached items resolve at once so the new item style is visible
                            // without waiting for another layout.
                            widget.resolveStyle(null, 0);
                        }
                    }
                }

            }
        }
    }

    /**
     * Script entry point: "setChoices" replaces the choices from the arguments or from one value;
     * "remove" detaches the field when its parent is an ItemList.
     */
    public final ScriptObject call(String name, ScriptObject arg) {
        if ("setChoices".equals(name)) {
            if (arg instanceof ArgsCall) {
                // Each argument contributes its text value as one choice.
                String[] values = new String[((ArgsCall) arg).values.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((ArgsCall) arg).getValue(i).text;
                }

                // Set before populateChoices, which sets it again from the built items.
                if (matchMode == 2) {
                    matchCount = values.length;
                }
                populateChoices(values);
            } else if (arg instanceof ExprValue) {
                // A single value becomes a one-entry choice set.
                populateChoices(new String[]{
                    ((ExprValue) arg).text
                });
            }
        } else if ("remove".equals(name) && (itemListClass == null ? (itemListClass = classForName(
        "unnamed.ItemList")) : itemListClass).isAssignableFrom(parent.getClass())) {
            ((ItemList) parent).removeChild(this);
        }
        // Neither call returns a value.
        return null;
    }

    public final ExprValue value() {
        // The script value is a fixed text regardless of content or choices.
        return new ExprValue("auto-complete");
    }

    /**
     * Entering choice mode shows the attached style and stops the caret blink, then highlights the
     * first choice. Leaving restores the plain style and blink and resets the list scroll.
     * notifyChanged fires only when actually leaving choice mode.
     */
    private void setEditing(boolean on) {
        if (on) {
            setStyle(focusedStyle);
            cursorEnabled = false;
            cursorVisible = false;
            if (!editing) {
                // Focus is requested only on entry, not when choice mode is already on.
                getScreen().focusItem(this, true);
            }
            // The first choice is highlighted on entry.
            choiceList.setFocusIndex(0);
        } else {
            // Clears any keep-visible point set while browsing the list.
            keepVisibleX = -9999;
            setStyle(normalStyle);
            cursorEnabled = restoreFocus;
            cursorVisible = true;
            choiceList.setScrollOffset(0, false);
            choiceList.setAppearanceFrom(focusedStyle);
            if (editing) {
                notifyChanged();
            }
        }
        // Updated last so the checks above see the previous state.
        editing = on;
    }

    /**
     * An empty list is never shown. When the parent is an ItemList, it is asked to grow to fit
     * the drop-down, up to its maximum height. Hiding also ends choice mode and empties the list.
     */
    private void showList(boolean show) {
        // Focus is cleared on every call, shown or hidden.
        choiceList.setFocusIndex(-1);
        if (show) {
            if (choiceList.getChildCount() == 0) {
                show = false;
            } else if (parent !=null && (itemListClass == null ? (itemListClass = classForName(
            "unnamed.ItemList")) : itemListClass).isAssignableFrom(parent.getClass())) {
                // let the parent list grow so the drop-down fits below the field
                ItemList list = (ItemList) parent;
                // The list is measured at the field's width minus its horizontal margins.
                int innerWidth = width - (marginLeft + marginRight);
                // Requests room for the field plus the measured list, capped at the parent's
                // maxHeight.
                list.scroll(Canvas.DOWN, x, y, width, Math.min(height + choiceList.measureHeight(innerWidth, innerWidth, maxHeight), list.maxHeight), true);
            }
        } else {
            if (editing) {
                setEditing(false);
            }
            // Hiding drops all listed items; the next filter or select rebuilds them.
            choiceList.clear();
        }
        listVisible = show;
        // Relayout so the surrounding layout reflects the list change.
        relayout();
    }

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure is rethrown as an unchecked error so callers need no
            // handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
