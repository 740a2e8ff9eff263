/*
 * Downloads a named resource into a Result through ServerRequest, one part per request. writeBody
 * sends the name and the size already stored. readBody appends the received bytes and commits
 * them, then either sends again or marks the resource complete. On completion it notifies listener
 * and the listeners vector, and can reset and reshow a matching PageScreen.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Request that downloads a resource from the server, possibly in several
 * parts, and notifies its listeners once the resource is complete.
 */
public class ResourceDownload extends ServerRequest implements BackgroundTask {

	public Result resource;
	public ResourceListener listener;
	public BaseScreen page;
	public Vector listeners = new Vector();

	public ResourceDownload(Result resource, ResourceListener listener) {
		this(resource, null, listener);
	}

	private ResourceDownload(Result resource, String dummy,
			ResourceListener listener) {
		super(resource.name, null);
		this.resource = resource;
		this.listener = listener;
	}

	public ResourceDownload(String name) {
		super(name);
		// Runs after the superclass constructor, so the requestId it opens the file with is
		// already set.
		resource = SocioCell.get().mediaManager.openFile(requestId);
	}

	public ResourceDownload(BaseScreen page, String name) {
		this(name);
		this.page = page;
	}

	public ResourceDownload(Result media) {
		super(media.name);
		resource = media;
	}

	public final void send() {
		// A ready resource is requested again only when the page has focus; otherwise listener
		// gets it at once, unless the page is active.
		if (resource.isReady()) {
			if (page != null && page.focused) {
				super.send();
			} else {
				if (listener != null && !isPageActive()) {
					listener.onResult(resource);
				}
			}
		} else {
			super.send();
		}
	}

	public void readBody(DataInputStream in) throws IOException {
		// With a page, the write and notifications hold the page's pendingEvents lock; without
		// one, they lock this request.
		synchronized ((page != null) ? page.pendingEvents : this) {
			int length = in.readInt();
			byte[] buffer = new byte[1024];
			OutputStream out = resource.openOutputStream();
			// For 2500 bytes with full reads, the loop reads 1024, 1024, then a read capped at
			// 452; each pass subtracts the count actually returned.
			for (int read; length > 0; length -= read) {
				if (length < buffer.length) {
					read = in.read(buffer, 0, length);
				} else {
					read = in.read(buffer);
				}
				out.write(buffer, 0, read);
			}
			out.flush();
			out.close();
			resource.commit();
			if (!in.readBoolean()) { // We downloaded the last part.
				resource.markComplete();
				if (listener != null && !isPageActive()) {
					listener.onResult(resource);
				}
				// Notification stops as soon as the page becomes active.
				for (int i = 0; i < listeners.size() && !isPageActive(); i++) {
					((ResourceListener) listeners.elementAt(i))
							.onResult(resource);
				}
				BaseScreen screen = SocioCell.get().viewManager.activeScreen;
				// Only without a listener: a PageScreen showing this same resource and not active
				// is reset and shown again.
				if (listener == null && screen instanceof PageScreen
						&& !screen.isActive()
						&& ((PageScreen) screen).page.name.equals(resource.name)) {
					screen.reset();
					SocioCell.get().viewManager.show(screen);
				}
				if (resource.name.equals("smp:device://comm")) {
					SocioCell.get().menu = null;
				}
			} else {
				// The next send reports the now larger size in writeBody.
				send();
			}
		}
	}

	public void writeBody(DataOutputStream out, byte extension)
			throws IOException {
		out.writeInt(2);
		out.writeUTF(resource.name);
		out.writeBoolean(true);
		out.writeInt(resource.getSize());
	}

	public boolean isPageActive() {
		return page != null && page.isActive();
	}

}
