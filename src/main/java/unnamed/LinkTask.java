/*
 * A script-visible list of child widgets, configured by attributes. It keeps every attribute
 * except id. When run, it either opens a DialogController or hands its own children to the
 * ItemList named by elementId and scrolls that list down.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class LinkTask extends ItemList implements ContextRunnable, Updatable, ScriptObject
{

	private BaseScreen page;
	public String elementId;
	private AttributeMap attributes;
	private ItemList parentContainer;
	public Widget target;
	private String type;


	/**
	 * The id attribute becomes elementId; every other key is copied into attributes, and type is
	 * also read separately for run.
	 */
	public LinkTask(BaseScreen screen, boolean isRoot, AttributeMap attrs, ItemList parent, PropertyMap style)
	{
		super(false, style);
		page = screen;
		attributes = new AttributeMap();
		parentContainer = parent;
		Object[] keys = attrs.keys();
		type = (String) attrs.get("type");
		for (int i = 0; i < keys.length; i++)
		{
			if ("id".equals(keys[i]))
			{
				elementId = (String) attrs.get("id");
			}
			else
			{
				attributes.put(keys[i], attrs.get((String) keys[i]));
			}
		}
	}

	public final BaseScreen getView()
	{
		return page;
	}

	public final void run()
	{
		if ("dialog".equals(type))
		{
			BaseScreen.showWithoutHistory(new DialogController(page, this));
			return;
		}
		Widget item;
		// Without a parent container the page searches its items by id; otherwise the id is looked
		// up in the page's namedItems map.
		if (parentContainer == null)
		{
			item = page.findItem(elementId);
		}
		else
		{
			item = (Widget) page.namedItems.get(elementId);
		}
		// A target that is missing or not an ItemList is left untouched.
		if (item instanceof ItemList)
		{
			ItemList list = (ItemList) item;
			list.setChildren(items);
			list.scroll(Canvas.DOWN, item, true);
		}
	}

	public final void refresh()
	{
	}

	public final ScriptObject call(String name, ScriptObject arg)
	{
		// Only addTo is answered here, with value(); other names go to ItemList.
		if (!"addTo".equals(name))
		{
			return super.call(name, arg);
		}
		return value();
	}

	public final void destroy()
	{
		super.destroy();
		page = null;
		type = null;
		target = null;
		parentContainer = null;
		if (attributes != null)
		{
			attributes.reset();
		}
		attributes = null;
	}
}
