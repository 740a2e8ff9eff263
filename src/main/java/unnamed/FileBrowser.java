/*
 * Lets the user walk the device file systems and pick a file, starting at the configured home URL
 * or, if that is missing, at the list of roots. One read-only connection tracks the current
 * directory. refreshListing fills the menu from it, and commandAction moves up, into a directory
 * or into a file. A chosen file is copied into the media store and handed to the listener, which
 * gets null instead on cancel or close.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;

public final class FileBrowser extends BaseScreen {
	/**
	 * Property key under which each menu item stores its root, its entry name or "..".
	 */
	private static final Object itemKey = new Boolean(true);

	private ResourceListener listener;
	private MenuForm menu;
	private FileConnection connection;

	public FileBrowser(ResourceListener listener, String mimeFilter) {
		this.listener = listener;

		// A failed open leaves connection null, so the browser starts at the root list.
		try {
			connection = (FileConnection) Connector.open(SocioCell.get().optionsManager.getHomeUrl(), Connector.READ);

			if (!connection.exists()) {
				connection.close();
				connection = null;
			}
		} catch (IOException e) {
		}
	}

	public final ScriptObject call(String key, ScriptObject value) {
		if ("close".equals(key) || "back".equals(key)) {
			listener.onResult(null);

			return null;
		}
		return super.call(key, value);
	}

	public final void reset() {
		active = true;

		if (menu != null) {
			menu.disposeResources();
			menu.reload();
			menu.release();
		}

		// The catch also covers the NullPointerException thrown when already at the root list.
		try {
			connection.close();
		} catch (Exception e) {
		}

		connection = null;
		menu = null;
	}

	public final void build() {
		active = false;

		menu = new MenuForm("Browse Memory", Choice.IMPLICIT, AppContext.menuStyle);
		menu.addCommand(SocioCell.get().COMM_CANCEL);
		menu.setSelectCommand(SocioCell.get().COMM_GOTO);
		menu.setCommandHandler(this);

		refreshListing();
		BaseScreen.activate(this);
	}

	private void refreshListing() {
		menu.reload();

		// A null connection means the root list; otherwise a ".." entry is put first, ahead of the
		// directory's entries.
		if (connection == null) {
			menu.setTitle("/");

			Enumeration roots = FileSystemRegistry.listRoots();

			while (roots.hasMoreElements()) {
				String root = (String) roots.nextElement();
				CheckBoxItem next = new CheckBoxItem(root, null, Choice.IMPLICIT, AppContext.listItemStyle);
				next.setProperty(itemKey, root);
				menu.addItem(next);
			}
		} else {
			try {
				menu.setTitle(connection.getURL());

				Enumeration files = connection.list();

				CheckBoxItem back = new CheckBoxItem("..", null, Choice.IMPLICIT, AppContext.listItemStyle);
				back.setProperty(itemKey, "..");
				menu.addItem(back);

				while (files.hasMoreElements()) {
					String file = (String) files.nextElement();
					try {
						CheckBoxItem next = new CheckBoxItem(file, null, Choice.IMPLICIT, AppContext.listItemStyle);
						next.setProperty(itemKey, file);
						menu.addItem(next);
					} catch (Exception e) {
					}
				}
			} catch (IOException e) {
				SocioCell.get().appManager.error("dir browser", e);
			}
		}
	}

	public final void commandAction(AppCommand cmd, Displayable2 sender) {
		if (cmd == SocioCell.get().COMM_CANCEL) {
			listener.onResult(null);
		} else if (cmd == SocioCell.get().COMM_GOTO) {
			CheckBoxItem item = menu.getItem(menu.getSelectedIndex());

			String url = (String) item.getProperty(itemKey);

			// Matches, by identity, the ".." literal stored by refreshListing.
			if (url == "..") {
				try {
					String path = connection.getURL();
					int slash = path.length() - 2;

					while (path.charAt(slash) != '/') {
						--slash;
					}

					url = path.substring(0, slash + 1);
					connection.close();

					if (url.length() > 8) {
						connection = (FileConnection) Connector.open(url, Connector.READ);
					} else {
						connection = null;
					}

					refreshListing();
				} catch (IOException e) {
					SocioCell.get().appManager.error("dir browser", e);
				}
			} else {
				if (connection == null) {
					try {
						connection = (FileConnection) Connector.open("file:///" + url, Connector.READ);
						refreshListing();
					} catch (IOException e) {
						SocioCell.get().appManager.error("dir browser", e);
					}
				} else {
					FileConnection newConn = null;

					try {
						// list() names directories with a trailing slash, so appending the name to
						// the current URL forms the child URL.
						String path = connection.getURL() + url;
						newConn = (FileConnection) Connector.open(path, Connector.READ);

						if (newConn.isDirectory()) {
							connection.close();
							connection = newConn;
							// kept open as the listing's connection, not closed in finally
							newConn = null;

							refreshListing();
						} else {
							FileStorage storage = SocioCell.get().mediaManager;
							// The file is copied in 1024-byte chunks into storage and committed,
							// and its name is saved in options before the listener gets it.
							Result file = storage.openFile(OptionsManager.createPushId("file-" + newConn.getName()));

							OutputStream fout = file.openOutputStream();
							InputStream fin = newConn.openInputStream();

							byte[] fileBytes = new byte[1024];
							int count;

							while ((count = fin.read(fileBytes)) > 0) {
								fout.write(fileBytes, 0, count);
							}
							fin.close();

							file.close();
							file.commit();
							SocioCell.get().optionsManager.setOption("failedPost", file.name);
							SocioCell.get().optionsManager.setOption("failedType", "file");

							listener.onResult(file);
						}
					} catch (IOException e) {
						SocioCell.get().appManager.error("dir browser", e);
					} finally {
						try {
							newConn.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	public final ContainerScreen createModel() {
		return this.menu;
	}
}
