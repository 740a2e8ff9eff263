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

	/** Opens the upload page and presses the picker's button with the given text. */
	static void pick(final String button) throws Exception {
		Phone.registered();
		Phone.script("smp.openScml('upload')");
		Phone.waitFor("the upload page", new Phone.Until() {
			public boolean ok() {
				System.out.println("PAGE " + Phone.screen() + " " + SocioCell.get().viewManager.currentScreen + " q=" + SocioCell.get().viewManager.eventQueue + " cur=" + SocioCell.get().viewManager.currentEvent + " " + Phone.text().replace('\n', ' '));
				return Phone.find(MediaPicker.class) != null;
			}
		});
		Phone.waitFor("the " + button + " button takes focus", new Phone.Until() {
			public boolean ok() throws Exception {
				Widget f = Phone.focused(); System.out.println("FOC " + f + " " + (f instanceof TextItem ? ((TextItem) f).getText2() : ""));
				if (f instanceof TextItem && button.equals(((TextItem) f).getText2())) {
					return true;
				}
				Phone.key(-2);
				Thread.sleep(100);
				return false;
			}
		});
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
		Phone.key(-6); // OK
		File f = uploaded("text");
		assertEquals("<p>one</p><p>two<br/>three</p>", new String(read(f), "UTF-8"));
	}
}
