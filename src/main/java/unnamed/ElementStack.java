/*
 * Builds a widget tree from a stream of parsed tags, keeping three parallel stacks of tag names,
 * created elements and style paths. setRoot seeds the stacks with the root element; handleTag then
 * creates each start tag's element through the parser's factory, binds its attributes and events,
 * attaches it to the current parent and pushes it, and an end tag matching the top pops it through
 * popElement. Style tags are read whole and turned into the parser's style table, and a pending
 * replace makes the first real element clear the screen and reuse its root.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

public final class ElementStack
{
    protected PageParser parser;
    /**
     * Pushed together on each element start and popped together, so one index refers to the same
     * open tag in each.
     */
    protected Vector tagNames = new Vector();
    protected Vector elements = new Vector();
    protected Vector tagPaths = new Vector();
    /**
     * Parent for the next created element, or MARKER while inside skipped content.
     */
    protected Object current;
    /**
     * A separate Boolean instance, recognised by identity rather than by value.
     */
    static final Object MARKER = new Boolean(false);


    /**
     * Returns true when the tag was consumed, and false when the factory makes nothing for a start
     * tag or an end tag does not match the open tag on top.
     */
    public final boolean handleTag(LineRenderer r, String tag, boolean isStart, AttributeMap attrs)
    {
        if ("style".equals(tag) && isStart)
        {
            // The style body is read as text and parsed into a style table for the parser; if
            // parsing throws, the previous styles stay.
            r.skipToEnd();

            String styleText = r.readText();

            try
            {
                StyleSheet styleSheet = 
                        new StyleSheet(styleText, 
                        SocioCell.get().mediaManager);

                parser.styles = styleSheet.getStyles();
            }
            catch (Exception err) {}

            return true;
        }

        if ("style".equals(tag))
        {
            return true;
        }

        if (isStart)
        {
            // A tag the factory skips is pushed as MARKER, and everything nested under it is
            // swallowed until its end tag pops it.
            if (this.parser.factory.skipsContent(tag, attrs))
            {
                this.tagNames.addElement(tag);
                this.elements.addElement(MARKER);
                this.tagPaths.addElement(".");

                this.current = MARKER;
            }

            if (this.current == MARKER)
            {
                return true;
            }

            Object element;
            if ((element = this.parser.factory.create(tag, attrs)) == null)
            {
                return false;
            }

            // The first real element after a pending replace clears the screen's named items,
            // children and state, then reuses the root container as the parent. A TextBuffer
            // element only cancels the pending replace.
            if (this.parser.replacePending && !(element instanceof TextBuffer))
            {
                this.current = this.parser.screen.getRootContainer();

                this.parser.screen.namedItems.reset();
                this.parser.screen.childItems.reset();
                this.parser.screen.setState(null);
                this.parser.screen.getRootContainer().disposeItems();

                this.elements.setElementAt(this.current, 
                        this.elements.size() - 1);

                this.parser.replacePending = false;
            }
            else if (element instanceof TextBuffer)
            {
                this.parser.replacePending = false;
            }

            if (element instanceof Widget)
            {
                this.parser.binder.applyResourceAttributes((Widget) element, attrs);
                this.parser.binder.applyAttributes((Widget) element, attrs);
                this.parser.binder.bindEvents((Widget) element, attrs);
            }
            else if (element instanceof PageLoader)
            {
                this.parser.binder.applyLinkAttributes((PageLoader) element, 
                        attrs);

                // A PageLoader with an id is also registered in the screen's child items under
                // that id.
                if (attrs.containsKey("id"))
                {
                    this.parser.screen.childItems.put(
                            (String) attrs.get("id"), 
                            element);
                }
            }

            this.tagNames.addElement(tag);
            this.elements.addElement(element);

            // The path entry is the widget's style name when it has a style, else ".".
            if (Widget.class.isAssignableFrom(element.getClass()) && 
                    ((Widget) element).getStyle() != null)
            {
                this.tagPaths.addElement(((Widget) element).
                        getStyle().name);
            }
            else
            {
                this.tagPaths.addElement(".");
            }

            this.parser.factory.attach(element, this.current);

            this.current = element;

            return true;
        }

        // Only the top tag name is compared, so any other end tag is refused and the stack is left
        // as it is.
        if (!isStart && ((String) this.tagNames.elementAt(
                this.tagNames.size() - 1)).equals(tag))
        {
            this.popElement();

            return true;
        }

        return false;
    }


    /**
     * Removes the top entry unless it is the only one, so the root is never popped, then handles
     * the removed element: choice groups refresh their items, an empty ItemList gets one empty
     * child, and a TextBuffer is applied only after current points at the new top.
     */
    final void popElement()
    {
        Object last = this.elements.elementAt(this.elements.size() - 1);

        if (this.tagNames.size() > 1)
        {
            this.tagNames.removeElementAt(this.tagNames.size() - 1);
            this.elements.removeElementAt(this.elements.size() - 1);
            this.tagPaths.removeElementAt(this.tagPaths.size() - 1);
        }

        if (last instanceof ChoiceGroup)
        {
            ((ChoiceGroup) last).refreshItems();
        }

        if (last instanceof ItemList && 
                ((ItemList) last).getChildCount() == 0)
        {
            ((ItemList) last).addChild(new ItemList(false));
        }

        this.current = this.elements.size() == 0 ? null :
                this.elements.elementAt(this.elements.size() - 1);

        if (last instanceof TextBuffer)
        {
            ((TextBuffer) last).apply(this.parser);
        }
    }


    /**
     * Must run before handleTag; it empties the stacks and makes the root element the current
     * parent.
     */
    public final void setRoot(Object rootElement)
    {
        this.tagNames.removeAllElements();
        this.elements.removeAllElements();
        this.tagPaths.removeAllElements();

        this.tagNames.addElement("root");
        this.elements.addElement(rootElement);
        this.tagPaths.addElement("root");

        if (Widget.class.isAssignableFrom(rootElement.getClass()) && 
                ((Widget) rootElement).getStyle() != null)
        {
            this.tagPaths.addElement(((Widget) rootElement).
                    getStyle().name);
        }
        else
        {
            this.tagPaths.addElement(".");
        }

        this.current = rootElement;
    }
}
