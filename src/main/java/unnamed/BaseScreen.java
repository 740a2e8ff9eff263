/*
 * Base for scriptable screens that keep their own commands, child items, id-indexed items and a
 * state, location and label. Scripts drive a screen through call() by statement name, and device
 * commands reach it through commandAction; both navigate through the application's view manager.
 * activate builds and displays the model from createModel, makes the screen active and resets the
 * screen that was active before. The lookups search namedItems, the child items and the root
 * container's widget tree.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

/**
 * A screen with its own commands, child items and state,
 * which scripts can drive through call().
 */

public abstract class BaseScreen implements CommandHandler,Activatable,ScriptObject {
	public boolean loaded=false;
	public boolean active=true;

	public Transform pendingEvents=new AttributeMap();
	private String state;
	private String label;
	private String location;

	public AttributeMap commands=new AttributeMap();
	public AttributeMap childItems=new AttributeMap();
	/**
	 * Child items with "id" attribute.
	 */
	public AttributeMap namedItems=new AttributeMap();

	/**
	 * The task is queued on the view manager rather than run here; the refresh, reload and open
	 * statements all go through this overload.
	 */
	public static void show(ContextRunnable task) {
		SocioCell.get().viewManager.enqueue(task);
	}
	public final void flushEvents() {
		// Only child items implementing Updatable are refreshed; other values are skipped.
		Object[] xs=childItems.values();
		for(int i=0;i<xs.length;++i)
		if(xs[i] instanceof Updatable) {
			((Updatable)xs[i]).refresh();
		}
	}

	public ItemList getRootContainer() { return null; }
	
	public abstract ContainerScreen createModel();
	
	public static void show(BaseScreen screen) {
		if(screen!=null)
			SocioCell.get().viewManager.show(screen);
		else {
			SocioCell.get().goHome();
		}
	}
	public static void showWithoutHistory(BaseScreen screen) {
		SocioCell.get().viewManager.showWithoutHistory(screen);
	}
	public final Widget findItem(String id) {
		if(namedItems==null) return null;
		return (Widget)namedItems.get(id);
	}

	public abstract void build();
	
	/**
	 * The new model is shown before activeScreen changes. prev stays null when the same screen is
	 * activated again, so re-activating a screen does not reset it.
	 */
	public static void activate(BaseScreen screen) {
		ViewManager v=SocioCell.get().viewManager;
		MainCanvas.getInstance(SocioCell.get().appManager).showScreen(	v.displayed=screen.createModel());
		BaseScreen prev=null;
		if(v.activeScreen!=screen)
			prev=v.activeScreen;
		v.activeScreen=screen;
		
		// The old screen is reset before its events are flushed, and its child items are emptied
		// last.
		if(prev!=null) {
			prev.reset();
			prev.flushEvents();
			prev.childItems.reset();
		}
	}

	public ExprValue value() { return new ExprValue("null"); }

	/**
	 * Statements are matched by name. Close and back return the back screen, or a void value after
	 * going home. Most other branches return an ExprValue of null, and unknown names are reported
	 * through appManager.error.
	 */
	public ScriptObject call(String called,ScriptObject attr) {
		if(("close".equals(called)) || ("back".equals(called))) {
			if(backScreen!=null) {
				BaseScreen.show(backScreen);
				return backScreen;
			}
			else {
				SocioCell.get().goHome();
				return new ExprValue("void");
			}
		}
		else if("refresh".equals(called)) {
			show(new RenderTask(this));
		}
		else if("reload".equals(called)) {
			show(new RenderTask(this,false));
		}
		else if("findById".equals(called))
			return new ScriptAdapter(findItem(attr.value().text));
		else if("findCommand".equals(called))
			return new ScriptAdapter((ContextRunnable)childItems.get(attr.value().text));
		
		else if("openTabs".equals(called)) {
			BaseScreen.show(new TabsPage(this,SocioCell.get().mediaManager.openFile(attr.value().text),null));
		}
		else if("openFeed".equals(called)) {
			// With an ArgsCall, the first argument is the URI and the second is the page. For
			// example, the arguments "a" and "2" open "a" and then set currentPage to 2 after the
			// screen was queued; a non-numeric page throws NumberFormatException.
			String uri=attr instanceof ArgsCall?((ScriptObject)((ArgsCall)attr).values.elementAt(0)).value().text:attr.value().text;
			FeedScreen view;
			show(view=new FeedScreen(this,SocioCell.get().mediaManager.openFile(uri)));
			if(attr instanceof ArgsCall)
				view.currentPage=Integer.parseInt(((ScriptObject)((ArgsCall)attr).values.elementAt(1)).value().text);
		}
		else if("openList".equals(called)) {
			show(new MenuScreen(this,SocioCell.get().mediaManager.openFile(attr.value().text)));
		}
		else if("openScml".equals(called)) {
			show(new ResourceScreen(this,SocioCell.get().mediaManager.openFile(attr.value().text)));
		}
		else if("open".equals(called) && getRootContainer()!=null) {
			show(new PageLoadTask(this,new ResourceDownload(attr.value().text),getRootContainer()));
		}
		else if("setState".equals(called)) {
			// Set the current state internally
				if(getRootContainer()!=null && getRootContainer().getProperty("load")!=null || getState()==null) {
				setState(((ArgsCall)attr).getValue(0).text);
				setLocation(((ArgsCall)attr).getValue(1).text);
				setLabel(((ArgsCall)attr).getValue(2).text);
				if(getRootContainer()!=null && getRootContainer().getProperty("load")!=null)
					getRootContainer().removeProperty("load");
			}
		}
		else if("cache".equals(called)) {
			new ResourceDownload(this,attr.value().text).send();
		}
		else {
			SocioCell.get().appManager.error("addon",new Exception("statement "+called+" is unknown"));
		}
		return new ExprValue(null);
	}
	
