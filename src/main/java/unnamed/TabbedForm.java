package unnamed;

import javax.microedition.lcdui.Image;

public final class TabbedForm extends Form2 {
	private final TabHeader tabHeader;
    public final ItemList itemList;
    private int currentTab;
    public ResizeListener resizeListener;
    
    public TabbedForm(String title, String[] tabTexts, Image[] tabIconts, Attributes style) {
        super(title, style);
        this.tabHeader = new TabHeader(tabTexts, tabIconts, Resources.tabStyle);
        
        // The tab count comes from the texts, or from the icons when texts are null. At least one
        // array must be non-null.
        int s = (tabTexts != null ? tabTexts.length : tabIconts.length);
        this.itemList = new ItemList(s);
        // Tab 0 reuses the form's existing current container. The other tabs get fresh detached
        // containers bound to this form.
        this.itemList.add(this.currentItem);
        for(int i = 1; i < s; ++i) {
            ParentItem item = new ParentItem(null, true, null, this.screen);
            item.detached = true;
            if(style != null) item.applyStyle(style, true);
            item.screen = this;
            this.itemList.add(item);
        }
        
        this.setHeader(this.tabHeader);
    }
    
    public final int append(Item item, Attributes style) {
    	return this.append(0, item, style);
    }
    
    public final int append(int tabIndex, Item item, Attributes style) {
    	if(style != null) item.setStyle(style);
    	ParentItem list = (ParentItem) this.itemList.get(tabIndex);
    	list.addItem(item);
    	// Returns the item's position inside that tab, not across the form.
    	return list.getItemCount() - 1;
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
        ParentItem oldCurrentItem = (ParentItem) this.itemList.get(tab);
        this.currentItem = oldCurrentItem;
        if(this.gap != 0) {
            this.currentItem.setMargin(this.gap);
        }
        // Layout runs only once per container, and only when padding is set.
        if(!this.currentItem.laidOut && this.padding != 0) {
            this.currentItem.layout(this.padding, this.padding, this.gap);
        }
        if(this.currentItem.hasCommands()) {
            this.currentItem.resolveStyle(this.currentItem.style, 0);
        }
        this.currentItem.border = null;
        this.currentItem.padding = null;
        this.showItem(this.currentItem);
        if(this.resizeListener != null) {
            this.resizeListener.onResize(backup, this.currentTab);
        }
    }

    protected final String getTypeName() {
        return "tabbedform";
    }

    protected final boolean handleTraversal(int key, int type) {
        boolean action = false;
        int oldCurrentItemIndex = this.currentItem.index;
        action = super.handleTraversal(key, type);
        int newCurrentItemIndex = this.currentItem.index;
        // If a horizontal traversal moved focus inside a tab that has commands, the move is undone
        // and treated as unhandled so it switches tabs instead.
        if(action && (newCurrentItemIndex < oldCurrentItemIndex || type == 1 && newCurrentItemIndex > oldCurrentItemIndex) && this.currentItem.hasCommands() && (type == 5 && key != 54 || type == 2 && key != 52)) {
            action = false;
            this.currentItem.setIndex(oldCurrentItemIndex);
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

    public final Item getCurrentItem() {
        if(this.tabHeader.detached) {
            return this.tabHeader;
        }
        return super.getCurrentItem();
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
            ((ParentItem) this.itemList.get(i)).destroy();
        }
        
        this.itemList.clear();
    }
}
