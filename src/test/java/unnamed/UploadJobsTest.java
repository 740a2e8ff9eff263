package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sc.mobile.app.SocioCell;

/**
 * The upload jobs (photo, text, drawing, audio, file, cancel) through the upload page's picker,
 * checked in the stand-in server's upload folder, and the wire framing the uploads rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadJobsTest {

	/**
	 * Numbers the page copies across this class's tests: upload?u1, upload?u2, and so on.
	 */
	private static int copy;

	/**
	 * Opens a fresh copy of the upload page (a page opened under its own name would share the
	 * cached file that leaving the old one deletes) and presses the picker's button.
	 */
	static void pick(final String button) throws Exception {
		Phone.registered();
		final String name = "upload?u" + (++copy);
		Phone.script("smp.openScml('" + name + "')");
		Phone.waitFor("the upload page", new Phone.Until() {
			public boolean ok() {
				BaseScreen s = SocioCell.get().viewManager.currentScreen;
				return s instanceof PageScreen && name.equals(((PageScreen) s).page.name)
						&& Phone.find(MediaPicker.class) != null;
			}
		});
		Phone.waitFor("the " + button + " button takes focus", new Phone.Until() {
			public boolean ok() throws Exception {
				Widget f = Phone.focused();
				if (f instanceof TextItem && button.equals(((TextItem) f).getShownText())) {
					return true;
				}
				// below the picker (on Post) goes up; on a picker button, up if the wanted one is before it
				MediaPicker picker = (MediaPicker) Phone.find(MediaPicker.class);
				// Below the picker, go up. On a picker button, go up only when the wanted button
				// comes before it; otherwise go down.
				boolean up = f instanceof TextItem && f.getParent() != picker;
				for (int i = 0; !up && f.getParent() == picker && picker.getChild(i) != f; i++) {
					up = button.equals(((TextItem) picker.getChild(i)).getShownText());
				}
				Phone.key(up ? -1 : -2);
				// Lets the list scroll before the next look.
				Thread.sleep(100);
				return false;
			}
		});
		Phone.key(-5);
	}

	/** Opens the shown screen's Options list with the left soft key and fires its n-th row. */
	static void options(int n) throws Exception {
		final CommandBar bar = ((ContainerScreen) Phone.screen()).commandBar;
		Phone.key(-6);
		Phone.waitFor("the options list opens", new Phone.Until() {
			public boolean ok() {
				return bar.listOpen;
			}
		});
		// n rows down from the first, which the open list starts on.
		for (int i = 0; i < n; i++) {
			Phone.key(-2);
		}
		Phone.key(-5);
	}

	static void waitScreen(final Class c) throws Exception {
		Phone.waitFor("a " + c.getName() + " shows", new Phone.Until() {
			public boolean ok() {
				return c.isInstance(Phone.screen());
			}
		});
	}

	/**
	 * Waits for the post's reply page and returns the file the server pulled for the push id it
	 * names ("Pulling smp:device://type/n").
	 */
	static File uploaded(final String type) throws Exception {
		String pulling = "Pulling smp:device://" + type + "/";
		Phone.waitText(pulling);
		String text = Phone.text();
		int at = text.indexOf(pulling) + pulling.length();
		final File f = new File(Phone.uploads, type + "_" + text.substring(at, text.indexOf(' ', at)));
		Phone.waitFor(f + " arrives", new Phone.Until() {
			public boolean ok() {
				return f.isFile();
			}
		});
		return f;
	}

	/** The editor kept its upload as the one to re-offer: failedType, and failedPost under idType. */
	static void failed(String type, String idType) {
		assertEquals(type, SocioCell.get().optionsManager.getOption("failedType"));
		assertTrue(SocioCell.get().optionsManager.getOption("failedPost").startsWith("smp:device://" + idType + "/"));
	}

	static byte[] read(File f) throws Exception {
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try {
			new java.io.DataInputStream(in).readFully(b);
		} finally {
			in.close();
		}
		return b;
	}

	@Test
	public void u20_photoIsTakenPostedAndPulled() throws Exception {
		pick("Photo");
		waitScreen(CameraScreen.class);
		// paused is private; the canvas takes no keys while it is set.
		final java.lang.reflect.Field paused = MainCanvas.class.getDeclaredField("paused");
		paused.setAccessible(true);
		Phone.waitFor("the camera runs and the canvas takes keys again", new Phone.Until() {
			public boolean ok() throws Exception {
				javax.microedition.media.Player p = ((CameraScreen) Phone.screen()).player;
				return p != null && p.getState() == javax.microedition.media.Player.STARTED
						&& !paused.getBoolean(MainCanvas.instance);
			}
		});
		// the file store is held (slow, as in the window) until the photo's reshowCanvas has put its
		// stand-in canvas in front, so the page under the camera comes back while it is in front
		synchronized (SocioCell.get().mediaManager) {
			Phone.key(-6); // Take Photo
			Phone.waitFor("the stand-in canvas is in front", new Phone.Until() {
				public boolean ok() {
					return !(Phone.native_() instanceof MainCanvas);
				}
			});
		}
		File f = uploaded("photo");
		failed("photo", "photo");
		// The posted photo is 320 px wide.
		assertEquals(320, ImageIO.read(f).getWidth());
		assertTrue(Phone.text().indexOf("media = smp:device://photo/") >= 0);
		// once the canvas takes keys again, "Again" loads the form into the page that was under the
		// camera, and it is painted without another key
		Phone.waitFor("the canvas takes keys again", new Phone.Until() {
			public boolean ok() throws Exception {
				return !paused.getBoolean(MainCanvas.instance);
			}
		});
		focusText("Again");
		Phone.key(-5);
		Phone.waitFor("the Upload form is painted", new Phone.Until() {
			public boolean ok() {
				return Phone.find(MediaPicker.class) != null && Phone.shows(Phone.find(MediaPicker.class));
			}
		});
	}

	@Test
	public void u21_textIsSavedAsParagraphMarkup() throws Exception {
		pick("Text/HTML");
		waitScreen(TextBoxField.class);
		((TextBoxField) Phone.screen()).setText("one\n\ntwo\nthree");
		options(0); // OK
		File f = uploaded("text");
		failed("text", "text");
		// A blank line starts a new paragraph; a single newline becomes <br/>.
		assertEquals("<p>one</p><p>two<br/>three</p>", new String(read(f), "UTF-8"));
	}

	@Test
	public void u22_drawingIsSavedAsSizedPixels() throws Exception {
		pick("Drawing");
		Phone.waitFor("the drawing canvas takes focus", new Phone.Until() {
			public boolean ok() {
				return Phone.screen() instanceof Form2 && Phone.focused() instanceof PenTool;
			}
		});
		final DrawingSurface d = (DrawingSurface) SocioCell.get().viewManager.currentScreen;
		assertNotNull("the canvas image is made", d.drawing);
		// The stroke and tap positions below are pixels of this image.
		int w = d.drawing.getWidth(), h = d.drawing.getHeight();
		// tap the colour list open, then tap red, which lies over the pen list below
		final org.microemu.DisplayAccess da = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		final ChoiceGroup colours = (ChoiceGroup) Phone.find(ChoiceGroup.class);
		// The first tap opens the list with focus on its selected row; the second tap picks a row.
		tap(da, colours);
		Phone.waitFor("the colour list opens on its selected row", new Phone.Until() {
			public boolean ok() {
				return Phone.focused() == colours.getChild(0);
			}
		});
		tap(da, colours.getChild(1));
		Phone.waitFor("red is the pen colour", new Phone.Until() {
			public boolean ok() {
				return d.graphics.getColor() == 0xff0000;
			}
		});
		// tap the pen list open, then tap 5 px, which lies over the canvas: the list takes the tap
		final ChoiceGroup sizes = (ChoiceGroup) ((ItemList) colours.getParent()).getChild(1);
		tap(da, sizes);
		Phone.waitFor("the pen list opens on its selected row", new Phone.Until() {
			public boolean ok() {
				return Phone.focused() == sizes.getChild(0);
			}
		});
		Widget pen = Phone.find(PenTool.class);
		// Where the 5 px row lies relative to the canvas. The tap goes to the open list, so this
		// pixel must stay white.
		int tapX = sizes.getChild(3).getAbsoluteX() + sizes.getChild(3).width / 2 - pen.getAbsoluteX();
		int tapY = sizes.getChild(3).getAbsoluteY() + sizes.getChild(3).height / 2 - pen.getAbsoluteY();
		tap(da, sizes.getChild(3));
		Phone.waitFor("the pen is 5 px", new Phone.Until() {
			public boolean ok() {
				return d.penSize == 5 && Phone.focused() instanceof PenTool;
			}
		});
		// a stroke from (35,60) to (115,60) on the canvas
		int x = pen.getAbsoluteX(), y = pen.getAbsoluteY();
		// From canvas (35,60) to (115,60). The checks below rest on the drawing's pixel (x,y)
		// being at the pen widget's corner plus (x,y).
		da.pointerPressed(x + 35, y + 60);
		da.pointerDragged(x + 115, y + 60);
		da.pointerReleased(x + 115, y + 60);
		Phone.key(-6); // OK
		byte[] b = read(uploaded("drawing"));
		failed("drawing", "drawing");
		// 8 bytes of width and height, then 4 bytes per pixel: w 100 and h 50 give 8 + 20000
		// bytes.
		assertEquals(8 + 4 * w * h, b.length);
		assertEquals(w, le(b, 0));
		assertEquals(h, le(b, 4));
		// Pixel (75,60), halfway along the stroke, is at 8 + 4 * (60w + 75). The bytes B,G,R,A =
		// 00 00 ff ff read little-endian as 0xffff0000.
		assertEquals("red at the stroke's middle (B,G,R,A)", 0xffff0000, le(b, 8 + 4 * (60 * w + 75)));
		assertEquals("white off the stroke", 0xffffffff, le(b, 8 + 4 * (10 * w + 150)));
		assertEquals("no dot where 5 px was tapped", 0xffffffff, le(b, 8 + 4 * (tapY * w + tapX)));
		int wide = 0;
		for (int j = 0; j < h; j++) {
			// The red pixels down column 75 give the stroke's width.
			wide += le(b, 8 + 4 * (j * w + 75)) == 0xffff0000 ? 1 : 0;
		}
		assertEquals("the stroke is 5 px wide", 5, wide);
	}

	static void tap(org.microemu.DisplayAccess da, Widget w) throws Exception {
		int x = w.getAbsoluteX() + w.width / 2, y = w.getAbsoluteY() + w.height / 2;
		da.pointerPressed(x, y);
		da.pointerReleased(x, y);
		// Gives the view thread time to handle the tap.
		Thread.sleep(200);
	}

	/** Little-endian int at i. */
	static int le(byte[] b, int i) {
		// Each byte is masked to 0..255 so a negative byte does not fill the high bits: ff 00 00
		// 00 reads as 255, not -1.
		return (b[i] & 255) | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | (b[i + 3] & 255) << 24;
	}

	/**
	 * Style name and shown text, then each child's text, trimmed, after a space.
	 */
	static String textOf(Widget w) {
		String s = (w.styleName == null ? "" : w.styleName)
				+ (w instanceof TextItem && ((TextItem) w).getShownText() != null ? ((TextItem) w).getShownText() : "");
		for (int i = 0; w instanceof ItemList && i < ((ItemList) w).getChildCount(); i++) {
			s += " " + textOf(((ItemList) w).getChild(i)).trim();
		}
		return s;
	}

	/**
	 * Focuses the list row showing row and fires it until the screen shows next (a fire that
	 * comes while the list still scrolls to the row is not taken as a select).
	 */
	static void choose(String row, final String next) throws Exception {
		focusText(row);
		Phone.waitFor("\"" + next + "\" shows", new Phone.Until() {
			public boolean ok() throws Exception {
				Phone.key(-5);
				// Up to 1 s for the screen to change after each fire, before firing again.
				for (int i = 0; i < 10 && Phone.text().indexOf(next) < 0; i++) {
					Thread.sleep(100);
				}
				return Phone.text().indexOf(next) >= 0;
			}
		});
	}

	/** Moves focus down to the link or button showing text. */
	static void focusText(final String text) throws Exception {
		Phone.focus("\"" + text + "\"", new Phone.Wanted() {
			public boolean is(Widget f) {
				return !(f instanceof ChoiceGroup) && textOf(f).trim().equals(text);
			}
		});
	}

	@Test
	public void u23_audioIsRecordedThenPostedOrDeleted() throws Exception {
		pick("Audio");
		// delete discards the recording and offers a new one
		focusText("start recording");
		Phone.key(-5);
		// The recording controls replace the record link once the link is fired.
		focusText("delete");
		Phone.key(-5);
		Phone.waitFor("the record link is back in place of the recording controls", new Phone.Until() {
			public boolean ok() {
				return Phone.text().indexOf("start recording") >= 0 && Phone.text().indexOf("delete") < 0;
			}
		});
		focusText("start recording");
		Phone.key(-5);
		focusText("stop and post");
		Phone.key(-5);
		byte[] b = read(uploaded("audio"));
		// The RIFF size at 4 is the file length less 8. The data size at 40 is the length less 44,
		// so the samples follow a 44-byte header.
		assertEquals("RIFF", new String(b, 0, 4, "ISO-8859-1"));
		assertEquals("WAVE", new String(b, 8, 4, "ISO-8859-1"));
		assertEquals(b.length - 8, le(b, 4));
		assertEquals(b.length - 44, le(b, 40));
		// The folder is per port and cleared at start, so only this run's uploads are counted.
		assertEquals("one upload: the deleted recording was never posted", 1, count("audio_"));
	}

	@Test
	public void u23b_audioStartsAgainAfterAFailedStart() throws Exception {
		pick("Audio");
		FileStorage storage = SocioCell.get().mediaManager;
		// the recording's file can't be made (its folder is missing), so the start fails
		SocioCell.get().optionsManager.setOption("db:home.dir", "file:///c/no-such-folder");
		// The option and the store's root both point at the missing folder; the finally sets both
		// back to null.
		storage.storageRoot = "file:///c/no-such-folder";
		try {
			focusText("start recording");
			Phone.key(-5);
			// After the failed start the page offers to record again.
			Phone.waitText("record audio");
		} finally {
			storage.storageRoot = null;
			SocioCell.get().optionsManager.setOption("db:home.dir", null);
		}
		Phone.command("Back");
		Phone.waitText("start recording");
		focusText("start recording");
		Phone.key(-5);
		Phone.waitText("stop and post");
		focusText("delete");
		Phone.key(-5);
		Phone.waitFor("the record link is back", new Phone.Until() {
			public boolean ok() {
				return Phone.text().indexOf("start recording") >= 0 && Phone.text().indexOf("delete") < 0;
			}
		});
		Phone.command("Back");
		waitScreen(Form2.class);
		Phone.waitFor("the upload page is back", new Phone.Until() {
			public boolean ok() {
				return Phone.find(MediaPicker.class) != null;
			}
		});
	}

	static int count(String prefix) {
		int n = 0;
		String[] names = Phone.uploads.list();
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void u24_fileIsBrowsedAndCopied() throws Exception {
		// The folder the file browser lists as c/uploads-test/.
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/uploads-test");
		dir.mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "note.txt"));
		out.write("file upload bytes".getBytes("UTF-8"));
		out.close();
		pick("File");
		// Each choose() fires a row until the next level's entries show; the note's row posts the
		// file.
		choose("c/", "uploads-test/");
		choose("uploads-test/", "note.txt");
		choose("note.txt", "Pulling");
		// The id type is file- followed by the file's name.
		File f = uploaded("file-note.txt");
		failed("file", "file-note.txt");
		assertEquals("file upload bytes", new String(read(f), "UTF-8"));
	}

	@Test
	public void u25_cancelReturnsToThePageAndReoffersTheLastUpload() throws Exception {
		pick("Text/HTML");
		waitScreen(TextBoxField.class);
		((TextBoxField) Phone.screen()).setText("kept");
		options(0); // OK
		File first = uploaded("text");
		String last = SocioCell.get().optionsManager.getOption("failedPost");
		int texts = count("text_");
		pick("Text/HTML");
		waitScreen(TextBoxField.class);
		// -7 is the right soft key.
		Phone.key(-7); // Cancel: back to the page, nothing posted
		Phone.waitFor("the upload page is back", new Phone.Until() {
			public boolean ok() {
				return Phone.find(MediaPicker.class) != null;
			}
		});
		assertEquals(last, SocioCell.get().optionsManager.getOption("failedPost"));
		// the picker's cancel (no button) posts the last upload again
		((MediaPicker) Phone.find(MediaPicker.class)).onCommand(null, null);
		// Same file and same count: the re-offered upload is not uploaded again.
		assertEquals(first, uploaded("text"));
		assertEquals(texts, count("text_"));
		assertTrue(Phone.text().indexOf("media = " + last) >= 0);
	}

	@Test
	public void w2_pageCommandWrites514ThenAttributesThenValuesThenTheRequest() throws Exception {
		Phone.registered();
		// A page with nothing to build, used only for its state, location and label.
		BaseScreen page = new BaseScreen() {
			public ContainerScreen createModel() {
				return null;
			}

			public void build() {
			}
		};
		// State, location and label are sent as pageUri, pageSession and pageCache.
		page.setState("uri");
		page.setLocation("session");
		page.setLabel("cache");
		Widget form = new ItemList(false);
		form.setProperty("component", "form-c");
		form.setProperty("behavior", "b");
		Widget field = new TextItem(null, "x", AppContext.textStyle);
		field.setProperty("name", "q");
		field.setProperty("value", "from field");
		field.setProperty("component", "field-c");
		Widget other = new TextItem(null, "y", AppContext.textStyle);
		other.setProperty("name", "q");
		other.setProperty("value", "from form");
		((ItemList) form).addChild(other);
		// owner form, target field: the target's attributes win; its values are kept over the owner's
		PageCommand post = new PageCommand(page, form, field);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		post.writeTo(new java.io.DataOutputStream(b));
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray()));
		// The frame opens with 514, then the attributes, the values and the request.
		assertEquals(514, in.readInt());
		java.util.Map attrs = pairs(in);
		assertEquals("field-c", attrs.get("component"));
		assertNull("the owner's attributes only when the target has no component", attrs.get("behavior"));
		assertEquals("uri", attrs.get("pageUri"));
		assertEquals("session", attrs.get("pageSession"));
		assertEquals("cache", attrs.get("pageCache"));
		java.util.Map values = pairs(in);
		// Both widgets name q; only the field's value is sent.
		assertEquals(1, values.size());
		assertEquals("from field", values.get("q"));
		// After the values come 2, a non-empty id, true and an int whose value is not checked,
		// then nothing more.
		assertEquals(2, in.readInt());
		String id = in.readUTF();
		assertTrue(id, id.length() > 0);
		assertTrue(in.readBoolean());
		in.readInt();
		assertEquals(0, in.available());
	}

	static java.util.Map pairs(java.io.DataInputStream in) throws Exception {
		java.util.Map m = new java.util.HashMap();
		// A count, then that many name and value strings; a count of 0 or less gives an empty map.
		for (int n = in.readInt(); n > 0; n--) {
			m.put(in.readUTF(), in.readUTF());
		}
		return m;
	}
}
