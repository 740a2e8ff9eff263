package com.sc.mobile.app;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCommand;
import unnamed.AppContext;
import unnamed.ArgsCall;
import unnamed.BaseScreen;
import unnamed.BluetoothManager;
import unnamed.ByteArrayResource;
import unnamed.CommandHandler;
import unnamed.ContainerScreen;
import unnamed.Displayable2;
import unnamed.ExprValue;
import unnamed.FeedScreen;
import unnamed.FileStorage;
import unnamed.Form2;
import unnamed.MainCanvas;
import unnamed.MenuData;
import unnamed.MenuScreen;
import unnamed.OptionsManager;
import unnamed.PlatformLauncher;
import unnamed.ResourceDownload;
import unnamed.ResourceScreen;
import unnamed.ResponseDispatcher;
import unnamed.Result;
import unnamed.ScriptObject;
import unnamed.ScriptRunner;
import unnamed.ServerMessageHandler;
import unnamed.SyncClient;
import unnamed.TabsPage;
import unnamed.ViewManager;
import unnamed.DataStore;

/**
 * MIDlet entry point that also acts as the script object behind the "smp" value, routing named
 * script calls such as openFeed, notify and logout to screens and managers.
 */
public class SocioCell extends MIDlet implements CommandHandler, ScriptObject {

	public String appId = "YOUR_APP_ID";
	
	public String deviceId = "j2me";
	
	public static byte TYPE_PROFILE = 0;
	public static byte TYPE_LOG = 1;
	public static byte TYPE_THING = 2;

	public static byte MODE_START = 0;
	public static byte MODE_PAUSED = 1;
	public static byte MODE_RUNNING = 2;

	public static String EOL;

	public static final AppCommand COMM_GOTO = new AppCommand(
			"Click", Command.ITEM, 10);

	public static final AppCommand COMM_MINIMIZE = new AppCommand(
			"Minimize", Command.BACK, 2);

	public static final AppCommand COMM_EXIT = new AppCommand(
			"Exit", Command.EXIT, 9);

	public static final AppCommand COMM_BACK = new AppCommand(
			"Back", Command.BACK, 1);

	public static final AppCommand COMM_OK = new AppCommand(
			"OK", Command.OK, 1);

	public static final AppCommand COMM_CANCEL = new AppCommand(
			"Cancel", Command.BACK, 2);

	public static final AppCommand COMM_HOME = new AppCommand(
			"Home", Command.BACK, 5);

	public static final AppCommand COMM_REFRESH = new AppCommand(
			"Refresh", Command.OK, 5);

	public static final AppCommand COMM_TAKE_PHOTO = new AppCommand(
			"Take Photo", Command.OK, 1);

	public static final AppCommand COMM_DEBUG = new AppCommand("debug",
			Command.SCREEN, 1);

	public static final AppCommand COMM_HACK = new AppCommand("Hack",
			Command.SCREEN, 7);
	
	public static final AppCommand COMM_RECORD = new AppCommand("Record",
		Command.SCREEN, 5);
	
	public static final AppCommand COMM_STOP = new AppCommand("Stop",
			Command.SCREEN, 5);
	public static final AppCommand COMM_PLAY = new AppCommand("Play",
			Command.SCREEN, 5);
	public static final AppCommand COMM_PAUSE = new AppCommand("Pause",
			Command.SCREEN, 5);
	
	public static final AppCommand COMM_POST = new AppCommand("Post",
		Command.ITEM, 1);
	
	public static final AppCommand COMM_SETTINGS = new AppCommand(
			"Settings", Command.SCREEN, 7);

	public static final AppCommand COMM_PAGING_BACK = new AppCommand(
			"Back", Command.SCREEN, 2);

	public static final AppCommand COMM_PAGING_NEXT = new AppCommand(
			"Next", Command.SCREEN, 1);

	public Timer timer;
	public Random rand;
	
	public ViewManager viewManager;
	public ServerMessageHandler serverConnection;
	public ResponseDispatcher responseInformer;
	public OptionsManager optionsManager;
	public BluetoothManager bluetoothManager;
	public Object gprsLock;
	public FileStorage mediaManager;
	
	/**
	 * Points at this instance itself, so code holding the app through this field reaches the same
	 * MIDlet as get().
	 */
	public SocioCell appManager = this;
	static SocioCell _instance;

	static final long GUID = -6102986535139048936L;
	private byte mode;
	private boolean background;
	public MenuData menu;

	/**
	 * Returns the most recently constructed instance, or null before the constructor has run.
	 */
	public static SocioCell get() {
		return _instance;
	}

	public SocioCell() {
		_instance = this;
	}

