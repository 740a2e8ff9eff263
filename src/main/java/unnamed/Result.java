package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Result {

	public String name;
	public Object connection;
	/**
	 * The image decoded from this result, kept so later loads skip decoding.
	 */
	public Object cachedImage;

	/**
	 * Names without the device prefix (install, http and page names) are kept whole.
	 */
	public static String toFileName(String n) {
		if (!n.startsWith("smp:device://")) {
			return n.replace('/', '_');
		}
		return n.substring("smp:device://".length()).replace('/', '_');
	}

	public abstract boolean isReady();

	public abstract InputStream openInputStream() throws IOException;

	public abstract void close();

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract int getAvailable();

	public abstract void delete();

	/**
	 * Makes what was written through openOutputStream the stored content.
	 */
	public abstract void commit();

	/**
	 * Called once the last part of a download has been committed.
	 */
	public abstract void markComplete();

	/**
	 * On an IOException, onError runs and null is returned; close is called on every path.
	 */
	public final MenuData load() {
		try {
			MenuData menu = new MenuData();
			InputStream in = openInputStream();
			menu.readFrom(new DataInputStream(in));
			close();
			return menu;
		} catch (IOException e) {
			onError();
		} finally {
			try {
				close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Unreadable content is dropped, so the next use downloads it again.
	 */
	public void onError() {
		delete();
	}

	public abstract int getSize();
}
