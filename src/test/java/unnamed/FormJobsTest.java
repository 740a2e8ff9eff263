package unnamed;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sc.mobile.app.SocioCell;

/**
 * Forms: submit through PageCommand and the stand-in server's reply, text and date entry, images,
 * and the markup rules they rest on (LineRenderer, ElementFactory, ElementStack, MarkupBinder).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormJobsTest {

	/**
	 * Every form test starts registered and waits for the Send button, so the form has finished
	 * loading before focus moves.
	 */
	private static void openForm() throws Exception {
		Phone.registered();
		Phone.script("smp.openScml('form')");
		Phone.waitText("Send");
	}

	/**
	 * Moves focus down until the focused widget, or the choice whose option it is, has the given
	 * name (or, for a submit, text); at the end of the page it goes back up.
	 */
	private static Widget focusNamed(final String name) throws Exception {
		// The quoted name is only for the wait's description. Matching a widget by its parent
		// ChoiceGroup's name lets focus stop on an option of a radio group or popup.
		return Phone.focus("\"" + name + "\"", new Phone.Wanted() {
			public boolean is(Widget f) {
				return name.equals(f.getProperty("name")) || f instanceof TextItem && name.equals(((TextItem) f).getShownText())
						|| f.getParent() instanceof ChoiceGroup && name.equals(f.getParent().getProperty("name"));
			}
		});
	}

	private static void submit() throws Exception {
		focusNamed("Send");
		// Fire on the focused Send button posts the form.
		Phone.key(-5);
		// the reply's last line: the page is read once it is all there
		Phone.waitText("Again");
	}

	/** Runs a command on the native screen shown, as its soft key would. */
	private static void nativeCommand(final javax.microedition.lcdui.Command c) throws Exception {
		// The command is passed straight to the native screen's listener instead of a key press.
		// The wait makes later keys go to the app's canvas and not to the closing native screen.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, Phone.native_());
		Phone.waitFor("the app's screen is back", new Phone.Until() {
			public boolean ok() {
				return Phone.native_() instanceof MainCanvas;
			}
		});
	}

	private static String waitValue(final TextInput2 t, final String s) throws Exception {
		// Keeps checking until the value matches, so a pending multi-tap character or a closing
		// native editor has settled before the value is returned.
		Phone.waitFor("the field reads \"" + s + "\"", new Phone.Until() {
			public boolean ok() {
				return s.equals(t.getValue());
			}
		});
		return t.getValue();
	}

	@Test
	public void f11_formSubmitPostsAttributesStateAndValues() throws Exception {
		openForm();
		// These key presses give the expected values news = false and size = large checked below.
		focusNamed("news");
		Phone.key(-5);
		focusNamed("size");
		// Down moves to the next option of size, and fire picks it.
		Phone.key(-2);
		Phone.key(-5);
		submit();
		String reply = Phone.text();
		// Looked for anywhere in the reply, because the reply page lists what was posted line by
		// line.
		assertTrue(reply, reply.indexOf("Received post form-") >= 0);
		// the form was scrolled down to Send; the reply's focused link is brought into view
		Phone.waitFor("the reply's focused link is in view", new Phone.Until() {
			public boolean ok() {
				return "Again".equals(NavigationJobsTest.textOf(Phone.focused()).trim()) && Phone.inView(Phone.focused());
			}
		});
		// page attributes: the form's component/behavior and the state set by view.setState
		assertTrue(reply, reply.indexOf("component = profile") >= 0);
		assertTrue(reply, reply.indexOf("behavior = edit") >= 0);
		assertTrue(reply, reply.indexOf("pageUri = form-uri") >= 0);
		assertTrue(reply, reply.indexOf("pageSession = form-session") >= 0);
		assertTrue(reply, reply.indexOf("pageCache = form-cache") >= 0);
		// every field kind
		String[] values = { "nick = tester", "secret = ", "note = Line one", "news = false", "size = large",
				"colour = red", "fit = m", "films = true", "music = false", "when = " };
		// Entries such as "secret = " and "when = " only prove the name was posted, since indexOf
		// matches any value after them.
		for (int i = 0; i < values.length; i++) {
			assertTrue(values[i] + " in " + reply, reply.indexOf(values[i]) >= 0);
		}
		// Going home leaves the next test on a known page.
		Phone.script("smp.openHome()");
		Phone.waitText("Home");
	}

	@Test
	public void f28_autocompleteFiltersChoicesSetByScript() throws Exception {
		Phone.registered();
		// Cached under a device URI so the page opens from the cache without a server.
		NavigationJobsTest.cache("smp:device://form-town", "<html><p>Towns</p>"
				+ "<autocomplete id=\"town\" name=\"town\" choices=\"Berlin,Paris,Prague\"/></html>");
		Phone.script("smp.openScml('smp:device://form-town')");
		Phone.waitText("Towns");
		// setChoices replaces Berlin, Paris, Prague. With the markup's list, 'p' would match Paris
		// and Prague and the count would be 2.
		Phone.script("view.findById('town').setChoices('Porto','Oslo')");
		final AutoCompleteChoice town = (AutoCompleteChoice) focusNamed("town");
		// On a multi-tap keypad '7' starts with 'p'.
		Phone.key('7');
		Phone.waitFor("'p' matches Porto alone", new Phone.Until() {
			public boolean ok() {
				return town.choiceList.getChildCount() == 1
						&& "Porto".equals(((TextItem) town.choiceList.getChild(0)).getShownText());
			}
		});
		Phone.script("smp.openHome()");
		Phone.waitText("Home");
	}

	/** Opens the native editor of the focused field by a key, as in its native mode. */
	private static TextBox nativeEditor() throws Exception {
		// '5' opens the native editor only when the field is already in its native mode.
		Phone.key('5');
		Phone.waitFor("the native editor shows", new Phone.Until() {
			public boolean ok() {
				return Phone.native_() instanceof TextBox;
			}
		});
		return (TextBox) Phone.native_();
	}

	@Test
	public void f29_textDateAndChoiceEntryByKeys() throws Exception {
		openForm();
		// multi-tap in place: '2' twice is 'b', still pending; '3' commits it; delete removes the pending 'd'
		TextInput2 nick = (TextInput2) focusNamed("nick");
		Phone.key('2');
		Phone.key('2');
		waitValue(nick, "testerb");
		Phone.key('3');
		waitValue(nick, "testerbd");
		Phone.key(-8);
		waitValue(nick, "testerb");
		// the mode key steps from abc to Abc, ABC, 123, then the native editor
		for (int i = 0; i < 3; i++) {
			Phone.key('#');
		}
		// In 123 mode the key types its digit at once, with nothing left pending.
		Phone.key('5');
		waitValue(nick, "testerb5");
		// One more press reaches the native mode, so '5' now opens the editor instead of typing.
		Phone.key('#');
		Phone.key('5');
		Phone.waitFor("the native editor shows", new Phone.Until() {
			public boolean ok() {
				return Phone.native_() instanceof TextBox;
			}
		});
		((TextBox) Phone.native_()).setString("Native nick");
		nativeCommand(AppContext.okCommand);
		waitValue(nick, "Native nick");
		// a password's native editor, cancelled and opened again, still holds the secret
		TextInput2 secret = (TextInput2) focusNamed("secret");
		// Four presses from abc reach the native mode, as for nick above.
		for (int i = 0; i < 4; i++) {
			Phone.key('#');
		}
		nativeEditor().setString("pw1");
		nativeCommand(AppContext.okCommand);
		// Cancel must keep pw1 from the first OK. The last OK on an unchanged editor must keep it
		// as well.
		nativeEditor();
		nativeCommand(AppContext.cancelCommand);
		nativeEditor();
		nativeCommand(AppContext.okCommand);
		assertEquals("pw1", secret.getValue());
		// a popup opened by fire, then picked by its number key; an exclusive choice by number key
		final ChoiceGroup colour = (ChoiceGroup) focusNamed("colour");
		// Fire opens the popup list, and the wait below expects row 0 to be focused.
		Phone.key(-5);
		Phone.waitFor("the colour list opens on its selected row", new Phone.Until() {
			public boolean ok() {
				return Phone.focused() == colour.getChild(0);
			}
		});
		// Picks by number key. The post checks the result as colour = blue.
		Phone.key('3');
		focusNamed("fit");
		// Posted as fit = s.
		Phone.key('1');
		// autocomplete: 'p' lists Paris and Prague; down enters the list, fire picks
		final AutoCompleteChoice city = (AutoCompleteChoice) focusNamed("city");
		Phone.key('7');
		Phone.waitFor("the 'p' commits and two choices match", new Phone.Until() {
			public boolean ok() {
				return city.choiceList.getChildCount() == 2;
			}
		});
		Phone.waitFor("the suggestions show over the Date field and Send below the field", new Phone.Until() {
			public boolean ok() {
				return Phone.shows(city.choiceList.getChild(0)) && Phone.shows(city.choiceList.getChild(1));
			}
		});
		// Down enters the list at Paris, the first match, and fire picks it.
		Phone.key(-2);
		Phone.key(-5);
		waitValue(city, "Paris");
		// typed again, a tap on a row picks it and opens nothing under it
		for (int i = 0; i < 5; i++) {
			Phone.key(-8);
		}
		Phone.key('7');
		Phone.waitFor("two choices match again", new Phone.Until() {
			public boolean ok() {
				return city.choiceList.getChildCount() == 2 && Phone.shows(city.choiceList.getChild(1));
			}
		});
		// Row 1 is Prague, the second of the two matches.
		UploadJobsTest.tap(MIDletBridge.getMIDletAccess().getDisplayAccess(), city.choiceList.getChild(1));
		waitValue(city, "Prague");
		// A tap picks the row without opening any native screen.
		assertTrue(Phone.native_() instanceof MainCanvas);
		// the native date field through FormScreen
		focusNamed("when");
		Phone.key(-5);
		Phone.waitFor("the date editor shows", new Phone.Until() {
			public boolean ok() {
				return Phone.native_() instanceof FormScreen;
			}
		});
		Calendar c = Calendar.getInstance();
		// Starting from epoch 0 fixes the time of day and the milliseconds, so the posted value
		// can be compared exactly with c's millis.
		c.setTime(new Date(0));
		c.set(2024, Calendar.MARCH, 5);
		((DateField) ((FormScreen) Phone.native_()).get(0)).setDate(c.getTime());
		nativeCommand(AppContext.okCommand);
		submit();
		String reply = Phone.text();
		String[] values = { "nick = Native nick", "secret = pw1", "colour = blue", "fit = s", "city = Prague",
				"when = " + c.getTime().getTime() };
		for (int i = 0; i < values.length; i++) {
			assertTrue(values[i] + " in " + reply, reply.indexOf(values[i]) >= 0);
		}
		Phone.script("smp.openHome()");
		Phone.waitText("Home");
	}

	/** The image of the i-th ImageElement on the shown page, or null. */
	private static javax.microedition.lcdui.Image image(int n) {
		// Only the page menu is searched, depth first, so n counts images in document order.
		Widget w = ((ContainerScreen) Phone.screen()).menu;
		java.util.Vector found = new java.util.Vector();
		images(w, found);
		return found.size() > n ? ((ImageElement) found.elementAt(n)).image : null;
	}

	private static void images(Widget w, java.util.Vector found) {
		// An ImageElement is collected without looking inside it. Other widgets are searched only
		// if they are ItemLists.
		if (w instanceof ImageElement) {
			found.addElement(w);
		} else if (w instanceof ItemList) {
			for (int i = 0; i < ((ItemList) w).getChildCount(); i++) {
				images(((ItemList) w).getChild(i), found);
			}
		}
	}

	@Test
	public void f27_imagesBySrcUriAndDirectSocket() throws Exception {
		Phone.registered();
		Phone.script("smp.openScml('images')");
		Phone.waitText("directsrc");
		// Images load asynchronously, so all three must be present before their sizes are read.
		Phone.waitFor("all three images load", new Phone.Until() {
			public boolean ok() {
				return image(0) != null && image(1) != null && image(2) != null;
			}
		});
		// src with size="16" is scaled down from 32x32; uri and directsrc keep their size
		assertEquals(16, image(0).getWidth());
		assertEquals(32, image(1).getWidth());
		assertEquals(32, image(2).getWidth());
		Phone.script("smp.openHome()");
		Phone.waitText("Home");
	}

	/** The events of a document as "<tag a=v>", "</tag>" and "[text]". */
	private static String tokens(String doc) throws Exception {
		LineRenderer r = new LineRenderer(new StringReader(doc), true);
		StringBuffer sb = new StringBuffer();
		// Event 1 ends the document. Event 2 is written as a start tag, 3 as an end tag, and any
		// other event as text.
		for (int e = r.nextEvent(); e != 1; e = r.nextEvent()) {
			if (e == 2) {
				sb.append('<').append(r.getTagName());
				for (int i = 0; i < r.getAttributeCount(); i++) {
					sb.append(' ').append(r.getAttributeName(i)).append('=').append(r.getAttributeValue(i));
				}
				sb.append('>');
			} else if (e == 3) {
				sb.append("</").append(r.getTagName()).append('>');
			} else {
				sb.append('[').append(r.getText()).append(']');
			}
		}
		return sb.toString();
	}

	@Test
	public void r1_lineRendererIsLenient() throws Exception {
		// either quote, bare and valueless attributes, upper-case tags
		assertEquals("<a x=1 y=it's z=v w=w></a>", tokens("<A x='1' y=\"it's\" z=v w></a>"));
		// <br/> and a bare <br> are empty elements
		assertEquals("[a]<br></br>[b]<br></br>", tokens("a<br/>b<br>"));
		// entities are decoded in text and values, &nbsp; stays raw
		assertEquals("<p t=<&>>[a&b \"x\" A&nbsp;c &bogus;]", tokens("<p t='&lt;&amp;&gt;'>a&amp;b &quot;x&quot; &#65;&nbsp;c &bogus;"));
		// a document ending inside an open element, comments and a lone '<' in text
		assertEquals("[1 < 2]<p>[x]", tokens("<!-- c -->1 < 2<p>x"));
		// A value cut off by the end of the document is kept as it stands.
		assertEquals("<img src=a></img>", tokens("<img src=\"a"));
	}

	/** Parses markup into a fresh list on the shown page's screen, as a page load does. */
	private static ItemList parse(String markup) {
		PageParser p = new PageParser();
		// Widgets are built for the active screen, so the caller must have a page showing.
		p.screen = SocioCell.get().viewManager.activeScreen;
		ItemList root = new ItemList(false);
		p.parse(root, new StringReader(markup));
		return root;
	}

	@Test
	public void r2_markupBuildsWidgetsStylesAndValues() throws Exception {
		Phone.registered();
		ItemList root = parse("<style>.big { color: #ff0000; }</style><form target='t'><p class='big'>Hi</p>"
				+ "<input type='checkbox' name='tog'/><input type='radio' name='r' value='a'/>"
				+ "<input type='radio' name='r' value='b' checked='checked'/>"
				+ "<select name='m' type='radio'><option value='x'>X</option><option value='y' selected='selected'>Y</option></select>"
				+ "<input type='date' name='d' value='86400000'/><input type='hidden' name='h' value='v'/>"
				+ "<textarea name='ta' value='T'/><input type='password' name='pw' value='P'/></form>");
		// The style element adds no widget, so the form is the root's first child.
		ItemList form = (ItemList) root.getChild(0);
		assertEquals("t", form.getProperty("target"));
		Widget p = form.getChild(0);
		assertTrue(p instanceof ContainerItem);
		assertEquals("big", p.getStyle().name);
		assertTrue(form.getChild(1) instanceof CheckBoxItem);
		assertTrue(form.getChild(2) instanceof RadioButton);
		// Child 3 is the second radio. The select with type radio becomes a ChoiceGroup at index
		// 4.
		assertTrue(form.getChild(4) instanceof ChoiceGroup);
		assertTrue(form.getChild(5) instanceof DateItem);
		// what f11's form has not: a date given a value, a hidden field
		AttributeMap values = new AttributeMap();
		// Named values are gathered from the form's whole subtree. A date keeps its value as the
		// millisecond string, here one day: 86400000.
		NamedValue.collectValues(form, values);
		assertEquals("86400000", values.get("d"));
		assertEquals("v", values.get("h"));
	}

	@Test
	public void r2d_pageStyleMarginsAndBorderSizeWidgets() throws Exception {
		Phone.registered();
		ItemList root = parse("<style>.n { margin: 0 } .m { margin: 0 10px 2px 0 } .b { margin: 0; border: 3px }</style>"
				+ "<span class='n'>Hi</span><span class='m'>Hi</span><span class='b'>Hi</span>");
		// All three spans get the same width limits, so their sizes differ only by their styles.
		root.measureWidth(160, 160, 200);
		Widget n = root.getChild(0), m = root.getChild(1), b = root.getChild(2);
		// the right margin widens the widget, the bottom margin heightens it
		assertEquals(n.width + 10, m.width);
		assertEquals(n.height + 2, m.height);
		// a 3-pixel border on each side
		assertEquals(n.width + 6, b.width);
	}

	@Test
	public void r2e_flowRowsAlignRight() throws Exception {
		Phone.registered();
		ItemList root = parse("<style>.r { text-align: right }</style><div class='r'><span>one</span><span>two</span>"
				+ "<span>three</span><span>four</span><span>5</span><span>six</span><span>seven</span></div>"
				+ "<div><span>aaaaaaaaaaaaaaaaaaaa</span><span>bb</span><span class='r'>y</span></div>");
		root.measureWidth(160, 160, 200);
		// right-aligned text: the row that overflows and the next both end at the right edge, their
		// items side by side
		ItemList div = (ItemList) root.getChild(0);
		for (int i = 0; i < div.getChildCount(); i++) {
			Widget w = div.getChild(i), next = i + 1 < div.getChildCount() ? div.getChild(i + 1) : null;
			// Each item ends where the next one in its row starts, or at the layout width when it
			// is last in its row.
			assertEquals(next != null && next.y == w.y ? next.x : div.getLayoutWidth(), w.x + w.width);
		}
		// a right-aligned item that ends a row goes to the right edge
		div = (ItemList) root.getChild(1);
		Widget y = div.getChild(2);
		// y must be on a later row than the 20-letter span.
		assertTrue(y.y > div.getChild(0).y);
		assertEquals(div.getLayoutWidth(), y.x + y.width);
	}

	@Test
	public void r2a_timeFieldShowsTheLocalTimeOfDay() throws Exception {
		Phone.registered();
		TimeZone zone = TimeZone.getDefault();
		// Berlin is set so the shown time does not depend on the machine's zone. The finally
		// restores the default for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(0));
			// Seconds and milliseconds stay as set from epoch 0.
			c.set(2024, Calendar.MARCH, 5, 10, 30);
			DateItem time = (DateItem) parse("<input type='time' name='t' value='" + c.getTime().getTime() + "'/>").getChild(0);
			assertEquals("10:30", time.getShownText());
			// kept as 10:30 on the epoch's day in the zone, which a page shows as 10:30 again
			c.set(1970, Calendar.JANUARY, 1);
			assertEquals(c.getTime().getTime(), time.date.getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void r2b_choiceGroupAppendKeepsCheckAndImage() throws Exception {
		Phone.registered();
		// built in code as the drawing and audio screens build theirs
		ChoiceGroup group = new ChoiceGroup(null, 1, AppContext.choiceStyle);
		CheckBoxItem first = new CheckBoxItem("A", null, 1, AppContext.optionStyle);
		first.checked = true;
		// Appending must not clear an item that is already checked, and the group selects it as
		// index 0.
		group.append(first);
		assertTrue(first.checked);
		assertEquals(0, group.getSelectedIndex());
		javax.microedition.lcdui.Image icon = javax.microedition.lcdui.Image.createImage(8, 8);
		group.append("B", icon, AppContext.optionStyle);
		// The appended row is an ImageItem holding the very icon passed in.
		assertSame(icon, ((ImageItem) group.getChild(1)).image);
	}

	@Test
	public void r2c_groupKeepsItsChildrenTogether() throws Exception {
		Phone.registered();
		ItemList div = (ItemList) parse("<div><p>x</p><group><p>a</p></group><input type='hidden' name='h' value='v'/></div>")
				.getChild(0);
		Widget x = div.getChild(0);
		ItemGroup group = (ItemGroup) div.getChild(1);
		// Index 3, not 2, because the group's own paragraph sits at 2.
		Widget hidden = div.getChild(3);
		// a child added later sits after the group's others, not after the hidden field
		TextItem later = new TextItem(null, "later", AppContext.defaultStyle);
		group.addChild(later);
		// Inserted at 3, right after the group's paragraph, which moves the hidden field to 4.
		assertSame(later, div.getChild(3));
		// removed, the group takes its children along and leaves the rest (the hidden field is a group too)
		int count = div.getChildCount();
		div.removeChild(group);
		// Three widgets leave: the group, its paragraph, and later.
		assertEquals(count - 3, div.getChildCount());
		assertSame(x, div.getChild(0));
		assertSame(hidden, div.getChild(1));
		ItemList other = new ItemList(false);
		other.addChild(group);
		// Adding the group elsewhere brings its two children along, with later last.
		assertEquals(3, other.getChildCount());
		assertSame(later, other.getChild(2));
	}

	@Test
	public void r3_parseErrorAddsMessageAndContinue() throws Exception {
		Phone.registered();
		// a date value that is not a number is ignored; an unknown tag stands for nothing, its text stays
		ItemList root = parse("<p>a</p><blink>b</blink><input type='date' name='d' value='soon'/>");
		// Three children: the paragraph, the unknown tag's text, and the date item.
		assertEquals(3, root.getChildCount());
		// a failing attribute stops the parse there and adds its message with "- continue"
		root = parse("<p>x</p><p timer='soon'>y</p><p>z</p>");
		// The message is appended last, after the widgets built before the failure.
		Widget last = root.getChild(root.getChildCount() - 1);
		assertTrue(last instanceof TextItem);
		String msg = ((TextItem) last).getShownText();
		assertTrue(msg, msg.endsWith("soon\" - continue"));
		// Widgets built before the failing attribute are kept.
		assertTrue(root.getChild(0) instanceof ContainerItem);
		// selected on an item that is no checkbox or option is no failure
		assertEquals(3, parse("<p>x</p><input type='text' name='t' selected='selected'/><p>z</p>").getChildCount());
		// the reader of a failed parse is closed, at the latest by the next parse
		final boolean[] closed = new boolean[1];
		PageParser p = new PageParser();
		p.screen = SocioCell.get().viewManager.activeScreen;
		// The overridden close records that the failed parse's reader was closed.
		p.parse(new ItemList(false), new StringReader("<p timer='soon'>y</p>") {
			public void close() {
				closed[0] = true;
			}
		});
		// A second parse on the same parser closes the first reader at the latest.
		p.parse(new ItemList(false), new StringReader("<p>z</p>"));
		assertTrue(closed[0]);
	}
}
