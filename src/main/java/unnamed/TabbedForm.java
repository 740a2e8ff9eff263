package unnamed;

import javax.microedition.lcdui.Image;

public final class TabbedForm extends Form2 {
	private final TabHeader tabHeader;
    public final CommandList itemList;
    private int currentTab;
    public ResizeListener resizeListener;
    
    public TabbedForm(String title, String[] tabTexts, Image[] tabIconts, PropertyMap style) {
        super(title, style);
        this.tabHeader = new TabHeader(tabTexts, tabIconts, AppContext.tabStyle);
        
        // The tab count comes from the texts, or from the icons when texts are null. At least one
        // array must be non-null.
        int s = (tabTexts != null ? tabTexts.length : tabIconts.length);
        this.itemList = new CommandList(s);
        // Tab 0 reuses the form's existing current container. The other tabs get fresh detached
        // containers bound to this form.
        this.itemList.add(this.menu);
        for(int i = 1; i < s; ++i) {
            ItemList item = new ItemList(null, true, null, this.height);
            item.attached = true;
            if(style != null) item.applyStyle(style, true);
            item.screen = this;
            this.itemList.add(item);
        }
        
        this.setSubtitle(this.tabHeader);
    }
    
    public final int append(Widget item, PropertyMap style) {
    	return this.append(0, item, style);
    }
    
    public final int append(int tabIndex, Widget item, PropertyMap style) {
    	if(style != null) item.setStyle(style);
    	ItemList list = (ItemList) this.itemList.get(tabIndex);
    	list.addChild(item);
    	// Returns the item's position inside that tab, not across the form.
    	return list.getChildCount() - 1;
    }

    public final void selectTab(int tab) {
    	this.setCurrentTab(tab);
    }

    /**
     * backup keeps the previous tab so the resize listener receives both the old and the new
     * index.
     */
    private void setCurrentTab(int tab) {
        int backup = this.currentTab;
        this.currentTab = tab;
        this.tabHeader.setSelected(tab);
        ItemList oldCurrentItem = (ItemList) this.itemList.get(tab);
        this.menu = oldCurrentItem;
        if(this.layoutHeight != 0) {
            this.menu.setMaxHeight(this.layoutHeight);
        }
        // Layout runs only once per container, and only once the layout area is known.
        if(!this.menu.laidOut && this.layoutWidth != 0) {
            this.menu.layout(this.layoutWidth, this.layoutWidth, this.layoutHeight);
        }
        if(this.menu.hasCommands()) {
            this.menu.resolveStyle(this.menu.style, 0);
        }
        this.menu.border = null;
        this.menu.padding = null;
        this.showItem(this.menu);
        if(this.resizeListener != null) {
            this.resizeListener.onResize(backup, this.currentTab);
        }
    }

    /**
     * A tab shown while the form is on screen is told so, and the form lays the new tab out and
     * repaints.
     */
    private void showItem(Widget item) {
        if(this.shown) {
            item.onShow();
            this.invalidate();
            this.requestRepaint();
        }
    }

    /**
     * The tab's content is already in its tab list once selectTab has switched to it, so nothing is
     * left to do.
     */
    public final void setContent(Widget content) {
    }

    protected final String getTitleText() {
        return "tabbedform";
    }

    protected final boolean menuKeyPressed(int key, int type) {
        boolean action = false;
        int oldCurrentItemIndex = this.menu.focusIndex;
        action = super.menuKeyPressed(key, type);
        int newCurrentItemIndex = this.menu.focusIndex;
        // If a horizontal traversal moved focus inside a tab that has commands, the move is undone
        // and treated as unhandled so it switches tabs instead.
        if(action && (newCurrentItemIndex < oldCurrentItemIndex || type == 5 && newCurrentItemIndex > oldCurrentItemIndex) && this.menu.hasCommands() && (type == 5 && key != 54 || type == 2 && key != 52)) {
            action = false;
            this.menu.setFocusIndex(oldCurrentItemIndex);
        }
        if(!action) {
            int tabIndex = this.currentTab;
            // Moving right past the last tab wraps to 0, and moving left past the first wraps to
            // the last, but only when the header is cyclic.
            if(type == 5 && key != 54 && (this.tabHeader.cyclic || this.currentTab < this.itemList.size - 1)) {
                if((tabIndex = this.currentTab + 1) >= this.itemList.size) {
                    tabIndex = 0;
                }
            } else if(type == 2 && key != 52 && (this.tabHeader.cyclic || this.currentTab > 0) && --tabIndex < 0) {
                tabIndex = this.itemList.size - 1;
            }
            if(this.currentTab != tabIndex) {
                this.setCurrentTab(tabIndex);
                action = true;
            }
        }
        return action;
    }

    public final Widget getFocusedItem() {
        if(this.tabHeader.attached) {
            return this.tabHeader;
        }
        return super.getFocusedItem();
    }

    public final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
    }
    
    /**
     * Destroys the header and every tab container before emptying the list, so the form cannot be
     * reused afterwards.
     */
    public final void clear() {
    	this.tabHeader.destroy();
        for(int i = 0; i < this.itemList.size; ++i) {
            ((ItemList) this.itemList.get(i)).destroy();
        }
        
        this.itemList.clear();
    }
}
