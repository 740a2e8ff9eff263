package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import bluetooth.ObexReceiver;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import com.sc.mobile.app.SocioCell;

/**
 * Device jobs: start and pause/resume (1), media play/stop (26), Bluetooth send (28), and the
 * sync client's framing they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {

	@Test
	public void a01_startCreatesManagersAndSync() throws Exception {
		Phone.registered();
		SocioCell app = SocioCell.get();
		assertNotNull(app.timer);
		assertNotNull(app.mediaManager);
		assertNotNull(app.bluetoothManager);
		assertNotNull(app.responseInformer);
		assertTrue(app.optionsManager.isAutoUpload());
		assertNotNull(app.serverConnection.worker);
		assertTrue(app.serverConnection.mode.length() > 0);
	}

	@Test
	public void a02_pauseResumeKeepsScreen() throws Exception {
		Phone.registered();
		openPlayback();
		BaseScreen shown = SocioCell.get().viewManager.currentScreen;
		final Displayable2 model = Phone.screen();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(model, Phone.screen());
		assertSame(shown, SocioCell.get().viewManager.currentScreen);
		assertSame(MainCanvas.instance, Phone.native_());
	}

	@Test
	public void b01_mediaPlayFetchesClipAndStop() throws Exception {
		Phone.registered();
		openPlayback();
		focusText("play");
		Phone.key(-5);
		// No sound line here: the emulator's player refuses the clip after reading it as a WAV.
		Phone.waitText("No line matching interface Clip supporting format PCM_SIGNED 8000.0 Hz");
		Result clip = SocioCell.get().mediaManager.openFile("beep.wav");
		assertTrue(clip.isReady());
		byte[] head = new byte[4];
		new java.io.DataInputStream(clip.openInputStream()).readFully(head);
		assertEquals("RIFF", new String(head));
		Phone.command("Back");
		focusText("stop");
		Phone.key(-5);
		focusText("play");
	}

	@Test
	public void c01_bluetoothSendPushesStoredFile() throws Exception {
		Phone.registered();
		final ObexReceiver phone2 = receiver();
		// what the link on the bluetooth page's reply runs
		Phone.script("smp.bluetooth().send('" + phone2.address + "','logo.png','image/png')");
		Phone.waitFor("the receiver holds logo.png", new Phone.Until() {
			public boolean ok() {
				System.out.println("DBG " + Phone.text());
				synchronized (phone2.received) {
					return phone2.received.containsKey("logo.png");
				}
			}
		});
		Result stored = SocioCell.get().mediaManager.openFile("logo.png");
		assertArrayEquals(read(stored), (byte[]) phone2.received.get("logo.png"));
	}

	private static ObexReceiver receiver;

	/**
	 * Starts BlueCove's emulated air with this phone's stack as the default for the MIDlet's
	 * threads, and a second device that receives OBEX pushes; once per JVM.
	 */
	private static synchronized ObexReceiver receiver() throws Exception {
		if (receiver == null) {
			EmulatorTestsHelper.startInProcessServer();
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
			receiver = new ObexReceiver();
			EmulatorTestsHelper.runNewEmulatorStack(receiver);
			Phone.waitFor("the receiver listens", new Phone.Until() {
				public boolean ok() {
					return receiver.address != null;
				}
			});
		}
		return receiver;
	}

	private static byte[] read(Result file) throws Exception {
		java.io.InputStream in = file.openInputStream();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	private static int opened;

	/** Opens the playback page and waits for its media widget. */
	private static void openPlayback() throws Exception {
		final Displayable2 before = Phone.screen();
		Phone.script("smp.openScml('playback?" + (++opened) + "')");
		Phone.waitFor("the playback page shows", new Phone.Until() {
			public boolean ok() {
				return Phone.screen() != before && Phone.find(PlaybackController.class) != null;
			}
		});
	}

	/** Moves focus down until the focused widget's text is s. */
	private static void focusText(final String s) throws Exception {
		Phone.waitFor("\"" + s + "\" takes focus", new Phone.Until() {
			public boolean ok() throws Exception {
				Widget f = Phone.focused();
				if (f instanceof TextItem && s.equals(((TextItem) f).getText2())) {
					return true;
				}
				Phone.key(-2);
				Thread.sleep(100);
				return false;
			}
		});
	}
}
