package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text field with a drop-down of matching choices; the list is shown below the edit box and only
 * while attached and at least one choice matches.
 */
public final class AutoCompleteChoice
        extends TextInput2
        implements ScriptObject {

    private final boolean labelEnabled;
    public final ItemList choiceList;
    private String[] choices;
    private String[] lowerChoices;
    private int matchCount;
    private boolean editing;
    public Widget[] choiceItems;
    private String lastText;
    private PropertyMap focusedStyle;
    private PropertyMap normalStyle;
    public int matchMode;
    private boolean restoreFocus = true;
    private boolean listVisible;
    private PropertyMap itemStyle;
    private String separator2;
    private boolean appendMode;
    private int prefixLength = -1;
    private static Class choiceListClass;

    public AutoCompleteChoice(String s, String s1, int i, int j, String[] astring, boolean flag, PropertyMap propertymap) {
        this(s, s1, i, j, astring, flag, false, ";", propertymap);
    }

    /**
     * Lower-cased copies of each choice set are built once so each keystroke compares against
     * them without re-lowering; a null choice entry would throw at toLowerCase.
     */
    private AutoCompleteChoice(String s, String s1, int i, int j, String[] astring, boolean flag, boolean flag1, String separator, PropertyMap propertymap) {
        super(s, s1, i, j, propertymap);
        choices = astring;
        if (astring != null) {
            lowerChoices = new String[astring.length];
            for (int k = 0; k < astring.length; k++) {
                String s2 = astring[k];
                lowerChoices[k] = s2.toLowerCase();
            }

            choiceItems = new Widget[astring.length];
        }
        labelEnabled = flag;
        // The choice list is owned by this field and never takes focus itself; key and pointer
        // events reach it only through this widget.
        choiceList = new ItemList(false);
        choiceList.allowCycling = false;
        choiceList.parent = this;
        appendMode = false;
        separator2 = separator;
        // Only the first character of the separator becomes separatorChar; an empty or null
        // separator leaves the inherited value as it was.
        if (separator != null && separator.length() > 0) {
            this.separator = separator.charAt(0);
        }
    }

    protected final void layoutContent(int i, int contentHeight, int textWidth) {
        super.layoutContent(i, contentHeight, textWidth);
        // Keeps the drop-down directly under the edit box after every layout.
        choiceList.y = layoutHeight;
    }

    /**
     * Replaces the whole choice set; null clears it and hides the list. Any exception is printed
     * and swallowed, leaving the list partly rebuilt.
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
            CommandList commandlist = new CommandList();
            for (int i = 0; i < strings.length; i++) {
                String s = strings[i];
                lowerChoices[i] = s.toLowerCase();
                CheckBoxItem checkboxitem = new CheckBoxItem(s, null, 3, itemStyle);
                choiceItems[i] = checkboxitem;
                commandlist.add(checkboxitem);
            }

            choiceList.setChildren(commandlist);
            // In mode 2 every choice counts as a match, so the match count follows the list size.
            if (matchMode == 2) {
                matchCount = commandlist.size;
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

    protected final void setAppearanceFrom(PropertyMap propertymap) {
        super.setAppearanceFrom(propertymap);
        // Without a label, the field text takes the first listed match when the appearance
        // changes.
        if (!labelEnabled && matchCount > 0 && choiceList.getChildCount() > 0) {
            Widget widget;
            if ((widget = choiceList.getChild(0)) instanceof TextItem) {
                setText2(((TextItem) widget).getText2());
            } else {
                setText2(widget.toString());
            }
        }
        // Mode 2 keeps its full list; other modes drop stale matches.
        if (matchMode != 2) {
            matchCount = 0;
            choiceList.clear();
        }
        showList(false);
    }

    public final void handle(long l, Clip clip) {
        super.handle(l, clip);
        // The drop-down gets update ticks only while something can show in it.
        if (attached && matchCount > 0) {
            choiceList.handle(l, clip);
        }
    }

    /**
     * Keeps both the attached and the plain style so setEditing can switch between them.
     */
    protected final PropertyMap resolveStyle(PropertyMap propertymap, int i) {
        focusedStyle = super.resolveStyle(propertymap, i);
        normalStyle = style;
        return focusedStyle;
    }

    protected final boolean handleKeyPress(int j, int k) {
        boolean flag = getScreen().isSelectAction(j, k);
        // While choosing, keys go to the list first; the select key presses the highlighted item,
        // anything else leaves choice mode.
        if (editing) {
            if (choiceList.handleKeyPress(j, k)) {
                return true;
            }
            if (flag) {
                Widget widget;
                (widget = choiceList.focusedItem).startPress();
            } else {
                setEditing(false);
            }
            return true;
        }
        // Key code 6 enters choice mode when there are matches, unless the other code is 56.
        if (k == 6 && j != 56 && matchCount > 0) {
            setEditing(true);
            return true;
        }
        if (flag) {
            // Select with the list open closes it; with it closed, all choices are listed, reusing
            // built items where present.
            if (listVisible) {
                startPress();
                matchCount = 0;
            } else {
                if (choices == null) {
                    return super.handleKeyPress(j, k);
                }
                startPress();
                // A full list means no appended prefix is in force.
                prefixLength = -1;
                choiceList.clear();
                for (int i1 = 0; i1 < choices.length; i1++) {
                    Widget widget1;
                    if ((widget1 = choiceItems[i1]) == null) {
                        widget1 = new CheckBoxItem(choices[i1], null, 3, itemStyle);
                    }
                    choiceList.addChild(widget1);
                }

                matchCount = choiceList.getChildCount();
            }
            return true;
        } else {
            return super.handleKeyPress(j, k);
        }
    }

    protected final boolean handleKeyRelease(int i, int contentHeight) {
        boolean flag = getScreen().isSelectAction(i, contentHeight);
        if (editing) {
            if (choiceList.handleKeyRelease(i, contentHeight)) {
                // -9999 marks "no focus position"; only a real position from the list is carried
                // over into this field's coordinates.
                if (choiceList.keepVisibleX != -9999) {
                    keepVisibleX = choiceList.x + choiceList.keepVisibleX;
                    keepVisibleY = choiceList.y + choiceList.keepVisibleY;
                }
                return true;
            }
            if (flag) {
                setEditing(false);
                Widget widget;
                (widget = choiceList.focusedItem).endPress();
                String s;
                if (widget instanceof CheckBoxItem) {
                    s = ((CheckBoxItem) widget).getText2();
                } else {
                    // The selected item is used by endPress() above before this null check, so an
                    // empty selection fails there first.
                    if (widget == null) {
                        return false;
                    }
                    s = widget.toString();
                }
                // Append mode builds up a separated list of picks. With separator ";" and text
                // "ab;c", choosing "cat" gives "ab;c;cat;" unless "cat" already starts with the
                // kept text, in which case it becomes "cat;".
                if (appendMode) {
                    String s1;
                    if ((s1 = getText3()) != null) {
                        // Only the part up to the end of the last accepted pick is kept as the
                        // prefix.
                        if (prefixLength != -1 && prefixLength < s1.length()) {
                            s1 = s1.substring(0, prefixLength);
                        }
                        if (s.startsWith(s1)) {
                            if (separator2 != null) {
                                s = (new StringBuffer()).append(s).append(separator2).toString();
                            }
                        } else if (separator2 == null) {
                            s = (new StringBuffer()).append(s1).append(s).toString();
                        } else if (s1.endsWith(separator2)) {
                            s = (new StringBuffer()).append(s1).append(s).append(separator2).toString();
                        } else {
                            s = (new StringBuffer()).append(s1).append(separator2).append(s).append(separator2).toString();
                        }
                    } else if (separator2 != null) {
                        s = (new StringBuffer()).append(s).append(separator2).toString();
                    }
                    // Remembers where the accepted text ends so the next match starts after it.
                    prefixLength = s.length();
                }
                // Without a label, this becomes the text restored when typing matches nothing.
                if (!labelEnabled) {
                    lastText = s;
                }
                setText2(s);
                setCaretPosition(s.length());
                matchCount = 0;
                showList(false);
                // Mode 2 does not fire an action on pick; other modes re-run matching through
                // notifyAction.
                if (matchMode != 2) {
                    super.notifyAction();
                }
            }
            return true;
        }
        if (flag) {
            endPress();
            showList(!listVisible);
            return true;
        } else {
            return super.handleKeyRelease(i, contentHeight);
        }
    }

    protected final boolean tryPointerDown(int i, int textWidth) {
        boolean flag;
        if (!(flag = super.tryPointerDown(i, textWidth)) && listVisible) {
            // Pointer coordinates are shifted into the list's own space; a tap outside the list
            // closes it and still counts as handled.
            if ((flag = choiceList.tryPointerDown(i - innerX, textWidth - (choiceList.y + innerY))) && !editing) {
                editing = true;
            } else {
                showList(false);
                flag = true;
            }
        }
        return flag;
    }

    protected final boolean tryPointerUp(int i, int textWidth) {
        boolean flag;
        if (!(flag = super.tryPointerUp(i, textWidth)) && listVisible) {
            boolean flag1;
            // Release on a pressed item acts as a select key press (0, 8) in choice mode.
            if (!(flag1 = choiceList.tryPointerUp(i - innerX, textWidth - (choiceList.y + innerY))) && choiceList.focusedItem != null) {
                editing = true;
                handleKeyRelease(0, 8);
            }
            flag = true;
        }
        return flag;
    }

    public final void paintContent(int i, int contentHeight, int textWidth, int textHeight, Graphics graphics) {
        super.paintContent(i, contentHeight, textWidth, textHeight, graphics);
        // Paints the drop-down below the edit box, offset by the content top.
        if (attached && listVisible && matchCount > 0) {
            int k = contentHeight + layoutHeight;
            choiceList.paint(i, k, textWidth, textHeight, graphics);
        }
    }

    /**
     * Re-filters choices on each text change. Does nothing when built without choices.
     */
    public final void notifyAction() {
        super.notifyAction();
        if (lowerChoices == null) {
            return;
        }
        if (listVisible) {
            choiceList.setFocusIndex(-1);
        }
        String lowerMatch = getText3();
        // Mode 2 lists everything and skips filtering.
        if (matchMode == 2) {
            matchCount = choices.length;
            return;
        }
        if (lowerMatch != null) {
            if (appendMode) {
                // With a separator, only the text after the last separator before the caret is
                // matched. For "ab;ca" with the caret at the end, "ca" is matched and prefixLength
                // is 2.
                if (separator2 != null) {
                    int j = getCaretPosition();
                    if (j < lowerMatch.length() && j != -1) {
                        lowerMatch = lowerMatch.substring(0, j);
                    }
                    String s1 = separator2;
                    String s = lowerMatch;
                    int k = -1;
                    for (int l = s.indexOf(s1); l != -1; l = s.indexOf(s1, k + 1)) {
                        k = l;
                    }
                    prefixLength = k;
                    if (prefixLength != -1) {
                        lowerMatch = lowerMatch.substring(prefixLength + 1);
                    }
                } else {
                    // Without a separator, the remembered prefix length cuts off earlier picks.
                    if (prefixLength != -1 && prefixLength < lowerMatch.length()) {
                        lowerMatch = lowerMatch.substring(prefixLength);
                    }
                }
            }
            lowerMatch = lowerMatch.toLowerCase();
            if (labelEnabled) {
                choiceList.clear();
            }
            int i1 = 0;
            for (int j1 = 0; j1 < lowerChoices.length; j1++) {
                String s2 = lowerChoices[j1];
                String s3 = lowerMatch;
                // mode 0 matches prefixes, mode 1 substrings, any other mode matches everything
                boolean matches = matchMode != 0
                        ? matchMode != 1
                        ? true
                        : s2.indexOf(s3) != -1
                        : s2.startsWith(s3);
                if (matches) {
                    i1++;
                    Widget widget;
                    if ((widget = choiceItems[j1]) == null) {
                        widget = new CheckBoxItem(choices[j1], null, 3, itemStyle);
                    }
                    choiceList.addChild(widget);
                }
            }

            // Without a label, no match puts back the last good text. Otherwise the old matches,
            // which sit at the head of the list, are removed so only the new ones stay.
            if (!labelEnabled) {
                if (i1 == 0) {
                    setText2(lastText);
                } else {
                    lastText = getText3();
                    int k1 = matchCount;
                    while (--k1 >= 0) {
                        choiceList.removeChild(choiceList.getChild(0));
                    }
                    matchCount = i1;
                }
            } else {
                matchCount = i1;
            }
        }
        // The list shows only while something matches.
        showList(matchCount > 0);
    }

    public final void setStyle(PropertyMap propertymap) {
        super.setStyle(propertymap);
        PropertyMap propertymap1;
        // Key 142 styles the drop-down, key 143 each choice item; attached items re-resolve so the
        // new item style takes effect at once.
        if ((propertymap1 = (PropertyMap) propertymap.getValue(142)) != null) {
            choiceList.setStyle(propertymap1);
        }
        PropertyMap propertymap2;
        if ((propertymap2 = (PropertyMap) propertymap.getValue(143)) != null) {
            itemStyle = propertymap2;
            if (choiceItems != null) {
                for (int i = 0; i < choiceItems.length; i++) {
                    Widget widget;
                    if ((widget = choiceItems[i]) != null) {
                        widget.setStyle(propertymap2);
                        if (widget.attached) {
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
    public final ScriptObject call(String s, ScriptObject scriptobject) {
        if ("setChoices".equals(s)) {
            if (scriptobject instanceof ArgsCall) {
                String[] astring = new String[((ArgsCall) scriptobject).values.size()];
                for (int i = 0; i < astring.length; i++) {
                    astring[i] = ((ArgsCall) scriptobject).getValue(i).text;
                }

                if (matchMode == 2) {
                    matchCount = astring.length;
                }
                populateChoices(astring);
            } else if (scriptobject instanceof ExprValue) {
                populateChoices(new String[]{
                    ((ExprValue) scriptobject).text
                });
            }
        } else if ("remove".equals(s) && (choiceListClass == null ? (choiceListClass = loadClass3(
        "unnamed.ItemList")) : choiceListClass).isAssignableFrom(parent.getClass())) {
            ((ItemList) parent).removeChild(this);
        }
        return null;
    }

    public final ExprValue value() {
        return new ExprValue("auto-complete");
    }

    /**
     * Entering choice mode shows the attached style and stops the caret blink, then highlights the
     * first choice. Leaving restores the plain style and blink and resets the list scroll.
     * notifyChanged fires only when actually leaving choice mode.
     */
    private void setEditing(boolean flag) {
        if (flag) {
            setStyle(focusedStyle);
            cursorEnabled = false;
            cursorVisible = false;
            if (!editing) {
                getScreen().focusItem((Widget) this, true);
            }
            choiceList.setFocusIndex(0);
        } else {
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
        editing = flag;
    }

    /**
     * An empty list is never shown. When the parent is an ItemList, it is asked to grow to fit
     * the drop-down, up to its maximum height. Hiding also ends choice mode and empties the list.
     */
    private void showList(boolean flag) {
        choiceList.setFocusIndex(-1);
        if (flag) {
            if (choiceList.getChildCount() == 0) {
                flag = false;
            } else if (parent !=null && (choiceListClass == null ? (choiceListClass = loadClass3(
            "unnamed.ItemList")) : choiceListClass).isAssignableFrom(parent.getClass())) {
                // let the parent list grow so the drop-down fits below the field
                ItemList itemlist = (ItemList) parent;
                int i = width - (marginLeft + marginRight);
                itemlist.scroll(6, x, y, width, Math.min(height + choiceList.measureHeight(i, i, maxHeight), itemlist.maxHeight), true);
            }
        } else {
            if (editing) {
                setEditing(false);
            }
            choiceList.clear();
        }
        listVisible = flag;
        relayout();
    }

    private static Class loadClass3(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
