package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.sc.mobile.app.SocioCell;

/**
 * Navigation jobs: markup pages, tabs, feeds, lists, links, the navigation commands, and the
 * resource cache they rest on.
 */
public class NavigationJobsTest {

	@Before
	public void home() throws Exception {
		Phone.registered();
		Phone.script("smp.openHome()");
		try { Phone.waitText("Form fields"); } finally { System.out.println("HOME: " + Phone.text() + Phone.screen()); }
	}

	@Test
	public void j06_openScmlShowsPage() throws Exception {
		Phone.script("smp.openScml('message')");
		Phone.waitText("Ask the server");
		System.out.println("TEXT: " + Phone.text());
	}

	@Test
	public void j07_tabs() throws Exception {
		Phone.script("smp.openTabs('tabs')");
		Phone.waitText("directsrc");
		final TabbedForm tabs = (TabbedForm) Phone.screen();
		assertEquals(0, ((ItemList) tabs.itemList.get(1)).getChildCount());
		Phone.key(-4);
		Phone.waitText("Playback");
		System.out.println("TEXT: " + Phone.text());
		Phone.key(-3);
		Phone.waitText("directsrc");
		System.out.println("TEXT: " + Phone.text());
	}

	@Test
	public void j08_feed() throws Exception {
		Phone.script("smp.openFeed('feed')");
		Phone.waitText("directsrc");
		System.out.println("F0: " + Phone.text() + Phone.screen());
		Phone.command("Next");
		Thread.sleep(2000);
		System.out.println("F1: " + Phone.text() + Phone.screen());
		Phone.waitText("Playback");
		System.out.println("TEXT: " + Phone.text());
		Phone.script("view.go(2)");
		Phone.waitText("Ask the server");
		System.out.println("TEXT: " + Phone.text());
	}

	@Test
	public void j09_list() throws Exception {
		Phone.script("smp.openList('list')");
		Phone.waitFor("list", new Phone.Until() {
			public boolean ok() {
				return Phone.screen() instanceof MenuForm;
			}
		});
		System.out.println("TEXT: " + Phone.text() + " " + Phone.focused());
		Phone.key(-2);
		Phone.key(-5);
		Phone.waitText("Playback");
		System.out.println("TEXT: " + Phone.text());
	}

	@Test
	public void j10_link() throws Exception {
		Phone.waitFor("link", new Phone.Until() {
			public boolean ok() throws Exception {
				Widget f = Phone.focused();
				if (Phone.text().indexOf("Images (into") >= 0 && f.toString().indexOf("Images") >= 0) {
					return true;
				}
				Phone.key(-2);
				Thread.sleep(100);
				return false;
			}
		});
		System.out.println("F: " + Phone.focused());
	}
}
