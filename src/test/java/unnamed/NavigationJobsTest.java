package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sc.mobile.app.SocioCell;

/**
 * Navigation jobs: markup pages, tabs, feeds, lists, links, the navigation commands, and the
 * resource cache they rest on. Each test starts from a freshly loaded home page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationJobsTest {

	@Before
	public void home() throws Exception {
		Phone.registered();
		// A new screen is required, not just the text, because the last test may have left home
		// showing.
		final BaseScreen old = SocioCell.get().viewManager.currentScreen;
		Phone.script("smp.openHome()");
		Phone.waitFor("a new home page shows", new Phone.Until() {
			public boolean ok() {
				ViewManager vm = SocioCell.get().viewManager;
				// Current and active screen must agree, and the form must be shown, before keys
				// are sent to the page.
				return vm.currentScreen != old && vm.activeScreen == vm.currentScreen
						&& Phone.screen() == ((ResourceScreen) vm.currentScreen).form && Phone.text().indexOf("Form fields") >= 0;
			}
		});
	}

	/** Waits until a screen of type c shows s. */
	static void waitScreen(final Class c, final String s) throws Exception {
		Phone.waitFor("a " + c.getName() + " shows \"" + s + "\"", new Phone.Until() {
			public boolean ok() {
				ViewManager vm = SocioCell.get().viewManager;
				// Current and active screen must be the same, so the text checked belongs to the
				// screen of type c.
				return c.isInstance(vm.currentScreen) && vm.activeScreen == vm.currentScreen
						&& Phone.text().indexOf(s) >= 0;
			}
		});
	}

	/** Picks a command from the Options list of the shown screen, by the command itself. */
	static void pick(final AppCommand c) throws Exception {
		// The bar is taken from the shown screen before the key opens its list.
		final CommandBar bar = ((ContainerScreen) Phone.screen()).commandBar;
		Phone.key(-6);
		// The helper reads CommandBar's private fields selected and menuCommands by these exact
		// names.
		final java.lang.reflect.Field selected = CommandBar.class.getDeclaredField("selected");
		final java.lang.reflect.Field list = CommandBar.class.getDeclaredField("menuCommands");
		selected.setAccessible(true);
		list.setAccessible(true);
		Phone.waitFor("the command " + c.getLabel() + " is selected", new Phone.Until() {
			public boolean ok() throws Exception {
				// Each check moves down one row at most, until the wanted command is selected.
				if (bar.listOpen && ((CommandList) list.get(bar)).get(selected.getInt(bar)) == c) {
					return true;
				}
				if (bar.listOpen) {
					Phone.key(-2);
				}
				// The pause gives the key time to take effect before the next check.
				Thread.sleep(50);
				return false;
			}
		});
		// Fire runs the selected command.
		Phone.key(-5);
	}

	/** Puts markup into the resource cache under a name, as a finished download would. */
	static void cache(String name, String markup) throws Exception {
		Result r = SocioCell.get().mediaManager.openFile(name);
		OutputStream out = r.openOutputStream();
		out.write(markup.getBytes("UTF-8"));
		out.close();
		// An entry that is committed but not complete is not ready, as j30b shows. markComplete
		// makes it count as a finished download.
		r.commit();
		r.markComplete();
	}

	static String read(Result r) throws Exception {
		InputStream in = r.openInputStream();
		StringBuffer sb = new StringBuffer();
		// Each byte becomes one char, so only ASCII content reads back unchanged.
		for (int c; (c = in.read()) >= 0;) {
			sb.append((char) c);
		}
		r.close();
		return sb.toString();
	}

	/** The texts of a widget and its children. */
	static String textOf(Widget w) {
		// A TextItem with no shown text counts as empty. The texts of children are added in order.
		String s = w instanceof TextItem && ((TextItem) w).getShownText() != null ? ((TextItem) w).getShownText() : "";
		for (int i = 0; w instanceof ItemList && i < ((ItemList) w).getChildCount(); i++) {
			s += textOf(((ItemList) w).getChild(i));
		}
		return s;
	}

	@Test
	public void j06_openScmlShowsServerPageOrCachedPage() throws Exception {
		Phone.script("smp.openScml('message')");
		waitScreen(ResourceScreen.class, "Ask the server");
		// Opening a server page leaves its resource in the cache and ready.
		assertTrue(SocioCell.get().mediaManager.openFile("message").isReady());
		cache("nav-cached", "<html><p>From the cache only</p></html>");
		Phone.script("smp.openScml('nav-cached')");
		waitScreen(ResourceScreen.class, "From the cache only");
		// opened again from itself: resetting the screen it replaces keeps the page it shows
		final BaseScreen first = SocioCell.get().viewManager.currentScreen;
		Phone.script("smp.openScml('nav-cached')");
		Phone.waitFor("a second screen", new Phone.Until() {
			public boolean ok() {
				return SocioCell.get().viewManager.currentScreen != first;
			}
		});
		waitScreen(ResourceScreen.class, "From the cache only");
	}

	@Test
	public void j06b_focusMovedDownALongPageScrollsItIntoView() throws Exception {
		final ItemList menu = ((ContainerScreen) Phone.screen()).menu;
		// ten links down, well below the fold but not past the last link
		for (int i = 0; i < 10; i++) {
			Phone.key(-2);
		}
		Phone.waitFor("the page scrolls the focused link into view", new Phone.Until() {
			public boolean ok() {
				// A negative scroll offset means the menu has scrolled down.
				return menu.getScrollOffset() < 0 && Phone.inView(Phone.focused());
			}
		});
	}

	@Test
	public void j06c_focusMovedBeforeTheFirstLayoutStays() throws Exception {
		final ItemList page = new ItemList(true, null);
		for (int i = 0; i < 3; i++) {
			final ItemList link = new ItemList(false);
			link.setWeight(1);
			page.addChild(link);
		}
		// Marked attached by hand, because no screen holds this list.
		page.attached = true;
		// Focus is put on the third link before any layout has run.
		page.focusChild(2, page.getChild(2), 6, false);
		// the first layout's own first focus gives way to the one a key made
		page.measureHeight(100, 100, 100);
		assertEquals(2, page.focusIndex);
	}

	@Test
	public void j07_tabsLoadOnFirstView() throws Exception {
		Phone.script("smp.openTabs('tabs')");
		waitScreen(TabsPage.class, "directsrc");
		final TabbedForm tabs = (TabbedForm) Phone.screen();
		// The second tab holds nothing until it is first shown.
		assertEquals(0, ((ItemList) tabs.tabLists.get(1)).getChildCount());
		Phone.key(-4);
		Phone.waitText("Playback");
		// loaded after the switch, the tab's content is painted
		Phone.waitFor("the second tab's content is painted", new Phone.Until() {
			public boolean ok() {
				return Phone.painted(((ItemList) tabs.tabLists.get(1)).getChild(0));
			}
		});
		Widget first = ((ItemList) tabs.tabLists.get(0)).getChild(0);
		Phone.key(-3);
		Phone.waitText("directsrc");
		assertSame("the first tab is kept, not loaded again", first, ((ItemList) tabs.tabLists.get(0)).getChild(0));
	}

	@Test
	public void j08_feedPagesWithNextBackAndGo() throws Exception {
		Phone.script("smp.openFeed('feed')");
		waitScreen(FeedScreen.class, "directsrc");
		pick(SocioCell.COMM_PAGING_NEXT);
		Phone.waitText("Playback");
		pick(SocioCell.COMM_PAGING_BACK);
		Phone.waitText("directsrc");
		Phone.script("view.go(2)");
		Phone.waitText("Ask the server");
		// go(7) and goNext past the end must both be ignored. The queue is first waited idle, so
		// neither can still be pending when the text is checked.
		Phone.script("view.go(7)");
		Phone.script("view.goNext()");
		Phone.waitFor("the view queue is idle", new Phone.Until() {
			public boolean ok() {
				ViewManager vm = SocioCell.get().viewManager;
				return vm.eventQueue.isEmpty() && vm.currentEvent == null;
			}
		});
		assertTrue("go and Next past the end stay on the last page", Phone.text().indexOf("Ask the server") >= 0);
	}

	@Test
	public void j08b_feedStartsAtGivenPageAndBackFromFirstLeaves() throws Exception {
		// Starts on page 1. Back on page 0 then leaves the feed for home.
		Phone.script("smp.openFeed('feed', 1)");
		waitScreen(FeedScreen.class, "Playback");
		pick(SocioCell.COMM_PAGING_BACK);
		Phone.waitText("directsrc");
		pick(SocioCell.COMM_PAGING_BACK);
		Phone.waitText("Form fields");
	}

	@Test
	public void j09_listEntryOpensUrlOrRunsScript() throws Exception {
		Phone.script("smp.openList('list')");
		waitScreen(MenuScreen.class, "Notify");
		Phone.key(-2);
		Phone.key(-5);
		waitScreen(ResourceScreen.class, "Playback");
		// Back returns from the opened entry to the list.
		Phone.key(-7);
		waitScreen(MenuScreen.class, "Notify");
		Phone.key(-2);
		Phone.key(-2);
		Phone.key(-5);
		Phone.waitText("Picked from the list");
	}

	@Test
	public void j10_linkLoadsMarkupIntoThePage() throws Exception {
		final Phone.Wanted images = new Phone.Wanted() {
			public boolean is(Widget f) {
				return textOf(f).startsWith("Images(into");
			}
		};
		// a tap on the focused link opens it as fire does
		UploadJobsTest.tap(org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess(), Phone.focus("the link", images));
		Phone.waitText("directsrc");
		Phone.script("smp.openHome()");
		Phone.waitText("Form fields");
		final BaseScreen home = SocioCell.get().viewManager.currentScreen;
		Phone.focus("the link", images);
		// fired again while the link keeps focus: a fire that comes while the page still settles
		// is not taken as a select
		Phone.waitFor("the link's markup loads into the page", new Phone.Until() {
			public boolean ok() throws Exception {
				if (Phone.text().indexOf("directsrc") >= 0) {
					return true;
				}
				if (textOf(Phone.focused()).startsWith("Images(into")) {
					Phone.key(-5);
				}
				// A second between fires lets the page settle, so a later fire counts as a select.
				Thread.sleep(1000);
				return false;
			}
		});
		// The markup loads into the same screen and does not open a new one.
		assertSame(home, SocioCell.get().viewManager.currentScreen);
	}

	@Test
	public void j10b_goLinkShowsItsAnswerOnce() throws Exception {
		BaseScreen home = SocioCell.get().viewManager.currentScreen;
		// Built from in-memory markup, so the page does not come from the cache.
		SocioCell.get().viewManager.show(new ResourceScreen(home, new ByteArrayResource("go", "<html><p>Go from here</p>"
				+ "<form id='f' target='x'><input type='text' name='q' value='v'/></form><link id='g' go='http://form' form='f'/></html>")));
		waitScreen(ResourceScreen.class, "Go from here");
		// the link posts the form under its go name, and the answer shows in the page, once
		Phone.script("g");
		Phone.waitText("Received post http://form");
		final ServerMessageHandler server = SocioCell.get().serverConnection;
		Phone.waitFor("the link's request is answered", new Phone.Until() {
			public boolean ok() {
				ViewManager vm = SocioCell.get().viewManager;
				// Request gone, nothing pending, socket unlocked and view queue idle: a second
				// answer would already show by the assertion.
				return server.requests.get("http://form") == null && server.pending.isEmpty() && !vm.isLocked("socket")
						&& vm.eventQueue.isEmpty() && vm.currentEvent == null;
			}
		});
		assertTrue(Phone.text(), Phone.text().indexOf("Received post http://form") >= 0);
	}

	@Test
	public void j14a_reloadKeepsDevicePageRefreshFetchesItAgain() throws Exception {
		cache("smp:device://nav-page", "<html><p>Cached device page</p></html>");
		Phone.script("smp.openScml('smp:device://nav-page')");
		waitScreen(ResourceScreen.class, "Cached device page");
		final Displayable2 shown = Phone.screen();
		// reload builds a new screen from the cached page.
		Phone.script("view.reload()");
		Phone.waitFor("the page is built again", new Phone.Until() {
			public boolean ok() {
				return Phone.screen() != shown && Phone.text().indexOf("Cached device page") >= 0;
			}
		});
		// Refresh fetches again instead of using the cache, and the fetch reports the page as not
		// found.
		pick(SocioCell.COMM_REFRESH);
		waitScreen(ResourceScreen.class, "Not found: smp:device://nav-page");
	}

	@Test
	public void j14b_minimizeAsksForBackgroundAndResumeShowsSamePage() throws Exception {
		Phone.script("smp.openScml('message')");
		waitScreen(ResourceScreen.class, "Ask the server");
		final BaseScreen page = SocioCell.get().viewManager.currentScreen;
		final Displayable2 model = Phone.screen();
		final Device real = MainCanvas.instance.app;
		final boolean[] background = new boolean[1];
		// The proxy records a show(null) and forwards every call to the real device.
		MainCanvas.instance.app = (Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if ("show".equals(m.getName()) && args[0] == null) {
							background[0] = true;
						}
						return m.invoke(real, args);
					}
				});
		try {
			pick(SocioCell.COMM_MINIMIZE);
			Phone.waitFor("the app asks to go to the background", new Phone.Until() {
				public boolean ok() {
					return background[0];
				}
			});
		} finally {
			// The real device is put back even if the wait fails.
			MainCanvas.instance.app = real;
		}
		// Starting the app again must keep the same screen and model, not build new ones.
		SocioCell.get().startApp();
		assertSame(page, SocioCell.get().viewManager.currentScreen);
		assertSame(model, Phone.screen());
		assertTrue(Phone.text().indexOf("Ask the server") >= 0);
	}

	/**
	 * Exit runs destroyApp (Phone.exit), then the app is started again as a new launch would: options and cached pages come
	 * back from their record stores.
	 */
	@Test
	public void j14c_exitSavesStateAndRestartKeepsOptionsAndCache() throws Exception {
		final SocioCell app = SocioCell.get();
		cache("smp:device://nav-kept", "<html><p>Kept over a restart</p></html>");
		app.optionsManager.setOption("nav-kept", "yes");
		Phone.exit(new Callable() {
			public Object call() throws Exception {
				pick(SocioCell.COMM_EXIT);
				return null;
			}
		});
		// After destroyApp the timer and media manager are cleared and the options are no longer
		// dirty.
		assertNull(app.timer);
		assertNull(app.mediaManager);
		assertFalse(app.optionsManager.isDirty());

		// start, not startApp, so managers are rebuilt from their record stores as on a new
		// launch.
		app.start();
		Phone.waitFor("home shows after the restart", new Phone.Until() {
			public boolean ok() {
				return SocioCell.get().viewManager.activeScreen != null && Phone.text().indexOf("Form fields") >= 0;
			}
		});
		assertEquals("yes", app.optionsManager.getOption("nav-kept"));
		Result kept = app.mediaManager.openFile("smp:device://nav-kept");
		assertTrue(kept.isReady());
		assertEquals("<html><p>Kept over a restart</p></html>", read(kept));
		// Cleanup so the option and the cached page do not leak into later runs.
		app.optionsManager.setOption("nav-kept", null);
		kept.delete();
	}

	@Test
	public void j14d_historyIsCappedAndBackDropsLaterEntries() throws Exception {
		final ViewManager vm = SocioCell.get().viewManager;
		// After six opens the history size is expected to equal maxHistory.
		for (int i = 0; i < 6; i++) {
			cache("smp:device://nav-h" + i, "<html><p>History page " + i + "</p></html>");
			Phone.script("smp.openScml('smp:device://nav-h" + i + "')");
			waitScreen(ResourceScreen.class, "History page " + i);
		}
		Phone.waitFor("the page shown is the last history entry", new Phone.Until() {
			public boolean ok() {
				return vm.history.lastElement() == vm.currentScreen;
			}
		});
		assertEquals(vm.maxHistory, vm.history.size());
		// The second-to-last entry is where Back leads.
		final BaseScreen previous = (BaseScreen) vm.history.elementAt(vm.history.size() - 2);
		Phone.key(-7);
		waitScreen(ResourceScreen.class, "History page 4");
		assertSame(previous, vm.currentScreen);
		Phone.waitFor("Back drops the last entry", new Phone.Until() {
			public boolean ok() {
				return vm.history.lastElement() == previous;
			}
		});
		assertEquals(vm.maxHistory - 1, vm.history.size());
	}

	@Test
	public void j30a_dataStoreIndexSurvivesFlushAndReopen() throws Exception {
		try {
			// A missing store makes the delete throw, which is ignored. Either way the store
			// starts empty.
			RecordStore.deleteRecordStore("nav-index");
		} catch (Exception e) {
		}
		DataStore store = new DataStore("nav-index");
		store.save("a", "first".getBytes());
		store.save("b", "second".getBytes());
		// Overwriting a with the 6 bytes of "third!".
		store.save("a", "third!".getBytes());
		store.delete("b");
		assertTrue(store.dirty);
		store.flush();
		assertFalse(store.dirty);
		// Closed and reopened, so the index must come from the flushed data and not from memory.
		store.store.closeRecordStore();

		DataStore again = new DataStore("nav-index");
		assertEquals("third!", new String(again.load("a")));
		assertEquals(6, again.getRecordSize("a"));
		// A deleted key loads as an empty array with size 0.
		assertEquals(0, again.load("b").length);
		assertEquals(0, again.getRecordSize("b"));
		again.save("c", "new".getBytes());
		// Saving a new key after reopening leaves the existing records intact.
		assertEquals("third!", new String(again.load("a")));
		assertEquals("new", new String(again.load("c")));
		again.store.closeRecordStore();
	}

	@Test
	public void j30b_mediaCacheEntryPendingUntilCompleteThenDeleted() throws Exception {
		MediaCacheEntry e = new MediaCacheEntry("smp:device://nav/entry");
		e.openOutputStream().write("part1".getBytes());
		e.commit();
		// Committed but not complete: not ready, yet its 5 bytes can be read.
		assertFalse(e.isReady());
		assertEquals(5, e.getAvailable());
		assertEquals("part1", read(e));
		// A second write appends: "part1" plus "+2" makes 7 bytes.
		e.openOutputStream().write("+2".getBytes());
		e.commit();
		e.markComplete();
		assertTrue(e.isReady());
		assertEquals("part1+2", read(e));
		assertEquals(7, e.getSize());
		// Nothing is left to wait for once the entry is complete.
		assertEquals(0, e.getAvailable());
		assertTrue(SocioCell.get().mediaManager.dataStore.keyToRecord.containsKey("nav_entry.sc"));
		e.delete();
		assertFalse(e.isReady());
		// After delete the entry reads as empty.
		assertEquals("", read(e));
	}

	@Test
	public void j30b2_stringArrayIsReadBackAsStringArray() throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		DisplayManager.serialize(new String[] { "one", "two" }, new java.io.DataOutputStream(b));
		Object back = DisplayManager.deserialize(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())));
		// The array type must come back, not just its elements.
		assertTrue(back instanceof String[]);
		assertEquals("two", ((String[]) back)[1]);
	}

	@Test
	public void j30c_filesWhenHomeDirIsSet() throws Exception {
		FileStorage storage = SocioCell.get().mediaManager;
		SocioCell.get().optionsManager.setOption("db:home.dir", "file:///c");
		// Both the option and the field are set, and the finally clears both for later tests.
		storage.storageRoot = "file:///c";
		try {
			Result f = storage.openFile("smp:device://nav/file");
			assertTrue(f instanceof FileStore);
			// While open, the same FileStore is returned for the same URI.
			assertSame(f, storage.openFile("smp:device://nav/file"));
			f.openOutputStream().write("on disk".getBytes());
			f.close();
			// Closing the stream alone does not make the file ready. commit does.
			assertFalse(f.isReady());
			f.commit();
			assertTrue(f.isReady());
			assertEquals(7, f.getSize());
			Result reopened = new FileStore("smp:device://nav/file");
			assertEquals("on disk", read(reopened));
			// A delete through f is seen by another instance for the same URI.
			f.delete();
			assertFalse(reopened.isReady());
		} finally {
			storage.storageRoot = null;
			SocioCell.get().optionsManager.setOption("db:home.dir", null);
		}
	}
}
