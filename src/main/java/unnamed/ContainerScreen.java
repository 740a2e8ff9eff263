/*
 * Builds a screen from a title, an optional ticker, a subtitle, an optional item list ("menu"), a
 * scroll bar and a command bar, and routes key and pointer input among them. Layout is lazy: the
 * first onShow or paint calls updateLayout, which reads paddings and alignment from the style,
 * measures the command bar and calls layoutContent. layoutContent stacks the title, ticker and
 * subtitle, then hands the rest of the area to layoutMenuArea and layoutMenu. While an input
 * handler runs, inKeyEvent is set, so requestRepaint only marks repaintPending and the handler
 * repaints once at its end. The shared lock keeps handle, paint, subtitle swaps, some key handlers
 * and disposeResources from interleaving. Commands are sorted into a left (back/cancel/exit) and a
 * right (OK) command by type and lowest priority value, and setCommandList adds temporary commands
 * that it tracks in pendingCommands.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class ContainerScreen extends Renderable implements Callback
{
	/**
	 * Assigned last in the constructor; sizeChanged reads a null lock as an object still being
	 * built and returns early.
	 */
	final private Object lock;
	/**
	 * Set at the end of updateLayout; refreshCommandBar clears it when the command bar height
	 * changes, which makes the next paint run a full updateLayout.
	 */
	protected boolean laidOut;	

	protected int height;
	protected int width;
	public final ScrollBar scrollBar;
	final CommandBar commandBar;	
	public boolean scrollEnabled = true;
	private int commandBarHeight;
	private Widget title;
	private boolean titleVisible = true;
	private Widget subtitle;
	private Widget ticker;
	private Renderable parent;

	private int contentX; //background area
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	protected int layoutX; //menu and scroll bar area
	protected int layoutY;
	protected int layoutWidth;
	protected int layoutHeight;
	private int titleHeight;
	private int subtitleHeight;
	private int tickerHeight;
	/**
	 * Set to the full height, then reduced by the command bar height; layoutContent and the title
	 * measurement use it as the area height.
	 */
	protected int viewHeight; // screen height without the command bar
	/**
	 * Height left after the command bar, as computed by updateLayout; sizeChanged resets it to
	 * viewHeight.
	 */
	protected int innerHeight;
	
	
	protected String styleName;	
	
	/**
	 * Taken from the theme in updateLayout against width (left, right) or viewHeight (top,
	 * bottom); applyStyle can override them from attachments.
	 */
	private int leftPad, rightPad, topPad, bottomPad;
	
	private Shape background; 
	private Shape overlay;	
	
	/**
	 * Read from the style; a popup screen paints its parent first and treats taps outside the menu
	 * as the default command.
	 */
	private boolean hasPopup;
	private PropertyMap titleStyle;
	private Drawable border;
	
	/**
	 * Refreshed by key, pointer-press and pointer-release handlers and by onShow.
	 */
	protected long lastInputTime;
	/**
	 * repaintPending is set by requestRepaint during input and consumed when the handler repaints;
	 * layoutPending is consumed by paint, which runs layoutContent.
	 */
	private boolean repaintPending, layoutPending, inKeyEvent, inPointerEvent;

	private PropertyMap theme;	
	
	private CommandForwarder commandForwarder;
	public ItemList menu;
	/**
	 * Derived from style.flags bits in setStyle; each centered flag excludes its matching
	 * end-aligned flag.
	 */
	private boolean horizontalCenter, rightAligned, verticalCenter, bottomAligned;	
	private boolean sideMenu;
	/**
	 * menuBelow makes the background follow the menu's vertical extent; titleAtTop moves the
	 * background's top edge below the title.
	 */
	private boolean menuBelow, titleAtTop;
	
	private ScriptListener scriptListener;
	/**
	 * The best-priority cancel-type command and the best-priority OK command; an OK command is
	 * never taken as the left command.
	 */
	private AppCommand leftCommand, rightCommand;

	public void setStyle(PropertyMap style)
	{
		// The previous theme is notified only when a different map replaces it; reapplying the
		// same map, as updateLayout does, fires nothing.
		if (style != theme)
		{
			if (theme != null)
			{
				theme.fireChanged();
			}		
		}
		this.theme = style;
		
		this.background = style.background;
		this.border = style.border;
		if (this.menu != null)
		{
			menu.setAppearanceFrom(style, true);
		}
		// Both bits 0x30 must be set for vertical centering; 0x20 alone gives bottom alignment.
		// For example, flags 0x30 give verticalCenter true and bottomAligned false, 0x20 gives the
		// reverse, and 0x10 gives neither (top).
		this.verticalCenter = (style.flags & 0x30) == 0x30;
		this.bottomAligned = !this.verticalCenter && (style.flags & 0x20) == 0x20;
		// Same rule horizontally: flags 3 center, 2 alone right-aligns, 1 alone leaves the menu at
		// the left.
		this.horizontalCenter = (style.flags & 3) == 3;
		this.rightAligned = !this.horizontalCenter && (style.flags & 2) == 2;
		
		
		this.sideMenu = (style.flags & 0x400) == 0x400;
		this.menuBelow = (style.flags & 0x1000) == 0x1000;
		
		// A title style stored in the map under key 2 restyles an existing title; once laid out,
		// the title height is measured again at the padded width.
		this.titleStyle = (PropertyMap)style.getValue(2);
		if (this.titleStyle != null && this.title != null)
		{	
			this.title.setStyle(this.titleStyle);
			if (this.laidOut)
			{
				int innerWidth = this.width - (this.leftPad + this.rightPad);
				this.titleHeight = this.title.measureHeight(innerWidth, innerWidth, this.viewHeight);
			}			
		}
		else if (this.title != null && this.title.laidOut)
		{
			// Without a title style, clearing the title's laidOut flag makes it measure itself
			// afresh, so a style from an earlier theme is not kept.
			this.title.laidOut = false;
			if (this.laidOut)
			{
				int innerWidth = this.width - (this.leftPad + this.rightPad);
				this.titleHeight = this.title.measureHeight(innerWidth, innerWidth, this.viewHeight);
			}			
		}
		// Each optional key overrides its field only when present; an absent key leaves the
		// earlier value in place.
		Boolean b = style.getBoolean(258);
		if (b != null)
		{
			this.scrollEnabled = b.booleanValue();
		}
		
		b = style.getBoolean(116); 
		if (b != null)
		{
			this.hasPopup = b.booleanValue();
		}
		
		Integer i = style.getInt(154);
		if (i != null)
		{	
			this.titleAtTop = i.intValue() == 1;
		}
		// setStyle passes set true, for which the base applyStyle changes nothing; subclasses can
		// override applyStyle to react to it.
		applyStyle(style, true);
	}
	
	/**
	 * Acts only when called with set false after layout. The key 32712 attachment sets all four
	 * paddings first; keys -2, -4 and -5 then override left, top and bottom, so their order
	 * matters.
	 */
	protected void applyStyle(PropertyMap style, boolean set)
	{		
		if (!set && this.laidOut)
		{
			Attachment att = (Attachment)style.getValue(32712);
			if (att != null)
			{
				// Horizontal attachments resolve against the screen width, vertical ones against
				// viewHeight.
				this.leftPad = this.rightPad = this.topPad = this.bottomPad = att.resolve(this.width);				
			}
			att = (Attachment)style.getValue(-2);
			if (att != null)
			{
				this.leftPad = att.resolve(this.width);
			}
			att = (Attachment)style.getValue(-4);
			if (att != null)
			{
				this.topPad = att.resolve(this.viewHeight);
			}
			att = (Attachment)style.getValue(-5);
			if (att != null)
			{
				this.bottomPad = att.resolve(this.viewHeight);
			}
		}
	}	
	
	/**
	 * The scroll flag is ignored; the screen gets no menu.
	 */
	public ContainerScreen(String title, boolean scroll, PropertyMap theme)
	{			
		this(title, theme, false);
	}
	
	/**
	 * Every screen owns a scroll bar, a command forwarder and a command bar; the menu exists only
	 * when withMenu is true and is marked attached, which focusItem and focusMenuItem treat as not
	 * focusable.
	 */
	public ContainerScreen(String title, PropertyMap theme, boolean withMenu)
	{		
		this.scrollBar = new ScrollBar(AppContext.scrollStyle);
		this.scrollBar.screen = this;
		if (withMenu)
		{
			this.menu = new ItemList(true);			
			this.menu.screen = this;
			this.menu.attached = true;
		}
		this.theme = theme;		
		this.commandForwarder = new CommandForwarder(this);
		this.commandBar = new CommandBar(this, AppContext.commandBarStyle);
		// laidOut is still false here, so setTitle only creates the title item with the default
		// title style and does no layout.
		this.setTitle(title);
		lock = new Object();
	}	
	
	/**
	 * Runs on the first onShow or paint and on size changes; it sets laidOut only after both
	 * content layouts are done.
	 */
	private void updateLayout(int w, int h)
	{
		// A zero dimension leaves laidOut false, so the next paint attempts the layout again.
		if (h == 0 || w == 0)
		{
			return;
		}
		// Every height starts at the full height h; the command bar's share is subtracted further
		// down.
		this.viewHeight = innerHeight = this.height = h;
		this.width = w;
		
		// With no theme of its own, the screen asks AppContext for one by style name; that lookup
		// result is applied but not stored in this.theme.
		PropertyMap theme = this.theme;
		if (theme != null)
		{
			setStyle(theme); //apply style using own theme
		}
		if (theme == null)
		{
			this.styleName = this.getStyleName();			
			theme = AppContext.themeFor(this);		
			setStyle(theme);
		}
		else
		{
			this.styleName = theme.name;
		}
		// Theme paddings replace any values applyStyle set through setStyle.
		if (theme != null)
		{
			leftPad = theme.getLeft(width);
			rightPad = theme.getRight(width);
			topPad = theme.getTop(viewHeight);
			bottomPad = theme.getBottom(viewHeight);
		}
		
		final CommandBar commandBar = this.commandBar;
		final int width = this.width;
		
		// The bar is measured at the full width and height before content layout; its height
		// decides the content height below it.
		commandBarHeight = commandBar.measureHeight(width, width, h);
		
		// prevInnerHeight and viewHeight both still equal h when setStyle leaves them alone, so
		// diff is 0. For example, h 320 and bar height 40 give innerHeight 280 and viewHeight 280.
		final int prevInnerHeight = innerHeight;
		innerHeight = h - commandBarHeight; //visible area
		int diff = prevInnerHeight - this.viewHeight;
		this.viewHeight = this.innerHeight  - diff; //content area
		
		final ItemList menu = this.menu;
		if (menu != null)
		{
			menu.screen = this;
		}
		
		int innerWidth = width - (this.leftPad + this.rightPad);
		if (border != null)
		{
			innerWidth -= (border.left + border.right);
		}

		if (title != null)
		{
			titleHeight = title.measureHeight(innerWidth, innerWidth, viewHeight);
		}		
		// The command bar sits directly under the content area.
		commandBar.y = this.viewHeight;

		this.layoutContent(0, 0, width, this.viewHeight);
		// Content layout may change what the command bar measures, so it is measured again; on a
		// change the content height is recomputed and laid out a second time.
		final int prevCommandBarHeight = commandBarHeight;
		commandBarHeight = commandBar.measureHeight(width, width, h);
		
		if (commandBarHeight != prevCommandBarHeight)
		{
			this.viewHeight = h - commandBarHeight;
			this.layoutContent(0, 0, width, viewHeight);
		}		
		this.laidOut = true;
	}
	
	/**
	 * request layout to be calculated for next repaint cycle
	 */
	final protected void invalidate()
	{
		// paint consumes the flag with layoutContent once the screen is laid out; before that,
		// paint runs updateLayout and the flag stays set.
		this.layoutPending = true;
	}
	
	/** requests a repaint of the whole screen; deferred while an input event is handled */
	public final void requestRepaint()
	{
		if (this.inKeyEvent)
		{	
			this.repaintPending = true;
			return;
		}
		MainCanvas canvas = MainCanvas.instance;
		if (canvas != null)
		{
			canvas.repaint();
		}
		// Runs even when there is no canvas instance.
		Renderable.repaintCurrent();
	}
	
	/** request region to be repainted; ignored while an input event is handled */
	public final void repaintRegion(int x, int y, int width, int height)
	{
		// No pending flag is set here, so a region request made during input is dropped unless the
		// handler repaints by other means.
		if (this.inKeyEvent)
		{	
			return;
		}
		
		MainCanvas canvas = MainCanvas.instance;
		if (canvas != null)
		{	
			canvas.repaint(x, y, width, height);
		}
	}	
	
	/** lays out title, ticker, subtitle, menu and scroll bar */
	private void layoutContent(int x, int y, int w, int h)
	{
		// A zero or negative area leaves every position unchanged.
		if (w <= 0 || h <= 0)
		{
			return;
		}

		// The border and then the paddings shrink the area; x and y become the inner origin used
		// by all parts below.
		if (border != null)
		{
			x += border.left;
			w -= (border.left + border.right);
			y += border.top;
			h -= (border.top + border.bottom);
		}
		
		x += this.leftPad;
		
		int innerWidth = w - (this.leftPad + this.rightPad);
		y += this.topPad;
		
		int innerHeight = h - (this.topPad + this.bottomPad);		
		// areaWidth keeps the full inner width for alignment and the layout area, while
		// innerWidth may shrink to the side menu size.
		int areaWidth = innerWidth;
		final ItemList menu = this.menu;
		// With a side menu, the value menu.measureHeight returns plus the menu's horizontal
		// margins becomes innerWidth for the title, ticker, subtitle and scroll bar x, while
		// areaWidth keeps the full width.
		if (menu != null && sideMenu)
		{
			innerWidth = menu.measureHeight(innerWidth, innerWidth, innerHeight) + menu.marginRight + menu.marginLeft;
		}
		if (this.title != null)
		{			
			final Widget title = this.title;
			this.titleHeight = title.measureHeight(innerWidth, innerWidth, innerHeight);
			title.x = x;
			title.y = y;
			
			int width = title.width;
			
			// Without a side menu the title's own alignment applies; with one, the screen's
			// alignment flags apply. For example, areaWidth 200, title width 120 and centering
			// give title.x = x + 40.
			if (width < areaWidth)
			{
				if (title.rightAligned && !sideMenu || sideMenu && this.rightAligned)
				{
					title.x = x + (areaWidth - width);				
				}
				else if (title.centered && !sideMenu || sideMenu && this.horizontalCenter)
				{
					title.x = x + (areaWidth - width) / 2;
				}
			}
		}
		if (titleAtTop)
		{
			contentY += titleHeight;
			contentHeight -= titleHeight;
		}
		// The ticker sits right under the title and is aligned within areaWidth the same way.
		if (this.ticker != null)
		{
			this.ticker.x = x;
			this.ticker.y = y + titleHeight;
			this.tickerHeight = this.ticker.measureHeight(innerWidth, innerWidth, innerHeight);
			
			int width = this.ticker.width;
			if (width < areaWidth)
			{
				if (ticker.rightAligned)
				{
					ticker.x += areaWidth - width;				
				}
				else 
				{
					if (ticker.centered)
						ticker.x += (areaWidth - width) / 2;
				}
			}
		}
		
		final int subtitleY;
		// setSubtitle(Widget) swaps the subtitle under the same lock, so the widget and its height
		// are measured and placed consistently.
		synchronized (this.lock)
		{
			final Widget subtitle = this.subtitle;
			if (subtitle != null)
			{
				subtitleHeight = subtitle.measureHeight(innerWidth, innerWidth, innerHeight);
				subtitle.x = x;
				int width = subtitle.width;
				if (width < areaWidth)
				{
					if (subtitle.rightAligned)
					{
						subtitle.x += (areaWidth - width);				
					}
					else 
					{
						if (subtitle.centered)
							subtitle.x += (areaWidth - width) / 2;
					}
				}
			}
		
			// The subtitle sits below the title and ticker; tickerHeight keeps its last value
			// until setTicker(null) resets it.
			subtitleY = this.titleHeight + this.tickerHeight;
			y += subtitleY;
			if (subtitle != null)
			{
				subtitle.y = y;
			}
			y += this.subtitleHeight;
		}

		// For example, 280 inner height with title 30, no ticker and subtitle 20 leaves 230 for
		// the menu area.
		innerHeight -= subtitleY + this.subtitleHeight;
		
		// Stored before layoutMenuArea so an override can read and narrow them.
		this.layoutX = x;
		this.layoutY = y;		
		this.layoutWidth = areaWidth;
		this.layoutHeight = innerHeight;
		
		layoutMenuArea(x, y, areaWidth, innerHeight, menu);
		
		// Read back because layoutMenuArea may have changed layoutHeight and layoutWidth.
		innerHeight = layoutHeight;
		final int layoutWidth = this.layoutWidth;
		
		// With scrolling on, the menu is measured at the width that decides whether it overflows:
		// a menu that overflowed is first tried narrower by the bar width and widened again if it
		// then fits; a menu that fitted is tried at full width and narrowed if it now overflows.
		if (this.scrollEnabled)
		{
			if (menu != null)
			{
				scrollBar.trackLength = innerHeight;
				
				// A fading scroll bar is drawn over the content, so it takes no width away from
				// the menu.
				int barWidth = scrollBar.measureWidth(innerWidth, innerWidth, innerHeight);
				if (scrollBar.fadeEnabled)
				{
					barWidth = 0;
				}
				
				// menu.height here is the result of the previous measurement.
				if (menu.height > innerHeight)
				{	
					int startHeight = menu.measureHeight(layoutWidth - barWidth, layoutWidth - barWidth, innerHeight);				
					if (startHeight <= innerHeight)
					{
						if (barWidth != 0)
						{
							menu.measureHeight(layoutWidth, layoutWidth, innerHeight);
						}
					}
				}
				else
				{
					int startHeight = menu.measureHeight(layoutWidth, layoutWidth, innerHeight);
					if (startHeight > innerHeight)
					{
						if (barWidth != 0)
						{
							menu.measureHeight(layoutWidth - barWidth, layoutWidth - barWidth, innerHeight);
						}
					}				
				}		
				
				// The bar is only ever hidden here; nothing in this method makes it visible.
				if (menu.height <= innerHeight)
				{
					scrollBar.visible = false;
				}
			}
		}
		else
		{		
			if (menu != null)
			{
				menu.measureHeight(layoutWidth, layoutWidth, innerHeight);
			}
			scrollBar.visible = false;			
		}
		
		// Provisional position; paint moves the bar to the right edge whenever the menu overflows.
		this.scrollBar.x = x + innerWidth;
		if (menu != null)
		{
			// When the background follows a short menu, the title shifts by the same offset as the
			// menu. For example, innerHeight 230, menu 130 and vertical centering move the title
			// down by 50.
			if (menu.height < innerHeight && menuBelow && this.title != null)
			{
				if (this.bottomAligned)
				{
					this.title.y += innerHeight - menu.height;
				}
				else if (this.verticalCenter)
				{
					this.title.y += (innerHeight - menu.height) / 2;
				}
			}
		}
		
		// Places the menu and computes the background rectangle from the final layout fields.
		this.layoutMenu(menu);
	}
	
	/** subclasses override if menu is drawn within and area other than full layout space */
	protected void layoutMenuArea(int layoutX, int y, int width, int height, ItemList menu)
	{
	}
	
	/** positions the menu within the layout area and computes the background area */
	protected final void layoutMenu(ItemList menu)
	{		
		int borderLeft = 0;
		int borderRight = 0;
		int borderTop = 0;
		int borderBottom = 0;
		if (this.border != null)
		{
			borderLeft = border.left;
			borderRight = border.right;
			borderTop = border.top;
			borderBottom = border.bottom;
		}
		// The background rectangle starts as the screen inside the paddings and border. For
		// example, width 240 with paddings 8 and 8 and no border gives contentX 8 and contentWidth
		// 224.
		this.contentX = this.leftPad + borderLeft;
		this.contentY = this.topPad + borderTop;
		this.contentWidth = this.width - this.contentX - borderRight - this.rightPad;
		this.contentHeight = this.height - this.contentY - borderBottom - this.bottomPad;
		
		// The height is based on the full screen height, so with menuBelow the command bar height
		// less one pixel is removed.
		if (this.menuBelow)
		{
			this.contentHeight -= this.commandBarHeight - 1;
		}
		// The background starts under the title.
		if (titleAtTop)
		{
			contentY += titleHeight;
			contentHeight -= titleHeight;
		}
		
		final int layoutX = this.layoutX;
		final int layoutY = this.layoutY;		
		int layoutWidth = this.layoutWidth;
		final int layoutHeight = this.layoutHeight; //scroll pane height
		
		if (menu != null)
		{
			menu.x = layoutX;
			menu.y = layoutY;
			// The menu height is capped at the scroll pane height.
			menu.setMaxHeight(layoutHeight);
			
			final int menuHeight = menu.height;			
			final int menuWidth = menu.width;
			
			// A short menu is centered or bottom-aligned in the pane; with menuBelow the
			// background follows it. For example, pane 230 and menu 130 centered give menu.y =
			// layoutY + 50, contentY + 50 and contentHeight − 100.
			if (menuHeight < layoutHeight)
			{
				if (this.verticalCenter)
				{
					menu.y = layoutY + (layoutHeight - menuHeight) / 2;
					if (this.menuBelow)
					{
						this.contentY += ((layoutHeight - menuHeight) / 2);
					}
				}
				else if (this.bottomAligned)
				{
					menu.y = layoutY + (layoutHeight - menuHeight);
					if (this.menuBelow)
					{
						this.contentY += (layoutHeight - menuHeight);
					}
				}
				
				if (this.menuBelow)
				{
					this.contentHeight -=  (layoutHeight - menuHeight);
				}
			}
			// An overflowing menu shares the width with the scroll bar, so horizontal alignment
			// uses the narrower width.
			if (menuHeight > layoutHeight)
			{
				layoutWidth -= this.getScrollBarWidth();
			}
			// With a side menu, the background shrinks to the menu width plus the theme gaps. For
			// example, layoutWidth 200, menuWidth 120 and gaps 10 centered give menu.x = layoutX +
			// 40, contentX + 35 and contentWidth − 70.
			if (menuWidth < layoutWidth)
			{
				final PropertyMap theme = this.theme;
				int menuGap = 0;
				if (this.sideMenu && theme != null)
				{
					menuGap = theme.getGapLeft(layoutWidth) + theme.getGapRight(layoutWidth);
				}
				if (this.horizontalCenter)
				{
					menu.x = layoutX + (layoutWidth - menuWidth) / 2;
					if (this.sideMenu)
					{
						this.contentX += (layoutWidth - menuWidth - menuGap) / 2;
					}							
				}
				else if (this.rightAligned)
				{
					menu.x = layoutX + (layoutWidth - menuWidth);
					if (this.sideMenu)
					{
						this.contentX += (layoutWidth - menuWidth - menuGap);
					}	
				}
				if (this.sideMenu)
				{
					this.contentWidth -=  (layoutWidth - menuWidth - menuGap);
				}
			}
			else
			{
				// A menu as wide as the area or wider starts at the left edge.
				menu.x = layoutX;				
			}
		}
	}
	
	/** lays out the screen if needed, sets up the popup parent and shows the children */
	public void onShow()
	{
		try
		{	
			// getHeightOrScreenHeight returns the stored height, or the screen height when none is
			// stored yet.
			if (!this.laidOut)
			{
				// getHeightOrScreenHeight returns the stored height, or the screen height when none is
				// stored yet, so it serves as the layout height here.
				updateLayout(MainCanvas.getScreenWidth(), this.getHeightOrScreenHeight());
			}
			
			if (this.hasPopup)
			{
				// Created once per showing; onHide drops it, so the next show creates it again.
				if (this.overlay == null)
				{
					this.overlay = new PixelBuffer(0xaa000000);
				}
				// The screen under this popup is the active screen, or the canvas's current
				// displayable when no other screen is active.
				Object current = AppContext.activeScreen;
				
				if (current == null || current == this)
				{
					current = MainCanvas.instance.getCurrent();
				}
				
				// Only a different Renderable can become the parent painted underneath.
				if (current != this && current instanceof Renderable)
				{
					ContainerScreen parent = (current instanceof ContainerScreen) ? (ContainerScreen) current : null;
					if (parent != null)
					{
						// when this screen is an ancestor of the current one, its own parent is used instead
						ContainerScreen root = parent;
						while (root != null && (root.parent instanceof ContainerScreen))
						{
							root = (ContainerScreen)root.parent;
							if (root == this)
							{
								current = root.parent;
								parent = (current instanceof ContainerScreen) ? (ContainerScreen) current : null;
								break;
							}						
						}
					}
					// When this popup already shows over the current screen (current's parent is
					// this), current's link is cleared and this.parent is kept, so the two screens
					// do not name each other as parent and paint does not recurse between them.
					if (this.parent == null || parent == null)
						this.parent = (Renderable) current;
					else
					{
						if (parent.parent != this)
						{
							this.parent = parent;							
						}
						else
						{
							parent.parent = null;
						}
					}
				}
			}
			// Children are attached to this screen before they are shown.
			Widget[] items = this.getChildItems();
			for (int i = 0; i < items.length; i++)
			{
				Widget item = items[i];
				item.screen = this;
				item.onShow();
			}
			
			if (this.menu != null)
			{
				this.menu.onShow();
			}
			if (this.title != null)
			{
				this.title.onShow();
			}
			this.commandBar.onShow();
		}
		catch (Exception e)
		{
		}		
		
		// Runs even when showing the parts threw, because the empty catch above swallows it.
		AppContext.activeScreen = this;
		ConnectionHolder.setScreen(this);
		
		this.lastInputTime = System.currentTimeMillis();
		// Undoes disposeResources, so a screen shown again paints again.
		this.disposed = false;
	}
	
	/** notifies the children that the screen is hidden */
	public void onHide()
	{
		// Ends any long-press watch, so a key held while the screen hides is not reported as a
		// long press later.
		this.heldKey = 0;
		this.holdStartTime = 0;
		
		this.overlay = null;
		
		Widget[] items = this.getChildItems();
		for (int i = 0; i < items.length; i++)
		{
			Widget item = items[i];
			item.onHide();
		}
		
		if (this.menu != null)
		{
			this.menu.onHide();
		}
		if (this.title != null)
		{
			this.title.onHide();
		}
		// The spinner is detached only when this screen owns it.
		if (ConnectionHolder.spinner.screen == (this))
		{
			ConnectionHolder.setScreen(null);
		}
		this.commandBar.onHide();
	}	
	
	/** advances the screen parts by one animation step and collects the regions to repaint */
	public void handle(long time, Clip region)
	{
		// Before the first layout there are no positions to animate.
		if (!this.laidOut)
		{
			return;
		}
		// Shares the lock with paint, so one animation step never runs in the middle of a frame.
		synchronized (this.lock)
		{
			try
			{
				// The offset is recorded before the menu animates, so a scroll caused by this step
				// is detected below.
				int scrollPosition = 0;
				if (this.menu != null)
				{
					scrollPosition = this.menu.scrollOffset;
				}
				// While the command bar's options list is open the menu is not animated.
				final boolean listOpen = this.isCommandListOpen();
				this.commandBar.handle(time, region);
				if (this.menu != null && !listOpen)
				{
					this.menu.handle(time, region);
				}
				if (this.title != null)
				{
					this.title.handle(time, region);
				}
				if (ConnectionHolder.spinner != null && ConnectionHolder.isActive())
				{
					ConnectionHolder.spinner.handle(time, region);
				}
				this.scrollBar.handle(time, region);
				// When the menu scrolled, the scroll bar's area is added to the repaint region.
				if (this.menu != null && this.menu.scrollOffset != scrollPosition)
				{
					region.include(this.scrollBar.x, this.scrollBar.y, this.scrollBar.width, this.scrollBar.height);
				}
				// a left or right soft key held longer than 400 ms is handled as a long press
				final int heldKey = this.heldKey;
				final long holdStartTime = this.holdStartTime;
				// handleKeyRepeated sets holdStartTime to 0, so a long press fires only once. For
				// example, a press at 1000 ms and a tick at 1401 ms trigger it.
				if (holdStartTime != 0L && heldKey != 0 && time - holdStartTime > 400L)
				{
					this.handleKeyRepeated(heldKey);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only a TextItem title has text; any other title widget yields null.
	 */
	public final String getTitle()
	{
		if (this.title == null)
		{
			return null;
		}
		else if (!(this.title instanceof TextItem))
		{
			return null;
		}
		return ((TextItem)this.title).getShownText();
	}
	
	/**
	 * Sets title and relayouts screen.
	 */
	public final void setTitle(String title)
	{
		// A null title keeps the existing title; a non-text title is replaced by a new TextItem.
		if (title != null)
		{
			if (this.title != null && this.title instanceof TextItem)
			{
				((TextItem)this.title).setShownText(title);
			}
			else
			{
				this.title = new TextItem(null, title, AppContext.titleStyle);
				this.title.screen = this;
				// A theme title style, once known, overrides the default title style.
				if (this.titleStyle != null)
				{
					this.title.setStyle(this.titleStyle);
				}
			}
		}
		
		// Before layout, or while hidden, only the text changes; the first layout measures it.
		if (this.laidOut && this.shown)
		{
			if (this.title != null)
			{
				final int innerWidth = this.width - this.leftPad - this.rightPad;
				int maxWidth = innerWidth;
				if (border != null)
				{
					maxWidth -= border.left + border.right;
				}
				this.titleHeight = this.title.measureHeight(maxWidth, maxWidth, this.viewHeight);
			}			
			this.layoutContent(0, 0, this.width, this.viewHeight);
			this.requestRepaint();
		}
	}

	public final void setSubtitle(String title)
	{	
		// null removes the subtitle; its height is zeroed further down.
		if (title == null)
		{
			this.subtitle = null;
		}
		else if (this.subtitle != null && this.subtitle instanceof TextItem)
		{
			// Before layout, the text is left as is and only layoutPending is set below.
			if (this.laidOut)
			{
				final TextItem subtitle = (TextItem) this.subtitle;
				subtitle.setShownText(title);
				final int leftPad = this.leftPad + (this.border != null? this.border.left : 0);
				final int innerWidth = this.width - leftPad - this.rightPad - (this.border != null? this.border.right : 0);
				
				final int height = subtitle.measureHeight(innerWidth, innerWidth, this.layoutHeight);
				// same height: only the horizontal position needs updating
				if (height == subtitleHeight)
				{
					// With an unchanged height only the horizontal position is recomputed, and no
					// relayout is scheduled. For example, innerWidth 224, width 100, leftPad 8 and
					// centering give x = 8 + 62 = 70.
					subtitle.x = leftPad;				
					int width = subtitle.width;					
					if (width < innerWidth)
					{
						if (subtitle.rightAligned)
						{
							subtitle.x = leftPad + innerWidth - width;
							return;
						}
						if (subtitle.centered)
						{
							subtitle.x = leftPad + (innerWidth - width) / 2;
						}
					}
					return;
				}
			}
		}
		else
		{		
			// A string replaces a non-text subtitle widget with a new TextItem.
			this.subtitle = new TextItem(null, title, AppContext.subtitleStyle);
			this.subtitle.screen = this;
		}	
		if (this.subtitle == null)
		{
			this.subtitleHeight = 0;
		}
		// Layout is deferred to the next paint only when the screen was already laid out;
		// otherwise the first layout includes the subtitle.
		this.layoutPending = this.laidOut;
	}

	/**
	 * Shows a widget, e.g. a tab header, in place of the subtitle text.
	 */
	public final void setSubtitle(Widget subtitle)
	{
		// Swapped under the lock so layoutContent and paint never see a widget with a stale
		// height.
		synchronized (this.lock)
		{
			this.subtitle = subtitle;
			if (subtitle == null)
			{
				this.subtitleHeight = 0;
			}
			else
			{
				subtitle.screen = this;
			}
		}
		this.layoutPending = this.laidOut;
	}

	/**
	 * Key code of a left or right soft key watched for a long press; holdStartTime is the press
	 * time in milliseconds, and 0 once the long press has fired.
	 */
	private int heldKey;
	private long holdStartTime;

	/**
	 * One bit per game action, 1 << action; for example, FIRE (8) is bit 0x100. A press sets its
	 * pressed bit and clears its released bit; a repeat sets the released bit.
	 */
	private int pressedMask;
	private int releasedMask;
	
	/**
	 * Runs under the lock, so it never overlaps handle or paint.
	 */
	public final void handleKeyPressed(int keyCode)
	{
		this.lastInputTime = System.currentTimeMillis();
		synchronized (this.lock)
		{
			// A new press ends any earlier long-press watch.
			this.heldKey = 0;
			
			try
			{
			// From here on, requestRepaint only marks repaintPending; the finally block clears the
			// flag, including on the early returns.
			this.inKeyEvent = true;
			
			// getGameAction can throw for a key without a game action; that case is treated as
			// action 0.
			int action;
			try
			{
				action = MainCanvas.instance.getGameAction(keyCode);
			}
			catch (Exception e) //key code without a game action
			{
				action = 0;
			}
			if (action != 0)
			{
				final int pressedGA = 1 << action;
				
				this.pressedMask |= pressedGA;
				this.releasedMask &= ~pressedGA;				
			}
			
			boolean pressHandled = false;			
			// While the command bar's options list is open, every key goes to the command bar.
			boolean toCommandBar = commandBar.listOpen;
			// A FIRE that is a soft key bypasses the menu and goes straight to the command
			// bar, with its action cleared to 0.
			if (action == Canvas.FIRE && isSoftKey(keyCode, action))
			{
				action = 0;
				toCommandBar = true;
			}
			// The menu gets the key first; the command bar sees it only when the menu did not
			// handle it.
			if (!toCommandBar)
			{
				pressHandled = this.menuKeyPressed(keyCode, action);
			}			
			if (!pressHandled)
			{				
				// A soft key handled by the command bar starts the long-press watch that handle()
				// checks.
				if (commandBar.handleKeyPressed(keyCode, action))
				{
					// left and right soft keys are watched for a long press
					if (isLeftSoftKeyAction(keyCode, action) || isRightSoftKeyAction(keyCode, action))
					{
						this.heldKey = keyCode;
						this.holdStartTime = System.currentTimeMillis();	
					}
					Renderable.repaintCurrent();
					return;
				}
				// A key the command bar consumed without handling ends the event without a
				// repaint.
				if (commandBar.consumed)
				{
					return;
				}
			}
			
			// Up and down movement makes the scroll bar visible again by resetting its alpha.
			if (pressHandled || this.repaintPending)
			{
				this.repaintPending = false;
				if (action == Canvas.UP || action == Canvas.DOWN)
				{
					this.scrollBar.resetAlpha();
				}
				Renderable.repaintCurrent();
			}			
			}
			finally
			{
				this.inKeyEvent = this.inPointerEvent = false;	
			}
		}
	}
	
	/**
	 * Not synchronized on the lock, unlike the press and repeat handlers.
	 */
	public final void handleKeyReleased(int keyCode)
	{
		// The release of a soft key whose long press has already fired is swallowed, so it does
		// not also trigger the short-press action.
		if (keyCode == this.heldKey && this.holdStartTime == 0)
		{
			return;
		}
		// A key let go before its long press is no longer watched, so no tick takes it as held.
		if (keyCode == this.heldKey)
		{
			this.heldKey = 0;
		}
		try
		{
		this.inKeyEvent = true;
		this.lastInputTime = System.currentTimeMillis();
		
		int action;
		try
		{
			action = MainCanvas.instance.getGameAction(keyCode);
		}
		catch (Exception e) //key code without a game action
		{
			action = 0;
		}
		
		// The command bar gets releases first; while its list is open, the menu gets none.
		if (commandBar.handleKeyReleased(keyCode, action))
		{
			Renderable.repaintCurrent();
			return;
		}
		else if (commandBar.listOpen)
		{
			return;
		}
		// menuKeyReleased may be overridden by subclasses.
		boolean handled = this.menuKeyReleased(keyCode, action);
		
		if (handled || this.repaintPending)
		{
			this.repaintPending = false;
			Renderable.repaintCurrent();
		}
		}
		finally
		{
			this.inKeyEvent = false;
		}
	}
	
	/**
	 * The finally clears inKeyEvent even on the early returns inside the synchronized block.
	 */
	public final void handleKeyRepeated(int keyCode)
	{
		try
		{
		synchronized (this.lock)
		{
			// The first repeat of a watched key, whether from the platform or from handle() after
			// 400 ms, ends the timer and is handled; the next repeat of that key is then dropped
			// and the watch ends.
			if (keyCode == this.heldKey)
			{
				if (this.holdStartTime == 0)
				{
					this.heldKey = 0;
					return;
				}
				this.holdStartTime = 0;
			}			
			this.inKeyEvent = true;
			
			this.lastInputTime = System.currentTimeMillis();
			
			int action;
			try
			{
				action = MainCanvas.instance.getGameAction(keyCode);
			}
			catch (Exception e) //key code without a game action
			{
				action = 0;
			}
			// A repeat marks its action as released in the mask.
			if (action != 0)
			{
				this.releasedMask |= (1 << action);
			}
			// While the options list is open, repeats go only to the command bar.
			if (this.isCommandListOpen())
			{
				boolean repeated = commandBar.handleKeyRepeated(keyCode, action);
				if (repeated)
				{
					Renderable.repaintCurrent();
				}
				return;
			}
			// The menu gets the repeat first, then the command bar if the list is still closed.
			boolean repeated = this.menuKeyRepeated(keyCode, action);
			if (!repeated && !this.isCommandListOpen())
			{
				repeated = commandBar.handleKeyRepeated(keyCode, action);
			}
			// An unhandled FIRE repeat from a key other than '5' fires the OK command, but only on
			// a screen whose menu is attached and while the options list is closed.
			if (!repeated && action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.rightCommand != null && !this.isCommandListOpen() 
				&& this.menu != null && this.menu.attached)
			{
				this.notifyListener(this.rightCommand);
				repeated = true;
			}
			if (repeated || this.repaintPending)
			{
				this.repaintPending = false;
				Renderable.repaintCurrent();
			}			
		}
		}
		finally
		{
			// The synchronized block is inside the try, so the flag is cleared after the lock is
			// released.
			this.inKeyEvent = false;
		}
	}	
	
	protected abstract String getStyleName();
	
	protected Widget[] getChildItems()
	{
		return new Widget[0];
	}
	
	/** subclasses override when key handling is other than default focus area navigation passing input to menu */
	protected boolean menuKeyPressed(int keyCode, int action)
	{
		// Without a menu, nothing is handled and the key falls through to the command bar.
		if (this.menu == null)
		{
			return false;
		}
		return this.menu.handleKeyPress(keyCode, action);
	}
	
	/** subclasses override when key handling is other than default focus area navigation passing input to menu */
	protected boolean menuKeyReleased(int keyCode, int action)
	{
		if (this.menu == null)
		{
			return false;
		}
		return this.menu.handleKeyRelease(keyCode, action);
	}
	
	/** subclasses override when key handling is other than default focus area navigation passing input to menu */
	protected boolean menuKeyRepeated(int keyCode, int action)
	{
		if (this.menu == null)
		{
			return false;
		}
		return this.menu.handleKeyRepeat(keyCode, action);
	}
	/**
	 * Receives commands that neither the menu nor the focused item handled.
	 */
	CommandHandler listener;	
	/**
	 * Set by disposeResources and cleared by onShow; paint draws nothing while it is set.
	 */
	public boolean disposed;
	
	public void setCommandHandler(CommandHandler listener)
	{
		this.listener = listener;
	}
	public void addCommand(AppCommand command)
	{
		final PropertyMap commandStyle = null;
		if (commandStyle != null)
		{
			this.addCommand(command, commandStyle);
			return;
		}
		// Every command added through this method gets the default command style.
		this.addCommand(command, AppContext.defaultCommandStyle);
	}
	
	/**
	 * Type decides the soft-key role; a lower getPriority value wins. For example, an OK command
	 * with priority 1 replaces an OK command with priority 2.
	 */
	private void addCommand(AppCommand command, PropertyMap style)
	{
		int type = command.getCommandType();
		
		if (type == Command.OK && (this.rightCommand == null || this.rightCommand.getPriority() > command.getPriority()))
		{
			this.rightCommand = command;
		}
		else if ((type == Command.BACK || type == Command.CANCEL || type == Command.EXIT) && (
				this.leftCommand == null || this.leftCommand.getPriority() > command.getPriority()))
		{
			this.leftCommand = command;
		}
		// Every command goes into the command bar, whatever its role.
		this.commandBar.addCommand(command, style);
		
		// After layout the bar is measured again; a change of its height forces a full relayout on
		// the next paint.
		if (this.laidOut)
		{
			this.refreshCommandBar();
		}
		
		if (this.shown)
		{			
			this.requestRepaint();
		}
	}
	
	public final Object[] getCommands()
	{
		return this.commandBar.getCommands();
	}

	/**
	 * A replacement left command is searched for only when the current one is removed; the right
	 * command is just cleared.
	 */
	public void removeCommand(AppCommand command)
	{		
		// Scans the commands before the bar drops this one, so the removed command is skipped
		// explicitly; the lowest priority value among back, cancel and exit commands wins.
		if (command == this.leftCommand)
		{
			this.leftCommand = null;
			Object[] commands = this.getCommands();
			for (int i = 0; i < commands.length; i++)
			{
				AppCommand current = (AppCommand) commands[i];
				// Command arrays can end in null slots; the first null ends the scan.
				if (current == null)
				{
					break;
				}
				int type = current.getCommandType();
				
				if (current != command && (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT) && (
						this.leftCommand == null || current.getPriority() < this.leftCommand.getPriority()))
				{
					this.leftCommand = current;
				}
			}		
		}
		if (this.rightCommand == command)
		{
			this.rightCommand = null;
		}
		this.commandBar.removeCommand(command);
		
		if (this.laidOut)
		{
			this.refreshCommandBar();
		}
		
		if (this.shown)
		{			
			this.requestRepaint();
		}
	}
	
	/**
	 * Measures the bar at the current width and height and compares it with the height it had
	 * before.
	 */
	private void refreshCommandBar()
	{
		final int oldHeight = commandBar.height;
		final CommandBar commandBar = this.commandBar;
		int width = this.width;
		
		int commandBarHeight = commandBar.measureHeight(width, width, height);
		// For example, height 320 with the bar growing from 0 to 40 moves the bar to y 280 and
		// clears laidOut, so the next paint runs updateLayout.
		if (commandBarHeight != oldHeight)	
		{
			this.commandBarHeight = commandBarHeight;
			this.viewHeight = height - commandBarHeight;
			this.commandBar.y = this.viewHeight;
			this.laidOut = false;
		}		
	}
	
	/**
	 * Commands added by setCommandList, removed again by its next call or by clearPendingCommands.
	 */
	private CommandList pendingCommands;
	/**
	 * The item that supplied the current command list; getFocusedItem returns it when the screen
	 * has no menu.
	 */
	private Widget focused;
		
	/**
	 * Replaces the temporary commands: previously added ones are removed, then new ones are added
	 * unless the bar already has them.
	 */
	protected void setCommandList(CommandList items, Widget focused)
	{
		this.focused = focused;
		if (items != null)
		{
			final Object[] newItems = items.items;
			// The first list is sized to the number of slots in the new array.
			if (this.pendingCommands == null)
			{
				this.pendingCommands = new CommandList(newItems.length);
			}			
			else if (this.pendingCommands.size > 0) //remove previously added commands
			{
				final Object[] pendingItems = pendingCommands.items;
				
				for (int i = 0; i < pendingItems.length; i++)
				{
					AppCommand command = (AppCommand) pendingItems[i];
					if (command == null)
					{
						break;
					}
					this.removeCommand(command);
				}
				
				if (this.commandBar.getCount() == 0)
				{
					this.commandBarHeight = 0;
				}		
				
				if (this.shown)
					this.requestRepaint();
									
				if (this.pendingCommands != null)
					this.pendingCommands.clear();
			}
			
			// A null slot ends the list; commands already in the bar are neither added nor
			// tracked, so clearing later leaves them in place.
			for (int i = 0; i < newItems.length; i++)
			{		
				AppCommand command = (AppCommand) newItems[i];
				if (command == null)
				{
					break;
				}
				// Each new command is added through addCommand, so it can become the left or right
				// command.
				if (!this.commandBar.contains(command))
				{
					this.addCommand(command);
					this.pendingCommands.add(command);
				}				
			}			
		}
		else if (this.pendingCommands != null)
		{
			// A null list forgets the tracked commands without removing them from the command bar.
			this.pendingCommands.clear();
		}		
		if (this.shown)
			this.requestRepaint();
	}	

	/**
	 * Removes the tracked commands; the focused reference is cleared only when it is the given
	 * item.
	 */
	protected final void clearPendingCommands(Widget focusItem)
	{
		if (this.pendingCommands != null && this.pendingCommands.size > 0)
		{
			final Object[] oldItems = this.pendingCommands.items;
			
			for (int i = 0; i < oldItems.length; i++)
			{
				AppCommand command = (AppCommand) oldItems[i];
				if (command == null)
				{
					break;
				}
				this.removeCommand(command);
			}			
			this.pendingCommands.clear();
			if (this.commandBar.getCount() == 0)
			{
				this.commandBarHeight = 0;
			}		
			if (this.focused == focusItem)
			{
				this.focused = null;
			}			
			if (this.shown)			
				this.requestRepaint();
		}		
	}	
	
	protected final void notifyListener(AppCommand command)
	{
		// The options list is closed before the command is forwarded; errors from the forwarder are
		// swallowed.
		this.commandBar.setListOpen(false);
		if (this.commandForwarder != null)
		{
			try
			{
				this.commandForwarder.commandAction(command, this);
			}
			catch (Exception e)
			{
			}
		}
	}
		
	/**
	 * Each part receives coordinates relative to its own origin; the menu receives them through
	 * tryPointerDown, which subclasses can override.
	 */
	public final void handlePointerPressed(int x, int y)
	{
		this.lastInputTime = System.currentTimeMillis();
		try
		{
		this.inKeyEvent = true;
		
		// Pointer presses go to the command bar first, then the ticker, the subtitle, then the
		// menu, and the scroll bar only when none of them took it.
		boolean eventHandled = commandBar.tryPointerDown(x - commandBar.x, y - commandBar.y);
		if (!eventHandled && this.ticker != null)
		{
			eventHandled = this.ticker.tryPointerDown(x - this.ticker.x, y - this.ticker.y);
		}
		if (!eventHandled && this.subtitle != null)
		{
			eventHandled = this.subtitle.tryPointerDown(x - this.subtitle.x, y - this.subtitle.y);
		}
		if (!eventHandled)
		{
			eventHandled = this.tryPointerDown(x, y);
		}
		
		// The scroll bar takes the press only when nothing else took it; otherwise its pressed
		// state is cleared so a later drag does not move it.
		if (!eventHandled)
		{
			this.scrollBar.tryPointerDown(x - this.scrollBar.x, y - this.scrollBar.y);
		}
		else
		{
			this.scrollBar.pressed = false;
		}
		
		if (eventHandled || this.repaintPending)
		{
			this.repaintPending = false;
			Renderable.repaintCurrent();
		}
		}
		catch (Exception e)
		{
		}
		finally
		{
			this.inKeyEvent = this.inPointerEvent = false;					
		}
	}
	
	/**
	 * inKeyEvent makes repaint requests from drag handlers wait for the repaint issued here.
	 */
	public final void handlePointerDragged(int x, int y)
	{		
		try
		{
		this.inKeyEvent = true;
		// Drags go to the scroll bar first, then the command bar, then the menu; the first one
		// that handles it ends the dispatch.
		if (this.scrollBar.tryPointerMove(x - scrollBar.x, y - scrollBar.y))
		{
			Renderable.repaintCurrent();
			return;
		}
		if (this.commandBar.tryPointerMove(x - this.commandBar.x, y - this.commandBar.y))
		{
			Renderable.repaintCurrent();
			return;
		}
		if (this.tryPointerMove(x, y))
		{
			Renderable.repaintCurrent();
		}
		}
		finally
		{
			this.inKeyEvent = false;	
		}
	}
	
	/**
	 * The release follows the order command bar, ticker, menu, scroll bar, stopping at the first
	 * part that handles it.
	 */
	public final void handlePointerReleased(int x, int y)
	{		
		try
		{
		this.inKeyEvent = true;
		this.lastInputTime = System.currentTimeMillis();
		
		boolean eventHandled = commandBar.tryPointerUp(x - commandBar.x, y - commandBar.y);		
		if (!eventHandled && this.ticker != null)
		{
			eventHandled = this.ticker.tryPointerUp(x - this.ticker.x, y - this.ticker.y);
		}
		if (!eventHandled)
		{
			eventHandled = this.tryPointerUp(x, y);
		}
		if (!eventHandled)
		{
			eventHandled = this.scrollBar.tryPointerUp(x - this.scrollBar.x, y - this.scrollBar.y);
		}		
		if (eventHandled || this.repaintPending)
		{
			this.repaintPending = false;
			Renderable.repaintCurrent();
		}
		}
		finally
		{
			this.inKeyEvent = false;
		}
	}
	
	/**
	 * Converts screen coordinates to menu-local ones.
	 */
	protected boolean tryPointerDown(int px, int py)
	{		
		boolean handled = false;
		if (this.menu != null)
		{
			handled = this.menu.tryPointerDown(px - this.menu.x, py - this.menu.y);
		}		
		return handled;
	}	
	
	/** on a popup screen, a tap outside the menu (and title) area fires the default command */
	protected boolean tryPointerUp(int px, int py)
	{
		// The return value reports only whether the menu handled the release, even when a default
		// command was dispatched.
		boolean handled = false;
		if (this.menu != null)
		{
			handled = this.menu.tryPointerUp(px - this.menu.x, py - this.menu.y);
		}
		
		if (!handled && this.hasPopup)
		{
			if (this.menu != null)
			{
				final ItemList menu = this.menu;
				// The hit box runs from the title's top to the menu bottom, with the height capped
				// at the pane height. For example, menu at 20,100, size 200×150, pane 120 and
				// title 30 give x 20–220 and y 70–220; points on the edge count as outside.
				final int menX = menu.x;
				int menY = menu.y;
				final int menRight = menX + menu.width;
				final int menBottom = menY + Math.min(this.layoutHeight, menu.height);
				if (this.title != null)
				{
					menY -= this.title.height;
				}
				if (px <= menX || py <= menY || px >= menRight || py >= menBottom)
				{
					this.dispatchDefaultCommand();
				}
			}
			else if (px <= this.leftPad || py <= this.topPad || px >= width - rightPad || 
					py >= this.viewHeight - bottomPad)
			{
				this.dispatchDefaultCommand();
			}
		}	
		return handled;
	}	
	
	/** dispatches the left command, or the only command of the screen */
	private boolean dispatchDefaultCommand()
	{
		if (this.leftCommand != null)
		{
			this.dispatchCommand(this.leftCommand);
		}
		else
		{
			Object[] cmds = this.getCommands();
			if (cmds != null)
			{
				// Counts commands up to the first null slot; a single command is dispatched as the
				// default.
				int count = 0;
				for (int i = 0; i < cmds.length; i++)
				{
					if (cmds[i] == null)
					{
						break;
					}
					count++;
				}
				if (count == 1)
				{
					this.dispatchCommand((AppCommand) cmds[0]);
				}
			}
		}
		// Always false, whether a command was dispatched or not.
		return false;
	}

	protected boolean tryPointerMove(int px, int py)
	{
		boolean handled = false;
		if (this.menu != null)
		{
			handled = this.menu.tryPointerMove(px - this.menu.x, py - this.menu.y);
		}

		return handled;
	}
	
	/**
	 * The menu, or the focused item when there is no menu, gets the command first.
	 */
	protected boolean dispatchCommand(AppCommand command)
	{		
		Widget item = this.menu;
		if (item == null)
		{
			item = this.getFocusedItem();
		}
		if (item != null && item.dispatchCommand(command))
		{
			return true;
		}
		// A listener counts as handling the command, whatever it does with it.
		CommandHandler listener = this.listener;
		if (listener != null)
		{
			listener.commandAction(command, this);
			return true;
		}		
		return false;
	}

	/**
	 * Can be called before construction completes, which the null lock detects.
	 */
	public void sizeChanged(int width, int height)
	{
		if (this.lock == null)
		{
			return;
		}
		boolean layout = (width != this.width || height != this.height);
		if (layout)
		{
			if (this.height != 0)
			{					
				// When the screen grows, the scroll offset (zero or negative) moves toward 0 by
				// the growth, capped at 0. For example, −100 with growth 40 becomes −60, and −20
				// becomes 0.
				final int growth = height - this.height;
				final ItemList menu = this.menu;
				if (growth > 0 && menu != null)
				{
					int scrollOffset = menu.getScrollOffset() + growth;
					if (scrollOffset > 0)
					{
						scrollOffset = 0;
					}
					menu.setScrollOffset(scrollOffset, false);
				}
			}
			this.height = height;
			this.viewHeight = height - this.commandBarHeight;
			this.innerHeight = this.viewHeight;
			this.width = width;
		}
		if (layout)
		{
			this.updateLayout(width, height);
		}
		// A popup passes the size on so the parent painted beneath it is laid out for the new size
		// too.
		if (this.hasPopup && this.parent != null)
		{
			this.parent.sizeChanged(width, height);
		}
	}
	
	/**
	 * Expects a menu. null clears the focus, and an attached item is ignored.
	 */
	public void focusItem(Widget item, boolean scroll)
	{
		int index;
		if (item == null)
		{
			index = -1;
		}
		else
		{
			// Attached items are never focused.
			if (item.attached)
			{
				return;
			}			
			index = this.menu.items.indexOf(item);
			if (index == -1)
			{
				// find the ancestor placed directly in the menu, then focus down the chain
				Widget parent = item.parent;
				// Collects the chain from the item up to the ancestor that sits directly in the
				// menu.
				CommandList children = new CommandList();
				children.add(item);
				while (parent != null)
				{
					if (parent.parent == this.menu)
					{					
						index = this.menu.items.indexOf(parent);	
						if (index != -1)
						{
							this.focusMenuItem(index, parent, true);
							for (int i = children.size - 1; i >= 0; i--)
							{
								Widget child = (Widget)children.get(i);
								ItemList container = (ItemList)child.parent;
								container.focusChild(container.indexOfChild(child), child, 0, true);
							}
							return;
						}
					}
					children.add(parent);
					parent = parent.parent;
				}
				// An item that is not inside the menu goes to the command bar instead.
				if (index == -1)
				{
					this.commandBar.addItem(item);
					return;
				}
			}
		}
		this.focusMenuItem(index, item, true);
	}
	
	private void focusMenuItem(int index, Widget item, boolean requestFocus)
	{
		if (item != null && item.attached)
		{
			return;
		}
	
		// An item with zero weight is focused only when focus is requested; focusing the first
		// item also scrolls to the top.
		if (index != -1 && item != null && (item.weight != 0 || requestFocus))
		{
			this.menu.focusChild(index, item, 0, requestFocus);
			if (index == 0)
			{
				this.menu.setScrollOffset(0, false);
			}
		}
		else if (index == -1)
		{
			this.menu.setFocusIndex(-1);
		}
		Renderable.repaintCurrent();
	}

	/**
	 * Lays the screen out again at once when it was already laid out.
	 */
	protected final void setTicker(Widget ticker)
	{
		this.ticker = ticker;
		if (ticker == null)
		{
			this.tickerHeight = 0;
		}
		else
		{
			this.ticker.screen = this;
		}
		if (this.laidOut)
		{
			this.layoutContent(0, 0, this.width, this.viewHeight);
		}
	}
	
	public Widget getFocusedItem()
	{
		Widget focused = null;
		if (this.menu != null)
		{
			// While a selection is pending, the first item at or after pendingIndex with non-zero
			// weight counts as focused.
			if (this.menu.pendingSelect)
			{
				Widget[] items = this.menu.getChildren();
				
				for (int i = 0; i < items.length; i++)
				{
					if (i >= this.menu.pendingIndex)
					{
						if (items[i].weight != 0)
						{
							focused = items[i];
							break;
						}
					}
				}
			}
			if (focused == null)
			{
				focused = this.menu.focusedItem;
			}
		}
		else
		{
			// Without a menu, the item recorded by setCommandList is returned.
			focused = this.focused;
		}
		
		return focused;
	}	
	
	private boolean isCommandListOpen()
	{
		return this.commandBar.listOpen;
	}	

	/**
	 * Runs under the lock so paint never draws half-detached parts; the disposed flag makes later
	 * paints return early until onShow.
	 */
	public void disposeResources()
	{
		synchronized (lock)
		{
			if (this.background != null)
			{
				this.background.reset();
			}
			if (this.menu != null)
			{
				this.menu.detach();
			}
			this.commandBar.detach();
			if (this.title != null)
			{
				this.title.detach();
			}
			this.disposed = true;
		}
	}
	
	/**
	 * Clears the command forwarder, so notifyListener no longer forwards commands.
	 */
	public void destroy()
	{
		this.disposeResources();
		
		if (this.menu != null)
		{
			this.menu.destroy();
		}
	
		if (this.commandForwarder != null)
		{
			this.commandForwarder = null;
		}
		if (this.listener != null)
		{
			this.listener = null;
		}
	}

	/**
	 * A positive delta raises the offset; the repaint may be deferred during input.
	 */
	public final void scrollBy(int delta)
	{
		final ItemList menu = this.menu;
		if (menu != null)
		{
			menu.setScrollOffset(menu.getScrollOffset() + delta, false);
			this.requestRepaint();
		}
	}
	/** right side offset callers shall use in layout procedure */
	protected final int getScrollBarWidth()
	{
		// A fading bar, or disabled scrolling, takes no width.
		return this.scrollEnabled && !this.scrollBar.fadeEnabled ? this.scrollBar.width : 0;
	}
	
	/**
	 * A layoutHeight of 0 means no layout has run, so the content is laid out on demand.
	 */
	public final int getLayoutHeight()
	{
		if (this.layoutHeight == 0)
		{
			this.layoutContent(0, 0, this.width, this.viewHeight);
		}
		return layoutHeight;
	}	
	
	/**
	 * Checks layoutHeight, not the width, to decide whether layout has run.
	 */
	public final int getLayoutWidth()
	{
		if (this.layoutHeight == 0)
		{
			this.layoutContent(0, 0, this.width, this.viewHeight);
		}
		return layoutWidth;
	}
	
	private int getHeightOrScreenHeight()
	{
		return this.height != 0? this.height : MainCanvas.getScreenHeight();
	}
	
	/**
	 * FIRE counts as a select action unless it comes from the '5' key or a soft key.
	 */
	public final boolean isSelectAction(int keyCode, int action)
	{
		return  action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && !isLeftSoftKeyAction(keyCode, action) && !isRightSoftKeyAction(keyCode, action);
	}
	
	/**
	 * Directional actions are excluded, so a navigation key that the canvas also reports as a soft
	 * key counts as navigation.
	 */
	public static boolean isLeftSoftKeyAction(int keyCode, int action)
	{
		return action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.UP && action != Canvas.DOWN && 
				MainCanvas.isLeftSoftKey(keyCode, action);
	}
	
	public static boolean isRightSoftKeyAction(int keyCode, int action)
	{
		return action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.UP && action != Canvas.DOWN && 
				MainCanvas.isRightSoftKey(keyCode, action);
	}
	
	public static boolean isSoftKey(int keyCode, int gameAction)
	{	
		return MainCanvas.instance.isSoftKey(keyCode, gameAction);
	}
		
	/**
	 * The ticker's offset from the top of the layout area equals the title height.
	 */
	public final int getTickerOffset()
	{
		return titleHeight;
	}
	
	/**
	 * An empty menu is not painted.
	 */
	protected void paintMenuClipped(Graphics g)
	{
		final ItemList menu = this.menu;
		if (menu != null && menu.getChildCount() != 0)
		{			
			// A menu without scroll is laid out again before every paint.
			if (!menu.hasScroll())
			{
				this.layoutContent(0, 0, this.width, this.viewHeight);
			}
			
			// The clip is saved and restored so the parts painted after the menu are not clipped
			// to the menu area.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			
			g.clipRect(this.layoutX, this.layoutY, this.layoutWidth, this.layoutHeight);
			if (g.getClipHeight() > 0)
			{
				menu.paint(menu.x, menu.y, menu.x, menu.x + menu.width, g);			
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
    /**
     * Paints the parts from back to front under the lock; the command bar is drawn last, over
     * everything else.
     */
    public final void paint(Graphics g)
    {    	
		// A disposed screen draws nothing until onShow clears the flag.
		if (this.disposed)
		{
			return;
		}
		if (!this.laidOut)
		{
			this.updateLayout(MainCanvas.getScreenWidth(), this.getHeightOrScreenHeight());
		}
		else if (this.layoutPending)
		{
			this.layoutContent(0, 0, this.width, this.viewHeight);
			this.layoutPending = false;
		}
    	
    	synchronized (this.lock)
		{
	    	// A popup draws its parent first and covers it with the overlay.
	    	if (this.hasPopup && this.parent != null)
	    	{	    		
	    		this.parent.paint(g);
	    		if (this.overlay != null)
	    		{
	    			this.overlay.draw(0, 0, this.width, this.height, g);
	    		}
	    	}
	    	
			// Without a background, non-popup screens get a white content area, and popups leave
			// their parent visible.
			if (this.background != null)
			{			
				this.background.draw(this.contentX, this.contentY, this.contentWidth, this.contentHeight, g);
			}
			else if (!this.hasPopup)
			{
				g.setColor(0xffffff);
				g.fillRect(contentX, contentY, contentWidth, contentHeight);
			}
		    	
			// The border surrounds the content rectangle, extended by its own edge widths.
			if (this.border != null)
			{
				this.border.paint(
						this.contentX - this.border.left, 
						this.contentY - this.border.top, 
						this.contentWidth + this.border.left + this.border.right, 
						this.contentHeight + this.border.top + this.border.bottom, g);
			}

			final Widget title = this.title;
			if (title != null && this.titleVisible)
			{
				// The title is skipped when the clip starts below it.
				final int clipY = g.getClipY();
				if (clipY < title.y + title.height)
				{
					title.paint(title.x, title.y, title.x, title.x + title.width, g);		
				}
			}
			if (this.ticker != null)
			{
				final Widget ticker = this.ticker;
				ticker.paint(ticker.x, ticker.y, ticker.x, ticker.x + ticker.width, g); 
			}		
			this.paintMenuClipped(g);	
			final ItemList menu = this.menu;
			
			if (menu != null && menu.height > layoutHeight)
			{			
				// The bar is placed at the right padding edge, moved left by the value
				// updateScroll returns. For example, width 240, rightPad 8 and a return of 6 give
				// bar x 226 and track end 232.
				final int trackPos = this.width - this.rightPad;			
				final int barX = trackPos - this.scrollBar.updateScroll(this.width, this.layoutHeight, 
						menu.height, menu.scrollOffset);
				this.scrollBar.x = barX;
				this.scrollBar.y = menu.y;		
				if (this.scrollEnabled)
				{
					this.scrollBar.paint(barX, this.scrollBar.y, barX, trackPos, g);
				}
			}
			
			if (this.subtitle != null)
			{
				final Widget subtitle = this.subtitle;
				subtitle.paint(subtitle.x, subtitle.y, this.leftPad, this.width - this.rightPad, g);
			}
			
			// The connection spinner is drawn over the content, under the command bar.
			ConnectionHolder.paint(g, this.width);
			final CommandBar commandBar = this.commandBar;
			commandBar.paint(commandBar.x, commandBar.y, commandBar.x, commandBar.x + commandBar.width, g);
		}
    }
    
	/**
	 * Disposes resources and drops references; afterwards menu is null, so menu-based calls take
	 * their no-menu branches.
	 */
	public void release()
	{
		this.disposeResources();
		if (this.menu != null)
		{
			this.menu.disposeItems();
		}
		this.menu = null;
		this.listener = null;
		this.background = null;
		this.focused = null;
		this.scriptListener = null;
		this.title = null;
	}
}
