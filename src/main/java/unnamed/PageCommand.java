/*
 * A ResourceDownload request for a page action. It collects the component attributes plus page
 * cache, session and URI into params, and widget values into extras. writeBody writes both maps,
 * each as a count followed by UTF key/value pairs, ahead of the parent's body. After the response
 * is read, the page root gets a load property and the target reference is dropped.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PageCommand extends ResourceDownload
{

	private AttributeMap params;
	private AttributeMap extras;
	private Widget target;


	public PageCommand(BaseScreen page, Widget owner, Widget target)
	{
		// The request id is a random long written in decimal.
		this(page, owner, target, Long.toString(SocioCell.get().rand.nextLong()));
	}

	private PageCommand(BaseScreen page, Widget owner, Widget target, String id)
	{
		super(page, id);
		params = new AttributeMap();
		extras = new AttributeMap();
		this.target = target;
		NamedValue.copyComponentAttrs(target, params);
		// Falls back to the owner's component attributes only when the target supplied no
		// component key.
		if (!params.containsKey("component"))
		{
			NamedValue.copyComponentAttrs(owner, params);
		}
		// Each page identifier is added only when it is non-null, so the server may receive none
		// of them.
		if (page.getLabel() != null)
		{
			params.put("pageCache", page.getLabel());
		}
		if (page.getLocation() != null)
		{
			params.put("pageSession", page.getLocation());
		}
		if (page.getState() != null)
		{
			params.put("pageUri", page.getState());
		}
		NamedValue.collectValues(owner, extras);
		NamedValue.collectValues(target, extras);
	}

	public PageCommand(BaseScreen page, String targetId, Widget owner, String id, ItemList targetList)
	{
		// The resolved widget is passed in the owner position, and the given owner in the target
		// position.
		this(page, resolveTarget(page, targetId, owner), owner, id);
	}

	public final boolean isPageActive()
	{
		// A target no longer on the page makes the request count as active.
		if (target != null && !page.containsItem(target))
		{
			return true;
		}
		return super.isPageActive();
	}

	/**
	 * An explicit id wins. Otherwise it walks up from container to the nearest widget with an
	 * action property, returning null when none has one.
	 */
	private static Widget resolveTarget(BaseScreen page, String targetId, Widget container)
	{
		if (targetId != null)
		{
			return page.findItem(targetId);
		}
		for (; container != null && container.getProperty("action") == null; container = container.getParent())
		{
		}
		return container;
	}

	public final void writeBody(DataOutputStream dos, byte flags)
			throws IOException
	{
		// A fixed 514 header precedes the maps; values are cast to String, so each map must hold
		// strings only.
		dos.writeInt(514);
		Object[] keys = params.keys();
		dos.writeInt(keys.length);
		for (int i = 0; i < keys.length; i++)
		{
			dos.writeUTF((String) keys[i]);
			dos.writeUTF((String) params.get(keys[i]));
		}
		Object[] extraKeys = extras.keys();
		dos.writeInt(extraKeys.length);
		for (int i = 0; i < extraKeys.length; i++)
		{
			dos.writeUTF((String) extraKeys[i]);
			dos.writeUTF((String) extras.get(extraKeys[i]));
		}
		super.writeBody(dos, flags);
	}

	public final void readBody(DataInputStream dis)
			throws IOException
	{
		super.readBody(dis);
		page.getRootContainer().setProperty("load", "load");
		target = null;
	}

	public final void writeTo(DataOutputStream dos)
			throws IOException
	{
		// Always writes with flags value 2.
		writeBody(dos, (byte) 2);
	}
}
