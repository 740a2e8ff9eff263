/*
 * Form screen whose items live in the inherited menu list. Adding an item invalidates the layout
 * once the screen has been laid out.
 */
package unnamed;

public class Form2 extends ContainerScreen {
    public Form2(String title, PropertyMap style)
    {
        this(title, null, style);
    }

    private Form2(String title, Widget[] kids, PropertyMap style)
    {
        super(title, style, true);
    }

    /**
     * Returns the new item's index in the menu. The style, if given, is applied after the widget
     * joins the menu.
     */
    public int addItem(Widget w, PropertyMap style)
    {
        w.screen = this;
        menu.addChild(w);
        if (style != null) w.setStyle(style);

        if (laidOut)
            invalidate();

        return menu.getChildCount() - 1;
    }

    public final int addTextItem(String text, PropertyMap style)
    {
        return addItem(new TextItem(null, text, style), null);
    }

    /** Empties the form for new content and lays it out again. */
    public void refresh()
    {
        // Clearing comes before refreshItems, so the refresh sees an empty list.
        menu.clear();
        menu.refreshItems();
        if (laidOut) invalidate();
    }

    protected String getStyleName()
    {
        return "form";
    }
}
