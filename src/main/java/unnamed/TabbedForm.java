/*
 * A form with a tab header in which each tab owns its own item list. The first tab reuses the
 * form's own menu list. Selecting a tab swaps the form's menu for that tab's list, lays the list
 * out once the layout size is known, and tells tabListener the old and new index. Key handling
 * first lets the current list move its focus, then turns any left or right press the list did not
 * consume into a tab switch, wrapping around when the header is cyclic.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class TabbedForm extends Form2 {
	private final TabHeader tabHeader;
    public final CommandList tabLists;
    private int currentTab;
    public ResizeListener tabListener;
    
    public TabbedForm(String title, String[] tabTexts, Image[] tabIcons, PropertyMap style) {
        super(title, style);
        this.tabHeader = new TabHeader(tabTexts, tabIcons, AppContext.tabStyle);
        
        // tabIcons supplies the tab count only when tabTexts is null.
        int tabCount = (tabTexts != null ? tabTexts.length : tabIcons.length);
        this.tabLists = new CommandList(tabCount);
        // The first tab is the form's existing menu, so append without a tab index adds items to
        // tab 0.
        this.tabLists.add(this.menu);
        for(int i = 1; i < tabCount; ++i) {
            ItemList item = new ItemList(null, true, null, this.height);
            item.attached = true;
            if(style != null) item.applyStyle(style, true);
            item.screen = this;
            this.tabLists.add(item);
        }
        
        this.setSubtitle(this.tabHeader);
    }
    
    public final int append(Widget item, PropertyMap style) {
    	return this.append(0, item, style);
    }
    
    public final int append(int tabIndex, Widget item, PropertyMap style) {
    	if(style != null) item.setStyle(style);
    	// tabIndex must be within the number of tabs given to the constructor.
    	ItemList list = (ItemList) this.tabLists.get(tabIndex);
    	list.addChild(item);
    	// Returns the item's position within that tab's list.
    	return list.getChildCount() - 1;
    }

    public final void selectTab(int tab) {
    	this.setCurrentTab(tab);
    }

    /**
     * previousTab keeps the previous tab so the tab listener receives both the old and the new
     * index.
     */
    private void setCurrentTab(int tab) {
        int previousTab = this.currentTab;
        this.currentTab = tab;
        this.tabHeader.setSelected(tab);
        this.menu = (ItemList) this.tabLists.get(tab);
        // The height cap is applied only once the form has a layout height.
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
        this.menu.background = null;
        this.menu.border = null;
        this.showItem(this.menu);
        if(this.tabListener != null) {
            this.tabListener.onTabChanged(previousTab, this.currentTab);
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

    protected final String getStyleName() {
        return "tabbedform";
    }

    protected final boolean menuKeyPressed(int key, int gameAction) {
        boolean handled = false;
        // If the list took a left or right press by moving focus backwards (or, for RIGHT,
        // forwards) and it holds commands, the move is undone and the press is treated as
        // unhandled so it switches tabs. The digit keys 4 and 6 are excluded and keep their focus
        // move.
        int oldFocusIndex = this.menu.focusIndex;
        handled = super.menuKeyPressed(key, gameAction);
        int newFocusIndex = this.menu.focusIndex;
        if(handled && (newFocusIndex < oldFocusIndex || gameAction == Canvas.RIGHT && newFocusIndex > oldFocusIndex) && this.menu.hasCommands() && (gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6 || gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4)) {
            handled = false;
            this.menu.setFocusIndex(oldFocusIndex);
        }
        if(!handled) {
            int tabIndex = this.currentTab;
            // For example, with 3 tabs and currentTab 2, RIGHT gives index 3, which wraps to 0
            // when the header is cyclic; when it is not, the tab stays at 2 and the key stays
            // unhandled.
            if(gameAction == Canvas.RIGHT && key != Canvas.KEY_NUM6 && (this.tabHeader.cyclic || this.currentTab < this.tabLists.size - 1)) {
                if((tabIndex = this.currentTab + 1) >= this.tabLists.size) {
                    tabIndex = 0;
                }
            } else if(gameAction == Canvas.LEFT && key != Canvas.KEY_NUM4 && (this.tabHeader.cyclic || this.currentTab > 0) && --tabIndex < 0) {
                tabIndex = this.tabLists.size - 1;
            }
            if(this.currentTab != tabIndex) {
                this.setCurrentTab(tabIndex);
                handled = true;
            }
        }
        return handled;
    }

    public final Widget getFocusedItem() {
        // The header takes focus whenever it is attached.
        if(this.tabHeader.attached) {
            return this.tabHeader;
        }
        return super.getFocusedItem();
    }

    public final void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
    }
    
    /**
     * Destroys the header and every tab list, then empties the list of tabs.
     */
    public final void clear() {
    	this.tabHeader.destroy();
        for(int i = 0; i < this.tabLists.size; ++i) {
            ((ItemList) this.tabLists.get(i)).destroy();
        }
        
        this.tabLists.clear();
    }
}
