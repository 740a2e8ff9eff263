package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sc.mobile.app.SocioCell;

/**
 * Test rig: the headless emulator with the MIDlet started once per JVM, pointed at the stand-in
 * server (stubs/server) through the JVM's http proxy settings, as the README's start command does.
 */
public final class Phone {

	/** A condition polled until it holds. */
	public abstract static class Until {
		public abstract boolean ok() throws Exception;
	}

	public static File uploads;
	/** The phone's screen (176x220) as last painted. */
	public static final java.awt.image.BufferedImage shot = new java.awt.image.BufferedImage(176, 220,
			java.awt.image.BufferedImage.TYPE_INT_RGB);
	private static boolean emulator;
	/**
	 * Set before the work below, so a start that throws is not tried again; later calls return
	 * whatever SocioCell.get() then holds.
	 */
	private static boolean started;

	/** Sets the emulator up as org.microemu.app.Headless does, without starting a MIDlet. */
	public static synchronized Common emulator(String[] args) throws Exception {
		// The context the emulator draws through and takes its device parts from; each part is
		// made once, with the context.
		EmulatorContext ctx = new EmulatorContext() {
			// what the app asks to repaint is painted, as the window does
			DisplayComponent dc = new NoUiDisplayComponent() {
				// Runs on whichever thread asks for the repaint; the lock on shot keeps painted()
				// and shows() from reading a half-painted screen.
				public void repaintRequest(int x, int y, int w, int h) {
					synchronized (shot) {
						java.awt.Graphics g = shot.getGraphics();
						// Only the asked-for rectangle is repainted, so the rest of shot keeps
						// what was painted before. dd is read at repaint time, after every field
						// of this context is set.
						g.setClip(x, y, w, h);
						((J2SEDeviceDisplay) dd).paintDisplayable(g, x, y, w, h);
						g.dispose();
					}
				}
			};
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are looked up on the test class path.
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Recorded for the tests to check; this context does not open the URL.
				platformRequests.add(url);
				return false;
			}
		};
		Common common = new Common(ctx);
		// A growable copy, which Arrays.asList alone is not.
		List params = new ArrayList(Arrays.asList(args));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		emulator = true;
		return common;
	}

	public static final List platformRequests = new ArrayList();

	/** Starts the stand-in server and the MIDlet, once, and waits for its first screen. */
	public static synchronized SocioCell start() throws Exception {
		if (!started) {
			started = true;
			// Port 0 lets the system pick a free port; it is closed again so the server can bind
			// it.
			ServerSocket free = new ServerSocket(0);
			int port = free.getLocalPort();
			free.close();
			// One upload folder per port.
			uploads = new File("target/test-uploads-" + port);
			// a port used by an earlier run leaves its uploads here; the tests count what arrives
			String[] old = uploads.list();
			// list() is null while the folder does not exist yet.
			for (int i = 0; old != null && i < old.length; i++) {
				new File(uploads, old[i]).delete();
			}
			server.MobileApiServer.main(new String[] { "" + port, "stubs/server/content", uploads.getPath() });
			// With the proxy set, every http request the MIDlet makes, whatever its host, goes to
			// the server on this port.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
			System.setProperty("audio.encodings", "encoding=pcm");
			// Record stores live in memory, so nothing is kept from an earlier run. The system
			// class loader gives the MIDlet the same SocioCell class the tests call
			// SocioCell.get() on.
			Common common = emulator(new String[] { "--rms", "memory", "--appclassloader", "system",
					"com.sc.mobile.app.SocioCell" });
			common.initMIDlet(true);
			waitFor("the MIDlet starts", new Until() {
				public boolean ok() {
					return SocioCell.get() != null && SocioCell.get().viewManager != null;
				}
			});
		}
		return SocioCell.get();
	}

	public static void waitFor(String what, Until until) throws Exception {
		// Up to 20 s, polled every 50 ms. An exception from ok() counts as not yet, and the last
		// one is named in the failure.
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (until.ok()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting until " + what + (last == null ? "" : ": " + last));
	}

	/** Presses and releases a key, and returns once the emulator's event thread has handled both. */
	public static void key(int code) {
		// a key is pressed once the view thread has built and shown what it was asked to, as a
		// user reacts to the screen that is there
		idle();
		// Key codes as the tests use them: -1 up, -2 down, -5 fire, -6 left and -7 right soft key.
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		d.keyReleased(code);
		final boolean[] done = new boolean[1];
		// Runs after the press and release queued before it, so once it has run both are handled.
		// After 5 s, or on an interrupt, key() returns anyway.
		d.getDisplay().callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Waits, at most 5 s, until the view thread has nothing queued or running. */
	static void idle() {
		// Returns at once while there is no MIDlet or view manager; otherwise it polls every 20
		// ms.
		ViewManager vm = SocioCell.get() == null ? null : SocioCell.get().viewManager;
		for (long end = System.currentTimeMillis() + 5000; vm != null && (!vm.eventQueue.isEmpty() || vm.currentEvent != null)
				&& System.currentTimeMillis() < end;) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * The emulator's current lcdui Displayable, which is not always MainCanvas.
	 */
	public static Displayable native_() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** The in-app screen MainCanvas shows, or null while a native screen is up. */
	public static Displayable2 screen() {
		return MainCanvas.instance == null ? null : (Displayable2) MainCanvas.instance.currentScreen;
	}

	/** Every text and label on the shown in-app screen after its title, separated by spaces. */
	public static String text() {
		StringBuffer sb = new StringBuffer();
		Displayable2 d = screen();
		if (d instanceof ContainerScreen) {
			ContainerScreen c = (ContainerScreen) d;
			// The screen's style name comes first, on a line of its own.
			sb.append(c.styleName).append('\n');
			collect(c.menu, sb);
		}
		return sb.toString();
	}

	/**
	 * Depth first. Only ItemList children are walked; every widget adds its own style name and
	 * text.
	 */
	private static void collect(Widget w, StringBuffer sb) {
		if (w == null) {
			return;
		}
		if (w.styleName != null) {
			sb.append(w.styleName).append(' ');
		}
		if (w instanceof TextItem && ((TextItem) w).getShownText() != null) {
			sb.append(((TextItem) w).getShownText()).append(' ');
		}
		if (w instanceof ItemList) {
			ItemList l = (ItemList) w;
			for (int i = 0; i < l.getChildCount(); i++) {
				collect(l.getChild(i), sb);
			}
		}
	}

	/** Whether the screen shows anything but one colour where w lies. */
	public static boolean painted(Widget w) {
		synchronized (shot) {
			// Every pixel under w is compared with w's top-left pixel.
			int x = w.getAbsoluteX(), y = w.getAbsoluteY();
			for (int i = x; i < x + w.width; i++) {
				for (int j = y; j < y + w.height; j++) {
					if (shot.getRGB(i, j) != shot.getRGB(x, y)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Whether the screen shows w as w paints itself alone, not painted over by the items under it;
	 * what w leaves unpainted (its gaps) is not compared: it is painted on white and on black.
	 */
	public static boolean shows(Widget w) {
		// A new mutable image starts white. b is then filled with the default colour, black, so a
		// pixel that comes out the same on both was painted by w.
		javax.microedition.lcdui.Image i = javax.microedition.lcdui.Image.createImage(w.width, w.height);
		javax.microedition.lcdui.Image b = javax.microedition.lcdui.Image.createImage(w.width, w.height);
		b.getGraphics().fillRect(0, 0, w.width, w.height);
		w.paint(0, 0, 0, w.width, i.getGraphics());
		w.paint(0, 0, 0, w.width, b.getGraphics());
		int[] rgb = new int[w.width * w.height], onBlack = new int[rgb.length];
		i.getRGB(rgb, 0, w.width, 0, 0, w.width, w.height);
		b.getRGB(onBlack, 0, w.width, 0, 0, w.width, w.height);
		synchronized (shot) {
			for (int k = 0; k < rgb.length; k++) {
				// k runs row by row: with width 10, k = 23 is column 3, row 2.
				if (rgb[k] == onBlack[k] && shot.getRGB(w.getAbsoluteX() + k % w.width, w.getAbsoluteY() + k / w.width) != rgb[k]) {
					return false;
				}
			}
			return true;
		}
	}

	/** Waits until the shown screen's text contains s. */
	public static void waitText(final String s) throws Exception {
		waitFor("the screen shows \"" + s + "\"", new Until() {
			public boolean ok() {
				return text().indexOf(s) >= 0;
			}
		});
	}

	/** The first widget of type c on the shown screen, depth first. */
	public static Widget find(Class c) {
		Displayable2 d = screen();
		return d instanceof ContainerScreen ? find(((ContainerScreen) d).menu, c) : null;
	}

	private static Widget find(Widget w, Class c) {
		if (c.isInstance(w)) {
			return w;
		}
		if (w instanceof ItemList) {
			for (int i = 0; i < ((ItemList) w).getChildCount(); i++) {
				Widget f = find(((ItemList) w).getChild(i), c);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The focused widget at the bottom of the shown screen's focus chain. */
	public static Widget focused() {
		// From the page's root list down through the focused items to a widget that has none.
		Widget f = ((ContainerScreen) screen()).menu;
		while (f instanceof ItemList && ((ItemList) f).focusedItem != null) {
			f = ((ItemList) f).focusedItem;
		}
		return f;
	}

	/** Whether w lies wholly in the shown screen's content area. */
	public static boolean inView(Widget w) {
		ContainerScreen s = (ContainerScreen) screen();
		return w.getAbsoluteY() >= s.menu.y && w.getAbsoluteY() + w.height <= s.menu.y + s.layoutHeight;
	}

	/** What a focus walk looks for. */
	public interface Wanted {
		boolean is(Widget focused);
	}

	/**
	 * The focused widget and where each list on the focus chain scrolls to (a key sets that at once;
	 * the scroll itself follows in steps).
	 */
	private static String where() throws Exception {
		// targetOffset is private, hence the reflection. Equal strings before and after a key mean
		// the key neither moved focus nor changed a scroll target.
		java.lang.reflect.Field target = ItemList.class.getDeclaredField("targetOffset");
		target.setAccessible(true);
		StringBuffer sb = new StringBuffer();
		Widget f = ((ContainerScreen) screen()).menu;
		for (; f instanceof ItemList; f = ((ItemList) f).focusedItem) {
			sb.append(target.getInt(f)).append(' ');
			if (((ItemList) f).focusedItem == null) {
				break;
			}
		}
		return sb.append(System.identityHashCode(f)).toString();
	}

	/**
	 * Moves focus down until the focused widget is the wanted one; where a key neither moves focus
	 * nor scrolls (an end of the page) it turns back.
	 */
	public static Widget focus(String what, final Wanted wanted) throws Exception {
		waitFor(what + " takes focus", new Until() {
			// -2 moves down, -1 up. The direction flips at each end, so the walk goes back and
			// forth until the wanted widget is focused or 20 s pass.
			int key = -2;

			public boolean ok() throws Exception {
				if (wanted.is(focused())) {
					return true;
				}
				String before = where();
				key(key);
				idle();
				if (where().equals(before)) {
					key = key == -2 ? -1 : -2;
				}
				return false;
			}
		});
		return focused();
	}

	/** Starts the phone and, the first time, registers through the install page until home shows. */
	public static void registered() throws Exception {
		start();
		// A null user name means the install page has not been gone through in this run.
		if (SocioCell.get().optionsManager.getUsername() == null) {
			waitText("Pick a user name");
			waitFor("the user name field", new Until() {
				public boolean ok() {
					return find(TextInput2.class) != null;
				}
			});
			((TextInput2) find(TextInput2.class)).setValue("tester");
			focus("the Register button", new Wanted() {
				public boolean is(Widget f) {
					// The Register button is the first TextItem reached going down that is not an
					// input.
					return f instanceof TextItem && !(f instanceof TextInput2);
				}
			});
			key(-5);
			waitText("Form fields");
		}
	}

	/**
	 * Does what makes the MIDlet exit, with the emulator's notifyDestroyed held back (it would end
	 * the shared MIDlet), and waits until the MIDlet reports it is destroyed.
	 */
	public static void exit(Callable how) throws Exception {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final boolean[] destroyed = new boolean[1];
		// Every call but notifyDestroyed goes on to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if ("notifyDestroyed".equals(m.getName())) {
							// Marked before the throw, so the wait below sees the exit although it
							// never completes.
							destroyed[0] = true;
							// stops MIDletBridge.notifyDestroyed before it drops the MIDlet's context
							throw new IllegalStateException("exit held back by the test");
						}
						return m.invoke(emulator, args);
					}
				}));
		try {
			how.call();
			waitFor("the MIDlet reports it is destroyed", new Until() {
				public boolean ok() {
					return destroyed[0];
				}
			});
		} finally {
			// Puts the real emulator back and clears the MIDlet's private destroyed flag, so the
			// same MIDlet can be started again.
			MIDletBridge.setMicroEmulator(emulator);
			java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
			f.setAccessible(true);
			f.setBoolean(SocioCell.get(), false);
		}
	}

	/** Runs a script as a page link would, on the view queue. */
	public static void script(final String script) {
		final ViewManager vm = SocioCell.get().viewManager;
		// The script runs on the view thread, in turn with the page's own events.
		vm.enqueue(new ContextRunnable() {
			public BaseScreen getView() {
				return null;
			}

			public void run() {
				// The current screen is the script's view, as for a link on it.
				new ScriptRunner(script, vm.currentScreen).parseExpression();
			}
		});
	}
	/** Picks the command with this label on the shown screen with the soft keys, as a user would. */
	public static void command(final String label) throws Exception {
		final CommandBar bar = ((ContainerScreen) screen()).commandBar;
		// The right soft key runs its one command directly.
		if (label.equals(label(bar, "rightCommand", -1))) {
			key(-7);
			return;
		}
		// The left soft key either runs its one command or opens the command list.
		key(-6);
		if (label.equals(label(bar, "leftCommand", -1)) && !bar.listOpen) {
			return;
		}
		// Goes down the list until the wanted row is selected, then fires. A label not on the list
		// ends only with the 20 s timeout.
		waitFor("the command " + label + " is selected", new Until() {
			public boolean ok() throws Exception {
				java.lang.reflect.Field f = CommandBar.class.getDeclaredField("selected");
				f.setAccessible(true);
				if (label.equals(label(bar, "menuCommands", f.getInt(bar)))) {
					return true;
				}
				key(-2);
				return false;
			}
		});
		key(-5);
	}

	private static String label(CommandBar bar, String field, int i) throws Exception {
		java.lang.reflect.Field f = CommandBar.class.getDeclaredField(field);
		f.setAccessible(true);
		Object c = f.get(bar);
		// With i < 0 the field holds the command itself; otherwise it holds a list indexed by i.
		c = i < 0 || c == null ? c : ((CommandList) c).get(i);
		return c == null ? null : ((AppCommand) c).getLabel();
	}
}
