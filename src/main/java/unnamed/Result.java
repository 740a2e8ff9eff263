package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Result {

	public String name;
	public Object connection;

	public static String toFileName(String n) {
		return n.substring("smp:device://".length()).replace('/', '_');
	}

	public abstract boolean isOpen();

	public abstract InputStream openInputStream();

	public abstract void close();

	public abstract OutputStream openOutputStream() throws IOException;

	public abstract int getAvailable();

	public abstract void delete();

	/**
	 * On an IOException, onError runs and null is returned; close is called on every path.
	 */
	public final MenuData load() {
		try {
			MenuData d = new MenuData();
			InputStream st = openInputStream();
			d.readFrom(new DataInputStream(st));
			close();
			return d;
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

	public abstract void onError();

	public abstract int getSize();
}
