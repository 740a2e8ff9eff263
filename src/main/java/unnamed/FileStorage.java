package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Hashtable;

/**
 * Hands out the stored resources by name: files under the db:home.dir option when it is set,
 * otherwise entries in the media record store.
 */
public final class FileStorage {
	public DataStore dataStore;
	/**
	 * The file system directory, or null when data goes to the record store in memory.
	 */
	public String storageRoot;

	private Hashtable files = new Hashtable();

	public FileStorage() {
		storageRoot = SocioCell.get().optionsManager.getOption("db:home.dir");
		dataStore = new DataStore("media");
	}

	/**
	 * Returns the one Result for this name, so state kept on it (such as a decoded image) is shared.
	 */
	public synchronized Result openFile(String name) {
		Result r = (Result) files.get(name);
		if (r == null) {
			if (storageRoot != null) {
				r = new FileStore(name);
			} else {
				r = new MediaCacheEntry(name);
			}
			files.put(name, r);
		}
		return r;
	}
}