	public final boolean isActive() {
		return active;
	}
	public void onMessage(String mes) {}
	
	/**
	 * Depth-first pre-order: an item is added before any of its descendants.
	 */
	private void collectByName(Widget item,String name,Vector<Widget> list) {
		if(name.equals(item.getProperty("name")))
			list.addElement(item);
		if(ItemList.class.isAssignableFrom(item.getClass())) {
			for(int c=0;c<((ItemList)item).getChildCount();++c) {
				collectByName(((ItemList)item).getChild(c),name,list);
			}
		}
	}
	public final Vector findAllByName(String name) {
		Vector<Widget> collect=new Vector<Widget>();
		// The root tree is searched first and then each Widget child item, so an item reachable
		// both ways is collected twice.
		if(getRootContainer()!=null) collectByName(getRootContainer(),name,collect);
		Object[] xs=childItems.values();
		for(Object item : xs) {
			if(Widget.class.isAssignableFrom(item.getClass()))
				collectByName((Widget)item,name,collect);
		}
		return collect;
	}

	public final boolean containsItem(Widget it) {
		if(it==null) return false;
		// Try to find it in the namedItems
		if(it.getProperty("id")!=null && findItem((String)it.getProperty("id"))==it) return true;
		// Search for it in any of the child items
		Object[] o=childItems.values();
		for(Object j : o)
		if(Widget.class.isAssignableFrom(j.getClass()) && containsRecursive((Widget)j,it))
			return true;
		return containsRecursive(getRootContainer(),it);
	}
	private boolean containsRecursive(Widget root,Widget it) {
		if(root==it) return true;
		// Reaching a null root or a non-list leaf ends that branch.
		if(root==null || !ItemList.class.isAssignableFrom(root.getClass())) return false;
		ItemList list=(ItemList)root;
		for(int c=0;c<list.getChildCount();++c)
		if(containsRecursive(list.getChild(c),it)) return true;
		return false;
	}

	public void setLabel(String label) {
		this.label=label;
	}

	
	public String getLabel() {
		return label;
	}

	public void setLocation(String location) {
		this.location=location;
	}

	public String getLocation() {
		return location;
	}
	
	public void setState(String state) {
		this.state=state;
	}

	public String getState() {
		return state;
	}

	/**
	 * Resets the screen state and releases its items.
	 */
	public void reset() {
		// Every named item is destroyed, because each value is cast to Widget. Among the child
		// items, only Widgets are destroyed.
		active=true;
		setState(null);
		pendingEvents.reset();
		for(Object l : namedItems.values()) {
			((Widget)l).destroy();
		}
		namedItems.reset();
		for(Object l : childItems.values()) {
			if(l instanceof Widget)
				((Widget)l).destroy();
		}
		childItems.reset();
	}
	
	public BaseScreen backScreen;
	public boolean focused;
	/**
	 * Executes a mobile command on the currently-active model.
	 */
	public void commandAction(AppCommand com,Displayable2 src) {
		// Back goes through call("back") when a back screen exists, so it shares that navigation.
		if(SocioCell.get().COMM_BACK==com) {
			if(backScreen!=null)
				call("back",null);
			else
				SocioCell.get().goHome();
		}
		else if(SocioCell.get().COMM_HACK==com)
			show(new ResourceScreen(this,"smp:mobile://hack","hack"));
		else if(com!=SocioCell.get().COMM_BACK && com!=SocioCell.get().COMM_HOME) {
			if(SocioCell.get().COMM_REFRESH==com)
				show(new RenderTask(this));
			else if(SocioCell.get().COMM_EXIT==com)
				SocioCell.get().destroyApp(true);
			else if(SocioCell.get().COMM_MINIMIZE==com)
				SocioCell.get().minimize();
			else if(SocioCell.get().COMM_SETTINGS==com)
				SocioCell.get().goSettings();
			else {
				// Commands not registered on this screen are matched by identity against the
				// global menu. The script named at the matching index is parsed but not evaluated,
				// and a null menu skips the loop entirely.
				if(!commands.containsKey(com)) {
					// Run the script of the matching global menu command
					MenuData menu=SocioCell.get().menu;
					for(int c=0;menu!=null;++c)
					if(c>=menu.entryLabels.length) break; else
					if(com==menu.commands[c])
						(new ScriptRunner(menu.entryNames[c],this)).parseExpression();
					return;
				}
				else {
					// The screen's own command script is parsed and evaluated. Any exception it
					// throws is ignored.
					try { new ScriptRunner((String)commands.get(com),this).parseExpression().value(); }
					catch(Exception e) {}
				}
			}
		}
		else {
			if(com==SocioCell.get().COMM_HOME)
				SocioCell.get().goHome();
			else SocioCell.get().goHome();
		}
	}
}
