/*
 * Builds a page's item tree by pulling events from a LineRenderer over a Reader. Start and end
 * tags, with lowercased attribute names, go to the ElementStack, and text goes through emitText to
 * whatever element is current on the stack. The factory, binder and stack are each created holding
 * this parser. After the last event, open elements are popped down to the root and the screen is
 * marked loaded. A "stop" raised by emitText once stopRequested is set ends parsing quietly, and
 * any other error appends a message item to the root list.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public final class PageParser {

    public boolean replacePending;
    public ElementFactory factory;
    public MarkupBinder binder;
    public ElementStack stack;
    public BaseScreen screen;
    public boolean stopRequested;
    private boolean busy;
    public ItemList currentTarget;
    private Reader source;
    private int charCount;
    Hashtable styles;
    private Reader lastReader;

    {
        this.factory = new ElementFactory(this);
    }

    {
        this.binder = new MarkupBinder(this);
    }

    {
        this.stack = new ElementStack();
    }

    {
        // Instance initializers run in order before the constructor, so the stack already exists
        // when it is given its parser.
        this.stack.parser = this;
    }

    public final synchronized void parse(ItemList target, Reader reader) {
        parse(target, target, reader);
    }

    public final synchronized void parse(ItemList target, Object root, Reader reader) {
        if (screen == null) {
            // The screen falls back to the view manager's page state only when none is set; later
            // parses keep it.
            screen = SocioCell.get().viewManager.pageState;
        }

        if (root == null) {
            // Without a separate root, the target list itself is the root of the element stack.
            root = target;
        }

        while (this.busy) {
            try {
                wait();
            } catch (Exception ignored) {
            }
        }

        try {
            // Closes the reader kept by an earlier failed parse. When there is none, the exception
            // is swallowed.
            lastReader.close();
        } catch (Exception ignored) {
        }

        // Per-parse state is reset here, so a stop request from an earlier parse does not end this
        // one.
        currentTarget = target;
        charCount = 0;
        stopRequested = false;
        busy = true;

        try {
            this.source = reader;
            stack.setRoot(root);
            LineRenderer r = new LineRenderer(reader, false);
            r.preserveWhitespace = true;

            // event types: 1 = end of document, 2 = start tag, 3 = end tag, 4 = text
            for (AttributeMap attributes = new AttributeMap(); r.getEventType() != 1;) {
                // The loop tests the renderer's current event, so the end-of-document event read
                // here ends the loop after this switch, which has no case for it.
                int event = r.nextEvent();
                switch (event) {
                    case 2:
                    case 3:
                        boolean isStart = event == 2;
                        attributes.reset();
                        if (stack != null) {
                            for (int i = 0; i < r.getAttributeCount(); ++i) {
                                // Names are lowercased so lookups such as "class" match any case;
                                // values are kept as written.
                                attributes.put(r.getAttributeName(i).toLowerCase(), r.getAttributeValue(i));
                            }
                            PropertyMap style = null;
                            String cls = (String) attributes.get("class");

                            if (cls != null) {
                                // do a quick preload check for styles:
                                if (styles != null) {
                                    // The style looked up here only decides whether
                                    // AppContext.ensureLoaded runs for an unknown class; it is not
                                    // passed on.
                                    style = (PropertyMap) styles.get(cls);
                                }
                                if (style == null) {
                                    AppContext.ensureLoaded(cls);
                                }
                            }
                            stack.handleTag(r, r.getTagName(), isStart, attributes);
                        }
                        break;
                    case 4:
                        emitText(r.getText().trim());
                        break;
                }
            }
            // Index 0 holds the root, so popping stops there and only unclosed children are ended.
            while (stack.elements.size() > 1) {
                stack.popElement();
            }
            // A finished parse marks the screen loaded, which lets ResourceScreen show its form.
            screen.loaded = true;
        } catch (ScriptError t) {
        } catch (Throwable t) {
            String message = t.getMessage();
            if (stack.elements.size() != 0) {
                Object rootElement = stack.elements.elementAt(0);

                if (rootElement instanceof ItemList) {
                    // The reader is moved to lastReader so the next parse closes it. With source
                    // null, the close in finally throws and the exception is swallowed.
                    lastReader = this.source;
                    this.source = null;
                    ((ItemList) rootElement).addChild(new TextItem("", message + " - continue", AppContext.errorAttributes));
                }
            }
        } finally {
            try {
                this.source.close();
            } catch (Exception ignored) {
            }
        }
        // Reached after every parse, because every Throwable is caught above.
        busy = false;
        replacePending = false;
    }

    /**
     * Counts the text, ends the parse when a stop is requested, and collects garbage when free
     * memory drops below 60000 bytes. The text then goes to the current element: a list gets one
     * item per word, a check box has it appended to its label, and a text buffer gets it raw.
     */
    protected final void emitText(String txt) {
        Object destination = stack.current;

        // Characters are counted even when the current element stores none of them.
        charCount += txt.length();
        if (stopRequested) {
            throw new ScriptError("stop");
        }
        if (Runtime.getRuntime().freeMemory() < 60000) {
            System.gc();
        }
        Vector children = new Vector();

        if (destination instanceof ItemList && txt.length() > 0) {
            // one text item per word
            for (Tokenizer t = new Tokenizer(txt, " \n\t"); t.hasMore;) {
                String word = t.nextToken();
                // The text is split on whitespace before &nbsp; is replaced, so "a&nbsp;b" stays
                // one item reading "a b".
                word = MarkupBinder.replaceAll(word, "&nbsp;", " ");
                children.addElement(new TextItem(null, word, factory.resolveStyle(null, "text", "text")));
            }
            ((ItemList) destination).addChildren(children);
            return;
        }
        if (destination instanceof CheckBoxItem && txt.length() > 0) {
            ((CheckBoxItem) destination).setShownText(((CheckBoxItem) destination).getShownText() + txt);
            return;
        }

        if (destination instanceof TextBuffer) {
            ((TextBuffer) destination).buffer.append(txt);
        }
    }
}
