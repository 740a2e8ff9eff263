package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named string options (user, home script, settings, timing, storage), kept in their own record
 * store so they survive a restart. Scripts reach them as smp.options().get(k) and set(k, v).
 */
public final class OptionsManager implements ScriptObject {
	private static final String STORE_NAME = "options";

	private static int pushCount;

	private Hashtable options = new Hashtable();
	private boolean dirty;

	/**
	 * Loads the saved options; record 1 holds int count, then a UTF key and UTF value per option.
	 */
	public OptionsManager() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// An empty store, as on first start, leaves no options.
			if (store.getNumRecords() > 0) {
				// Only record 1 is used, which is the record saveOptions adds to an empty store.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int count = input.readInt();
				for (int i = 0; i < count; i++) {
					String key = input.readUTF();
					options.put(key, input.readUTF());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			SocioCell.get().error("load options", e);
		}
	}

	/**
	 * A unique device-local name for a new upload of the given type.
	 */
	public static String createPushId(String type) {
		return "smp:device://" + type + "/" + System.currentTimeMillis() + "-" + (++pushCount);
	}

	public String getOption(String key) {
		return (String) options.get(key);
	}

	/**
	 * A null value removes the option.
	 */
	public void setOption(String key, String value) {
		if (value == null) {
			// Removing a key that is not there, or setting the value it already has, leaves dirty
			// as it was.
			dirty |= options.remove(key) != null;
		} else if (!value.equals(options.get(key))) {
			options.put(key, value);
			dirty = true;
		}
	}

	/**
	 * A timer delay in ms; a missing, unreadable or negative value gives the default.
	 */
	public long getLongOption(String key) {
		try {
			// A missing option passes null, which Long.parseLong rejects, so the default is used.
			long v = Long.parseLong(getOption(key));
			if (v >= 0) {
				return v;
			}
		} catch (Exception e) {
		}
		// 10000 ms for "upload-idle" and 60000 ms for every other key.
		return "upload-idle".equals(key) ? 10000 : 60000;
	}

	public String getUsername() {
		return getOption("username");
	}

	public String getHome() {
		return getOption("home");
	}

	public String getHomeUrl() {
		return "file:///";
	}

	public boolean isAutoUpload() {
		// Auto-upload is on unless the option is exactly "false". Debug, below, is off unless the
		// option is exactly "true".
		return !"false".equals(getOption("auto-upload"));
	}

	public boolean isDebug() {
		return "true".equals(getOption("debug"));
	}

	public Object getStartupOption() {
		return getOption("startup");
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Saves all options to the record store and clears the dirty flag.
	 */
	public void saveOptions() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bout);
			// The layout must match what the constructor reads: the count first, then key and
			// value pairs.
			output.writeInt(options.size());
			for (Enumeration e = options.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				output.writeUTF(key);
				output.writeUTF((String) options.get(key));
			}
			byte[] data = bout.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// The first save adds the record, which an empty store numbers 1. Later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			// This is reached only after a successful write, so dirty stays set when saving fails.
			dirty = false;
		} catch (Exception e) {
			SocioCell.get().error("save options", e);
		}
	}

	/**
	 * Forgets the user and the home script, saves, and exits the app when asked to.
	 */
	public void logoutAndExit(boolean exit) {
		setOption("username", null);
		setOption("home", null);
		// The removals are saved before any exit, so the logout survives a restart.
		saveOptions();
		if (exit) {
			SocioCell.get().destroyApp(true);
		}
	}

	/**
	 * get(key) returns the option's value; set(key, value) changes it.
	 */
	public ScriptObject call(String name, ScriptObject arg) {
		if ("get".equals(name)) {
			// get takes one argument. set takes an ArgsCall of key and value. Any call other than
			// get returns a value with null text.
			return new ExprValue(getOption(arg.value().text));
		} else if ("set".equals(name)) {
			setOption(((ArgsCall) arg).getValue(0).text, ((ArgsCall) arg).getValue(1).text);
		}
		return new ExprValue(null);
	}

	public ExprValue value() {
		return new ExprValue("options");
	}
}
