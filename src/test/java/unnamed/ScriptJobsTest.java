package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sc.mobile.app.SocioCell;

/**
 * The script-driven jobs (home, settings, global menu, prefill, timers, notify, server message,
 * hack, system, logout) and the rules of the script runner and the options they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {

	private static SocioCell app() {
		return SocioCell.get();
	}

	/** Registered, on the home page. */
	private static void home() throws Exception {
		Phone.registered();
		// show() needs a new screen, so this opens a fresh home page even when home already shows.
		show("smp.openHome()", "Form fields");
	}

	/** Runs the script, or picks the command "!label", and waits for a new screen showing the text. */
	private static void show(String script, final String text) throws Exception {
		final Displayable2 before = Phone.screen();
		if (script.startsWith("!")) {
			Phone.command(script.substring(1));
		} else {
			Phone.script(script);
		}
		Phone.waitFor("a new screen shows " + text, new Phone.Until() {
			public boolean ok() {
				// The screen must differ from the one before, or the old page still showing the
				// text would pass.
				return Phone.screen() != before && Phone.text().indexOf(text) >= 0;
			}
		});
		// the page is built whole before the test looks into it
		Phone.idle();
	}

	/** Moves focus to the first plain link or button on the page and presses fire. */
	private static void submit() throws Exception {
		Phone.focus("a button", new Phone.Wanted() {
			public boolean is(Widget f) {
				return f instanceof TextItem && !(f instanceof TextInput2) && !(f instanceof CheckBoxItem);
			}
		});
		Phone.key(-5);
	}

	@Test
	public void j03_homeFromScriptAndCommand() throws Exception {
		home();
		show("smp.openScml('form')", "Secret");
		show("!Home", "Form fields");
		// Home is a root: it keeps no screen to go back to.
		assertNull(app().viewManager.currentScreen.backScreen);
		// home again from home itself: the old home page's reset must not empty the new one
		show("smp.openHome()", "Form fields");
	}

	@Test
	public void j04_settingsCommandRunsSettingsScript() throws Exception {
		home();
		show("!Settings", "Poll period");
		((TextInput2) Phone.find(TextInput2.class)).setValue("20000");
		submit();
		Phone.waitFor("the server's options", new Phone.Until() {
			public boolean ok() {
				return "20000".equals(app().optionsManager.getOption("comm-period"));
			}
		});
		// Sets the period back, so later tests do not poll at 20000.
		app().optionsManager.setOption("comm-period", "15000");
	}

	@Test
	public void j04b_settingsCommandOnlyWithSettingsOption() throws Exception {
		home();
		String settings = app().optionsManager.getOption("settings");
		// With the option null while the form page opens, that page is built without the Settings
		// command. The finally puts the option back.
		app().optionsManager.setOption("settings", null);
		try {
			show("smp.openScml('form')", "Secret");
			assertFalse(((ContainerScreen) Phone.screen()).commandBar.contains(SocioCell.COMM_SETTINGS));
		} finally {
			app().optionsManager.setOption("settings", settings);
		}
		show("smp.openScml('settings')", "Poll period");
		// The settings page itself still offers the command.
		assertTrue(((ContainerScreen) Phone.screen()).commandBar.contains(SocioCell.COMM_SETTINGS));
	}

	@Test
	public void j05_globalMenuCommandRunsItsScript() throws Exception {
		home();
		assertNotNull(app().menu);
		show("!Uploads", "Uploads");
		show("!Home", "Form fields");
	}

	@Test
	public void j12_prefillFromOptionAndScript() throws Exception {
		home();
		show("smp.openScml('settings')", "Poll period");
		// The page is filled in with the options' current values.
		Phone.waitText(app().optionsManager.getOption("comm-period"));
		Phone.waitText(app().optionsManager.getOption("upload-idle"));
	}

	@Test
	public void j13_timerAndOnload() throws Exception {
		home();
		show("smp.openScml('timers')", "onload has set");
		assertEquals("timers", app().viewManager.currentScreen.getState());
		Phone.waitText("The 5 s timer fired");
		// a list has no page list of its own; a script sets its state all the same
		show("smp.openList('list')", "Notify");
		Phone.script("view.setState('list','list session','List')");
		Phone.waitFor("the list's state is set", new Phone.Until() {
			public boolean ok() {
				return "list".equals(app().viewManager.currentScreen.getState());
			}
		});
	}

	@Test
	public void j15_notifyShowsPageAndVibrates() throws Exception {
		home();
		final int[] vibrated = new int[1];
		// A wrapper that passes every call on and records the vibrate duration. The finally puts
		// the device back.
		final Device device = MainCanvas.instance.app;
		MainCanvas.instance.app = new Device() {
			public void show(MainCanvas screen) {
				device.show(screen);
			}

			public void show(Displayable2 view) {
				device.show(view);
			}

			public int getHeight() {
				return device.getHeight();
			}

			public boolean vibrate(int duration) {
				vibrated[0] = duration;
				return device.vibrate(duration);
			}

			public int getColor(int colorSpecifier) {
				return device.getColor(colorSpecifier);
			}

			public int getColorCount() {
				return device.getColorCount();
			}
		};
		try {
			// In the script the uri is 'images?it\'s', with an escaped apostrophe.
			show("smp.notify('Hi <there>','images?it\\'s')", "Hi <there>");
			// Notifying vibrates for 200 ms.
			assertEquals(200, vibrated[0]);
		} finally {
			MainCanvas.instance.app = device;
		}
	}

	@Test
	public void j15b_notifyViewOpensUriAndCancelGoesBack() throws Exception {
		home();
		BaseScreen home = app().viewManager.currentScreen;
		show("smp.openScml('form')", "Secret");
		// over a loaded page the notification stacks on that page's back screen
		show("smp.notify('Look \\\"here\\\"','images?it\\'s')", "Look \"here\"");
		assertSame(home, app().viewManager.currentScreen.backScreen);
		// fire reaches the View link once the page is laid out and the link has focus
		Phone.waitFor("the View link has focus", new Phone.Until() {
			public boolean ok() {
				return Phone.focused() != ((ContainerScreen) Phone.screen()).menu;
			}
		});
		Phone.key(-5);
		Phone.waitFor("View opens the uri", new Phone.Until() {
			public boolean ok() {
				return ((ResourceScreen) app().viewManager.currentScreen).page.name.equals("images?it's");
			}
		});
		Phone.waitText("directsrc");
		show("smp.notify('Again','form')", "Again");
		// Down from View to Cancel, then fire: Cancel returns to home, the back screen the
		// notification stacked on.
		Phone.key(-2);
		Phone.key(-5);
		Phone.waitText("Notify");
		assertSame(home, app().viewManager.currentScreen);
	}

	@Test
	public void j16_serverMessageShowsInfoDialog() throws Exception {
		home();
		show("smp.openScml('message')", "Ask the server");
		submit();
		Phone.waitFor("the info dialog", new Phone.Until() {
			public boolean ok() {
				return "Server Message".equals(((ContainerScreen) Phone.screen()).getTitle());
			}
		});
		assertTrue(Phone.text().indexOf("Hello from the server") >= 0);
		show("!Back", "A server message follows");
	}

	@Test
	public void j17_hackCommandInDebugShowsHackPage() throws Exception {
		// Set before home(), so the home page is built with the Hack command. The finally turns
		// debug off again.
		app().optionsManager.setOption("debug", "true");
		try {
			home();
			show("!Hack", "Server time");
		} finally {
			app().optionsManager.setOption("debug", "false");
		}
	}

	@Test
	public void j18_systemMakesPlatformRequest() throws Exception {
		home();
		Phone.script("smp.system('http://example.com/x')");
		Phone.waitFor("the platform request", new Phone.Until() {
			public boolean ok() {
				return Phone.platformRequests.contains("http://example.com/x");
			}
		});
	}

	@Test
	public void j19_logoutClearsUserAndHomeAndExits() throws Exception {
		home();
		OptionsManager options = app().optionsManager;
		String user = options.getUsername();
		String homeScript = options.getHome();
		try {
			// smp.logout() ends the MIDlet; Phone.exit holds the end back so the shared MIDlet
			// lives on.
			Phone.exit(new Callable() {
				public Object call() {
					Phone.script("smp.logout()");
					return null;
				}
			});
			assertNull(app().timer);
			// A fresh manager, so the checks see the saved options.
			OptionsManager saved = new OptionsManager();
			assertNull(saved.getUsername());
			assertNull(saved.getHome());
			assertEquals("smp.openScml('settings')", saved.getOption("settings"));
		} finally {
			// Puts the user and home back, saves them and starts the MIDlet again, so the tests
			// after this one find it registered.
			options.setOption("username", user);
			options.setOption("home", homeScript);
			options.saveOptions();
			app().start();
		}
		home();
	}

	private static ExprValue run(String script) {
		// No view: these scripts touch no screen.
		return new ScriptRunner(script, null).parseExpression().value();
	}

	@Test
	public void s1_literalsAndEscapes() {
		// Without the Java escaping, the script is 'it\'s'.
		assertEquals("it's", run("'it\\'s'").text);
		assertEquals("say \"hi\"", run("\"say \\\"hi\\\"\"").text);
		assertEquals("a\\b", run("'a\\\\b'").text);
		assertEquals(1.5f, run(" 1.5 ").number, 0);
		assertEquals("plain", run("plain").text);
		// Float.MIN_VALUE is the number of a value that is not a number.
		assertEquals(Float.MIN_VALUE, run("'x'").number, 0);
	}

	@Test
	public void s2_operators() {
		assertEquals("ab", run("'a' + 'b'").text);
		ExprValue sum = run("1 + 2");
		assertEquals(3f, sum.number, 0);
		// 1 + 2 keeps both readings: the sum 3 as number and the joined "12" as text.
		assertEquals("12", sum.text);
		assertEquals(Float.MIN_VALUE, run("1 + 'b'").number, 0);
		// == gives "1" or "0" and binds looser than +, on either side.
		assertEquals("1", run("'ab' == 'a' + 'b'").text);
		assertEquals("1", run("'a' + 'b' == 'ab'").text);
		assertEquals("0", run("'a' == 'b'").text);
		assertEquals("ab", run("('a' + 'b')").text);
	}

	@Test
	public void s3_callsArgsAndChains() throws Exception {
		Phone.registered();
		run("smp.options().set('s3-key', ('v' + '1'))");
		assertEquals("v1", run("smp.options().get('s3-key')").text);
		run("smp.options().set('s3-key', (smp.options().get('s3-key') + '2'))");
		assertEquals("v12", app().optionsManager.getOption("s3-key"));
		assertEquals("void", run("smp.nothing()").text);
		// an operator on an object that has no such call works on its value, last as in between
		assertEquals("1", run("smp == 'smp'").text);
		app().optionsManager.setOption("s3-key", null);
		// view.back() returns the back screen, which opens the next page
		home();
		show("smp.openScml('settings')", "Poll period");
		BaseScreen settings = app().viewManager.currentScreen;
		show("view.back().openScml('form')", "Secret");
		assertSame(settings.backScreen, app().viewManager.currentScreen.backScreen);
	}

	@Test
	public void s4_errorsYieldNullNeverThrow() throws Exception {
		Phone.registered();
		// null and the empty script fail the same way as the broken ones.
		String[] bad = { null, "", "'open", "smp.options(", "smp.options().get('k'", ")", "1 +", "smp..x()", "a b",
				"#" };
		for (int i = 0; i < bad.length; i++) {
			assertNull(bad[i], run(bad[i]).text);
		}
		// calls before the failure keep their effect
		assertNull(run("smp.options().set('s4-key', 'kept') )").text);
		assertEquals("kept", app().optionsManager.getOption("s4-key"));
		app().optionsManager.setOption("s4-key", null);
		home();
	}

	@Test
	public void o1_optionsPersistAcrossManagers() throws Exception {
		Phone.registered();
		OptionsManager options = app().optionsManager;
		options.setOption("o1-key", "saved");
		assertTrue(options.isDirty());
		options.saveOptions();
		assertFalse(options.isDirty());
		// Setting the value already held leaves the manager clean.
		options.setOption("o1-key", "saved");
		assertFalse(options.isDirty());
		assertEquals("saved", new OptionsManager().getOption("o1-key"));
		options.setOption("o1-key", null);
		assertTrue(options.isDirty());
		options.saveOptions();
		assertNull(new OptionsManager().getOption("o1-key"));
		assertEquals("tester", new OptionsManager().getUsername());
	}

	@Test
	public void o2_longOptionsAndPushIds() throws Exception {
		Phone.registered();
		OptionsManager options = new OptionsManager();
		options.setOption("comm-period", "-5");
		// A negative or unreadable value falls back to 60000. A missing upload-idle gives 10000,
		// but 0 is taken as given.
		assertEquals(60000, options.getLongOption("comm-period"));
		options.setOption("comm-period", "soon");
		assertEquals(60000, options.getLongOption("comm-period"));
		options.setOption("upload-idle", null);
		assertEquals(10000, options.getLongOption("upload-idle"));
		options.setOption("upload-idle", "0");
		assertEquals(0, options.getLongOption("upload-idle"));
		String a = OptionsManager.createPushId("photo");
		String b = OptionsManager.createPushId("photo");
		assertTrue(a, a.startsWith("smp:device://photo"));
		// Two ids for the same type differ.
		assertFalse(a.equals(b));
	}
}
