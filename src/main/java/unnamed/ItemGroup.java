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
	
	public final void setParent(Widget parent) {
		// Adopted again by its own container (setChildren, as in detachAll): nothing moves.
		if(parent==container)
			return;
		// Move the current children into the new container
		CommandList oldChildren=children;
		if(container!=null)
			detachAll();

		// A fresh list is needed because addChildren appends to children; reusing the old list
		// would hold every child twice.
		children=new CommandList();
		container=(ItemList)parent;
		Vector list=new Vector();
		for(int c=0;c<oldChildren.size;++c)
			list.addElement(oldChildren.get(c));
		addChildren(list);
	}
	
	public ItemGroup() {
		super(false,AppContext.defaultStyle);
		// Weight 0 is kept on the group, which paints and lays out nothing itself.
		weight=0;
	}
	
	protected final void layoutContent(int firstLineWidth,int lineWidth,int availableHeight) {}
	protected final void paintContent(int x,int y,int leftBorder,int rightBorder,Graphics g) {}
	
	/**
	 * Inserts a child at a specific position.
	 */
	public final void insertChild(int index,Widget item) {
		// While attached, the container must get the child too, or the group's slots in the
		// container stop lining up with its list.
		if(container!=null) {
			/* The first child has position 0 in the group,
			 * but has position (the-group-position+1+index) in the container.
			 */
			container.insertChild(container.indexOfChild(this)+index+1,item);
		}
		children.insert(index,item);
		item.setParent(this);
	}
	
	/**
	 * Adds a widget as new child of this group (at the end).
	 */
	public final void addChild(Widget item) {
		if(container!=null) {
			// The new child goes after the group's last child in the container.
			container.insertChild(container.indexOfChild(this)+children.size+1,item);
		}
		children.add(item);
		item.setParent(this);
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
			Widget[] all=container.getChildren();
			CommandList remaining=new CommandList();
			for(int c=0;c<all.length;++c) {
				// If the child does not belong to the group, add child
				if(!children.contains(all[c])) {
					remaining.add(all[c]);
				}
			}
			container.setChildren(remaining);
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
		Object[] copy=new Object[children.size];
		System.arraycopy(children.items,0,copy,0,children.size);
		// Remove children
		detachAll();
		for(Object child : copy) {
			((Widget)child).destroy();
		}
	}
	
	/**
	 * Resolves the child at a position, through the container when attached.
	 */
	public final Widget resolveChild(int index,Widget item,PropertyMap style) {
		Widget child;
		// A group-relative index becomes a container index: with the group at 4, child 0 is slot
		// 5.
		if(container!=null)
			child=container.resolveChild(index+container.indexOfChild(this)+1,item,style);
		else
			child=(Widget)children.get(index);
		item.setParent(this);
		return child;
	}

	/**
	 * @return		The position of a Widget relative to this group.
	 */
	public final int indexOfChild(Widget item) {
		// While attached, this is derived from container positions, so a widget outside the group
		// can give a negative or out-of-range result.
		if(container!=null) return container.indexOfChild(item)-container.indexOfChild(this)-1;
		return children.indexOf(item);
	}
	
	protected final String getStyleName() {return"nothing";}
}
