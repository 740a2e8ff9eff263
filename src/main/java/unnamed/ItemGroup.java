package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A holder for merged widgets: while attached, its children are also
 * placed in the container, right after the group itself.
 */
public final class ItemGroup extends ItemList {
	/**
	 * Null while detached; all child operations then act only on the group's own list.
	 */
	private ItemList container;
	public final Widget getParent() {
		return container;
	}
	
	private CommandList children=new CommandList();
	
	public final void setParent(Widget itm) {
		// Adopted again by its own container (setChildren, as in detachAll): nothing moves.
		if(itm==container)
			return;
		// Move the current children into the new container
		CommandList clist=children;
		if(container!=null)
			detachAll();

		// A fresh list is needed because addChildren appends to children; reusing the old list
		// would hold every child twice.
		children=new CommandList();
		container=(ItemList)itm;
		Vector list=new Vector();
		for(int c=0;c<clist.size;++c)
			list.addElement(clist.get(c));
		addChildren(list);
	}
	
	public ItemGroup() {
		super(false,AppContext.defaultStyle);
		// Weight 0 is kept on the group, which paints and lays out nothing itself.
		weight=0;
	}
	
	protected final void layoutContent(int x,int y,int wid) {}
	protected final void paintContent(int x,int y,int wid,int hig,Graphics screen) {}
	
	/**
	 * Inserts a child at a specific position.
	 */
	public final void insertChild(int pos,Widget itm) {
		// While attached, the container must get the child too, or the group's slots in the
		// container stop lining up with its list.
		if(container!=null) {
			/* The first child has position 0 in the group,
			 * but has position (the-group-position+1+pos) in the container.
			 */
			container.insertChild(container.indexOfChild(this)+pos+1,itm);
		}
		children.insert(pos,itm);
		itm.setParent(this);
	}
	
	/**
	 * Adds a widget as new child of this group (at the end).
	 */
	public final void addChild(Widget it) {
		if(container!=null) {
			// The new child goes after the group's last child in the container.
			container.insertChild(container.indexOfChild(this)+children.size+1,it);
		}
		children.add(it);
		it.setParent(this);
	}
	
	/**
	 * Add children to group and its container.
	 */
	public final void addChildren(Vector list) {
		if(container!=null) {
			container.addChildren(list);
		}
		for(int c=0;c<list.size();++c) {
			children.add((Widget)list.get(c));
			((Widget)list.get(c)).setParent(this);
		}
	}
	
	/**
	 * @return		The cth child of this element.
	 */
	public final Widget getChild(int c) {
		return (Widget)children.get(c);
	}
	
	/**
	 * @return		The number of children in this element.
	 */
	public final int getChildCount() {
		return children.size;
	}
	
	public final void destroy() {
		super.destroy();
		// Children are released after the group, and the container link is dropped without
		// detaching them from it.
		for(int c=0;c<children.size;++c)
			((Widget)children.get(c)).destroy();
		container=null;
	}
	
	/**
	 * Removes the group's children from the container and clears the group.
	 */
	public final void detachAll() {
		if(container!=null) {
			Widget[] l=container.getChildren();
			CommandList list2=new CommandList();
			for(int c=0;c<l.length;++c) {
				// If the child does not belong to the group, add child
				if(!children.contains(l[c])) {
					list2.add(l[c]);
				}
			}
			container.setChildren(list2);
		}
		// The children's own parent links stay pointing at this group.
		children=new CommandList();
	}
	
	/**
	 * Clears contents and releases children.
	 */
	public final void clearAndRelease() {
		// The array is copied before detachAll clears the list, so the children can still be
		// released afterwards.
		Object[] t=new Object[children.size];
		System.arraycopy(children.items,0,t,0,children.size);
		// Remove children
		detachAll();
		for(Object tt : t) {
			((Widget)tt).destroy();
		}
	}
	
	/**
	 * Resolves the child at a position, through the container when attached.
	 */
	public final Widget resolveChild(int cid,Widget se,PropertyMap atr) {
		Widget t;
		// A group-relative index becomes a container index: with the group at 4, child 0 is slot
		// 5.
		if(container!=null)
			t=container.resolveChild(cid+container.indexOfChild(this)+1,se,atr);
		else
			t=(Widget)children.get(cid);
		se.setParent(this);
		return t;
	}

	/**
	 * @return		The position of a Widget relative to this group.
	 */
	public final int indexOfChild(Widget itm) {
		// While attached, this is derived from container positions, so a widget outside the group
		// can give a negative or out-of-range result.
		if(container!=null) return container.indexOfChild(itm)-container.indexOfChild(this)-1;
		return children.indexOf(itm);
	}
	
	protected final String getDefaultTitle() {return"nothing";}
}