	public void destroyApp(boolean unconditional) {
		try {
			stop();
		} catch (Exception e) {
		}
		notifyDestroyed();
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void startApp() {
		// EOL is reread on every start, falling back to "\n" when the platform reports no line
		// separator.
		EOL = System.getProperty("line.separator");
		if (EOL == null) {
			EOL = "\n";
		}

		// A first launch, or a launch with no current screen, runs the full start(); a resume
		// either reactivates an inactive screen that still has a model or rebuilds the current
		// one.
		if (viewManager == null || viewManager.currentScreen == null) {
			start();
		} else {
			if (!viewManager.currentScreen.isActive()
					&& viewManager.currentScreen.createModel() != null) {
				BaseScreen.activate(viewManager.currentScreen);
			} else {
				viewManager.currentScreen.build();
			}
		}
	}

	public void setMenu(ContainerScreen current) {
		if (menu == null) {
			Result menuFile = mediaManager.openFile("smp:device://comm");

			if (!menuFile.isReady()) {
				// request from server
				new ResourceDownload(menuFile).send();
				return;
			}

			menu = menuFile.load();
		}
		// Commands are created lazily per label and cached in menu.commands, so repeated calls
		// reuse the same AppCommand objects.
		for (int i = 0; i < menu.entryLabels.length; i++) {
			if (menu.commands[i] == null) {
				menu.commands[i] = new AppCommand(menu.entryLabels[i],
						Command.SCREEN, 5);
			}
			current.addCommand(menu.commands[i]);
		}
	}

	/**
	 * With no stored username the install page for appId is shown in place of home; otherwise the
	 * home script is run.
	 */
	public void init() {
		if (optionsManager.getUsername() == null) {
			BaseScreen.show(new ResourceScreen(null,
					"smp:sociocell://install/" + appId, "Hello"));
			return;
		}

		new ScriptRunner(optionsManager.getHome(), null).parseExpression();
	}

	/**
	 * Shows the message with the exception's class, message and toString; e must not be null.
	 */
	public void error(String message, Throwable e) {
		Form2 form = new Form2("Oooops!", AppContext.titleStyle);
		form.addTextItem(message, AppContext.textStyle);
		form.addTextItem(e.getClass().getName(), AppContext.textStyle);
		form.addTextItem(e.getMessage(), AppContext.textStyle);
		form.addTextItem(e.toString(), AppContext.textStyle);
		form.addCommand(COMM_BACK);
		form.addCommand(COMM_EXIT);
		form.setCommandHandler(this);
		MainCanvas.getInstance(this).showScreen(form);
	}

	public void info(String message) {
		Form2 form = new Form2("Server Message", AppContext.titleStyle);
		form.addTextItem(message, AppContext.textStyle);
		form.addCommand(COMM_BACK);
		form.setCommandHandler(this);
		MainCanvas.getInstance(this).showScreen(form);
	}

	/**
	 * Releases resources in turn: timer, pending waiters, dirty options, server connection, then
	 * record storage. Storage is flushed only when dirty, and errors there are swallowed so
	 * shutdown still finishes.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (responseInformer != null) {
			responseInformer.waiters.clear();
		}
		if (optionsManager != null && optionsManager.isDirty()) {
			optionsManager.saveOptions();
		}
		if (optionsManager != null && optionsManager.isDirty()) {
			optionsManager.saveOptions();
		}
		if (serverConnection != null) {
			serverConnection.close();
		}
		if (mediaManager != null && mediaManager.dataStore != null) {
			try {
				DataStore storage = mediaManager.dataStore;
				if (storage.dirty) {
					storage.flush();
				}
				storage.store.closeRecordStore();
				// mediaManager is cleared only after a successful close; if closing throws, the
				// reference is kept.
				mediaManager = null;
			} catch (Exception e) {
			}
		}
		serverConnection = null;
		bluetoothManager = null;
	}

	/**
	 * Only Exit and Back are handled here; every other command is ignored.
	 */
	public void commandAction(AppCommand command, Displayable2 displayable) {
		if (command == COMM_EXIT) {
			destroyApp(true);
		} else if (command == COMM_BACK) {
			// If the displayed screen is not a disposed container, it is simply shown again. Only
			// when it has been disposed is "back" sent to the current screen, or the app returns
			// home.
			if (!(viewManager.displayed instanceof ContainerScreen)
					|| !((ContainerScreen) viewManager.displayed).disposed) {
				MainCanvas.getInstance(this).showScreen(viewManager.displayed);
				return;
			}
			if (viewManager.currentScreen != null) {
				viewManager.currentScreen.call("back", null);
			} else {
				goHome();
			}
		}
	}

	/**
	 * True roughly once in n calls; the result of nextInt() % n may be negative, and only zero
	 * counts. n must be non-zero.
	 */
	public boolean rand(int n) {
		if (rand.nextInt() % n == 0) {
			return true;
		}
		return false;
	}

	public void minimize() {
		MainCanvas.getInstance(this).showScreen((Displayable2) null);
	}

	/**
	 * Core managers are created only while timer is null, meaning on first start or after stop().
	 * The Bluetooth manager, the dispatcher and any server connection are recreated on every call.
	 */
	public void start() {
		try {
			if (timer == null) {
				rand = new Random();
				timer = new Timer();
				optionsManager = new OptionsManager();
				mediaManager = new FileStorage();
				viewManager = new ViewManager();
			}
			optionsManager.setOption("profile:header",
					"<div><a href='no'>one</a><a href='no'>two</a></div>");
			bluetoothManager = new BluetoothManager();

			responseInformer = new ResponseDispatcher();

			// Any existing connection is closed before a new sync worker thread may be started, so
			// two connections never run at once.
			if (serverConnection != null) {
				serverConnection.close();
				serverConnection = null;
			}
			if (optionsManager.isAutoUpload()) {
				serverConnection = new ServerMessageHandler();
				serverConnection.worker = new SyncClient(serverConnection);
				new Thread(serverConnection.worker).start();
			}
			init();

		} catch (Exception e) {
			error("start app", e);
		}
	}

	/**
	 * Dispatches a script call by name. Only "bluetooth" and "options" return an object; every
	 * other call returns null.
	 */
	public ScriptObject call(String name, ScriptObject args) {
		if ("openTabs".equals(name)) {
			BaseScreen.show(new TabsPage(viewManager.currentScreen, get().mediaManager.openFile(args.value().text), null));
		} else if ("openFeed".equals(name)) {
			// openFeed accepts either a single URI value or an argument list of URI and start
			// index; the index must parse as an int.
			String uri = (args instanceof ArgsCall) ? ((ScriptObject) ((ArgsCall) args).values
					.elementAt(0)).value().text : args.value().text;
			FeedScreen fs = new FeedScreen(viewManager.currentScreen, get().mediaManager.openFile(uri));
			BaseScreen.show(fs);
			if(args instanceof ArgsCall) fs.currentPage = Integer.parseInt(
					((ScriptObject) ((ArgsCall) args).values.elementAt(1)).value().text);
		} else if ("openList".equals(name)) {
			BaseScreen.show(new MenuScreen(viewManager.currentScreen, get().mediaManager.openFile(args.value().text)));
		} else if ("openScml".equals(name)) {
			BaseScreen.show(new ResourceScreen(viewManager.currentScreen, get().mediaManager.openFile(args.value().text)));

		} else if ("bluetooth".equals(name)) {
			return bluetoothManager;
		} else if ("logout".equals(name)) {
			optionsManager.logoutAndExit(true);
		} else if ("openHome".equals(name)) {
			goHome();
		} else if ("options".equals(name)) {
			return optionsManager;
		} else if ("system".equals(name)) {
			try {

				new PlatformLauncher(this, args).start();
			} catch (Exception e) {
				error("platform request", e);
			}
		} else if("notify".equals(name)) {
			// When the current screen has loaded, it is reset and the notification stacks on top
			// of its back screen instead.
			BaseScreen current = null;
			if(viewManager.currentScreen != null && 
					viewManager.currentScreen.loaded) {
				viewManager.currentScreen.reset();
				current = viewManager.currentScreen.backScreen;
			} else current = viewManager.currentScreen;
			
			// The message text is markup-escaped. The link target is script-escaped first and
			// markup-escaped second, because it sits in a double-quoted script string inside a
			// single-quoted attribute.
			String content = 
				"<html><p>" + escapeMarkup(((ArgsCall)args).getValue(0).text) + "</p>" +
				"<p><a onclick='view.back()." +
				"openScml(\"" + escapeMarkup(escapeScriptString(((ArgsCall)args).getValue(1).text)) + "\")'>" + 
				"View" + "</a> " +
				"<a onclick='view.back()'>" + "Cancel" + 
				"</a></p></html>";
			
			ResourceScreen resourceScreen = new ResourceScreen(current,
					new ByteArrayResource("notify", content), AppContext.NOTIFY_STYLE);
			resourceScreen.loaded = true;
			viewManager.show(resourceScreen);
			
			// Vibration and the tone are best effort; a failure in either does not stop the
			// notification.
			try {
				MainCanvas.getInstance(this).app.vibrate(200);
			} catch (Exception e) {}

			try {
				Manager.playTone(69, 120, 60);
			} catch (Exception e) {		}
		}
		return null;
	}

	/**
	 * Escapes the five markup-special characters; for example a<b becomes a&lt;b. Null passes
	 * through unchanged.
	 */
	private static String escapeMarkup(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes \, " and ', so it"s becomes it\"s. Null passes through unchanged.
	 */
	private static String escapeScriptString(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public ExprValue value() {
		return new ExprValue("smp");
	}

	/**
	 * Inactive screens are reset before the stack is cleared, then home is reloaded through
	 * init(); currentScreen may be null.
	 */
	public void goHome() {
		for (int i = 0; i < viewManager.history.size(); i++) {
			if (!((BaseScreen) viewManager.history.elementAt(i)).isActive()) {
				((BaseScreen) viewManager.history.elementAt(i)).reset();
			}
		}
		if (viewManager.currentScreen != null && !viewManager.currentScreen.isActive()) {
			viewManager.currentScreen.reset();
		}
		viewManager.history.removeAllElements();
		viewManager.currentScreen = null;
		init();
	}

	public void goSettings() {
		new ScriptRunner(optionsManager.getOption("settings"), null).parseExpression();
	}

}
