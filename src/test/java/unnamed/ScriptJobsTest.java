package unnamed;

import static org.junit.Assert.*;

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
		Phone.script("smp.openHome()");
		Phone.waitText("Form fields");
	}

	private static ScriptObject run(String script) {
		return new ScriptRunner(script, null).parseExpression();
	}

	@Test
	public void j03_homeFromScriptAndCommand() throws Exception {
		home();
		Phone.script("smp.openScml('form')");
		Phone.waitFor("the form page", new Phone.Until() {
			public boolean ok() {
				return Phone.text().indexOf("Form fields") < 0 && Phone.text().length() > 1;
			}
		});
		Phone.command("Home");
		Phone.waitText("Form fields");
		assertEquals(0, app().viewManager.history.size());
	}

	@Test
	public void j04_settingsCommandRunsSettingsScript() throws Exception {
		home();
		Phone.command("Settings");
		Phone.waitText("Poll period");
	}

	@Test
	public void j05_globalMenuCommandRunsItsScript() throws Exception {
		home();
		Phone.script("smp.openScml('form')");
		Phone.waitFor("the comm menu", new Phone.Until() {
			public boolean ok() {
				return app().menu != null;
			}
		});
		home();
		Phone.command("Uploads");
		Phone.waitText("Upload");
	}

	@Test
	public void j12_prefillFromOptionAndScript() throws Exception {
		home();
		Phone.script("smp.openScml('settings')");
		Phone.waitText("Poll period");
		Phone.waitText(app().optionsManager.getOption("comm-period"));
		Phone.waitText(app().optionsManager.getOption("upload-idle"));
	}

	@Test
	public void j13_timerAndOnload() throws Exception {
		home();
		Phone.script("smp.openScml('timers')");
		Phone.waitText("onload has set");
		assertEquals("timers", app().viewManager.currentScreen.getState());
		Phone.waitText("The 5 s timer fired");
	}

	@Test
	public void j15_notifyShowsPageAndVibrates() throws Exception {
		home();
		final int[] vibrated = new int[1];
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
			Phone.script("smp.notify('Hi <there>','images')");
			Phone.waitText("Hi <there>");
			assertEquals(200, vibrated[0]);
		} finally {
			MainCanvas.instance.app = device;
		}
	}

	@Test
	public void j16_serverMessageShowsInfoDialog() throws Exception {
		home();
		Phone.script("smp.openScml('message')");
		Phone.waitText("Text");
		Phone.focusNext(TextItem.class);
		Phone.key(-5);
		Phone.waitText("Hello from the server");
		Phone.waitText("Server Message");
		Phone.command("Back");
	}

	@Test
	public void j17_hackPage() throws Exception {
		home();
		Phone.command("Hack");
		Phone.waitText("Server time");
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
}
