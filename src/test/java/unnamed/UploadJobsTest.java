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

	private static int copy;

	/**
	 * Opens a fresh copy of the upload page (a page opened under its own name would share the
	 * cached file that leaving the old one deletes) and presses the picker's button.
	 */
	static void pick(final String button) throws Exception {
		Phone.registered();
		Phone.script("smp.openScml('upload?u" + (++copy) + "')");
		Phone.waitFor("the upload page", new Phone.Until() {
			public boolean ok() {
				return Phone.find(MediaPicker.class) != null;
			}
		});
		Phone.waitFor("the " + button + " button takes focus", new Phone.Until() {
			public boolean ok() throws Exception {
				Widget f = Phone.focused();
				if (f instanceof TextItem && button.equals(((TextItem) f).getText2())) {
					return true;
				}
				// past the button (on a later one or on Post) goes up, before it goes down
				MediaPicker picker = (MediaPicker) Phone.find(MediaPicker.class);
				boolean past = f instanceof TextItem && (((TextItem) f).getText2() == null
						? f.labelText != null : f.getParent() == picker);
				for (int i = 0; past && i < picker.getChildCount(); i++) {
					if (picker.getChild(i) == f) {
						break;
					}
					past = !button.equals(((TextItem) picker.getChild(i)).getText2());
				}
				Phone.key(past ? -1 : -2);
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
				return bar.handlingCommand;
			}
		});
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

	/** Waits for the post's reply page and returns the file the server pulled for the push id. */
	static File uploaded(final String type) throws Exception {
		Phone.waitText("Pulling smp:device://" + type + "/");
		String id = SocioCell.get().optionsManager.getOption("failedPost");
		assertTrue(id, id.startsWith("smp:device://" + type + "/"));
		final File f = new File(Phone.uploads, type + "_" + id.substring(id.lastIndexOf('/') + 1));
		Phone.waitFor(f + " arrives", new Phone.Until() {
			public boolean ok() {
				return f.isFile();
			}
		});
		assertEquals(type, SocioCell.get().optionsManager.getOption("failedType"));
		return f;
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
		final java.lang.reflect.Field paused = MainCanvas.class.getDeclaredField("paused");
		paused.setAccessible(true);
		Phone.waitFor("the camera runs and the canvas takes keys again", new Phone.Until() {
			public boolean ok() throws Exception {
				javax.microedition.media.Player p = ((CameraScreen) Phone.screen()).player;
				return p != null && p.getState() == javax.microedition.media.Player.STARTED
						&& !paused.getBoolean(MainCanvas.instance);
			}
		});
		Phone.key(-6); // Take Photo
		File f = uploaded("photo");
		assertEquals(320, ImageIO.read(f).getWidth());
		assertTrue(Phone.text().indexOf("media = smp:device://photo/") >= 0);
	}

	@Test
	public void u21_textIsSavedAsParagraphMarkup() throws Exception {
		pick("Text/HTML");
		waitScreen(TextBoxField.class);
		((TextBoxField) Phone.screen()).setText("one\n\ntwo\nthree");
		options(0); // OK
		File f = uploaded("text");
		assertEquals("<p>one</p><p>two<br/>three</p>", new String(read(f), "UTF-8"));
	}
}
