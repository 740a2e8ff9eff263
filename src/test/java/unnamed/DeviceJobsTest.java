package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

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
	public void a02_pauseResumeKeepsScreen() throws Exception {
		Phone.registered();
		openPlayback();
		SocioCell app = SocioCell.get();
		BaseScreen shown = app.viewManager.currentScreen;
		Displayable2 model = Phone.screen();
		ServerMessageHandler connection = app.serverConnection;
		// Pausing then starting through the MIDlet access is what a resume looks like to the app.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// a resume re-shows the built page: no new start, no new session
		assertSame(connection, app.serverConnection);
		assertSame(model, Phone.screen());
		assertSame(shown, app.viewManager.currentScreen);
		assertSame(MainCanvas.instance, Phone.native_());
	}

	@Test
	public void a03_syncRunsOnlyWithAutoUpload() throws Exception {
		Phone.registered();
		SocioCell app = SocioCell.get();
		// a request still answering when the session closes would find no session
		waitIdle(null);
		ServerMessageHandler before = app.serverConnection;
		// With auto-upload off, start cancels the session and leaves none. The finally turns it
		// back on so later tests get a session.
		app.optionsManager.setOption("auto-upload", "false");
		try {
			app.start();
			assertTrue(before.cancelled);
			assertNull(app.serverConnection);
			waitIdle(null);
		} finally {
			app.optionsManager.setOption("auto-upload", "true");
			app.start();
		}
		// Restarting makes a new session rather than reusing the cancelled one.
		assertNotSame(before, app.serverConnection);
		// home comes through the new session
		waitIdle("Form fields");
	}

	@Test
	public void b01_mediaPlaysClipUntilItsEndOrStop() throws Exception {
		Phone.registered();
		openPlayback();
		focusText("play");
		Phone.key(-5);
		focusText("stop");
		// stop while the clip plays ends it at once
		Player clip = playing();
		Phone.key(-5);
		// Stop closes the player instead of pausing it.
		assertEquals(Player.CLOSED, clip.getState());
		// The stored clip must still begin with the WAV "RIFF" tag after its player closed.
		assertEquals("RIFF", new String(read(SocioCell.get().mediaManager.openFile("beep.wav")), 0, 4));
		// played to its end (half a second), stop shows while it plays and play once it has ended
		focusText("play");
		Phone.key(-5);
		playing();
		assertTrue(Phone.text().indexOf("stop") >= 0);
		focusText("play");
	}

	/** Waits until the playback page's clip plays and returns its player. */
	private static Player playing() throws Exception {
		final Player[] clip = new Player[1];
		Phone.waitFor("the clip plays", new Phone.Until() {
			public boolean ok() throws Exception {
				Field f = PlaybackController.class.getDeclaredField("player");
				f.setAccessible(true);
				Object player2 = f.get(Phone.find(PlaybackController.class));
				f = Player2.class.getDeclaredField("player");
				f.setAccessible(true);
				clip[0] = (Player) f.get(player2);
				// Checking STARTED skips a player that exists but has not begun.
				return clip[0] != null && clip[0].getState() == Player.STARTED;
			}
		});
		return clip[0];
	}

	@Test
	public void c01_bluetoothSendPushesStoredFile() throws Exception {
		Phone.registered();
		final ObexReceiver phone2 = receiver();
		// what the link on the bluetooth page's reply runs
		Phone.script("smp.bluetooth().send('" + phone2.address + "','logo.png','image/png')");
		Phone.waitFor("the receiver holds logo.png", new Phone.Until() {
			public boolean ok() {
				synchronized (phone2.received) {
					return phone2.received.containsKey("logo.png");
				}
			}
		});
		Result stored = SocioCell.get().mediaManager.openFile("logo.png");
		assertArrayEquals(read(stored), (byte[]) phone2.received.get("logo.png"));
	}

	@Test
	public void c02_bluetoothUnknownDeviceFailsAfterInquiry() throws Exception {
		Phone.registered();
		receiver();
		// The emulated air has no device at this address, so the send fails once the inquiry ends.
		Phone.script("smp.bluetooth().send('0B10000000FF','logo.png')");
		Phone.waitText("bluetooth device '0B10000000FF' not found.");
		Phone.command("Back");
	}

	@Test
	public void s01_requestCarriesSizeCheckModeAndPayload() throws Exception {
		Phone.registered();
		ServerMessageHandler session = new ServerMessageHandler();
		SyncClient client = new SyncClient(session);
		// Expected body: int length (8), UTF of the encoded payload, UTF session token, the raw
		// payload, then nothing more.
		byte[] payload = { 0, 0, 0, 4, 0, 0, 0, 0 };
		field("payload").set(client, payload);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(requestBody(client)));
		assertEquals(8, in.readInt());
		assertEquals(Codec.encode(payload), in.readUTF());
		assertEquals("", in.readUTF()); // a new session has no token yet
		byte[] rest = new byte[8];
		in.readFully(rest);
		assertArrayEquals(payload, rest);
		assertEquals(0, in.available());
		// The token is read when the body is built, so setting it shows in the next body.
		session.sessionToken = "s9";
		in = new DataInputStream(new ByteArrayInputStream(requestBody(client)));
		in.readInt();
		in.readUTF();
		assertEquals("s9", in.readUTF());
	}

	@Test
	public void s02_responseBatchesAreDispatchedByType() throws Exception {
		Phone.registered();
		ServerMessageHandler session = new ServerMessageHandler();
		SyncClient client = new SyncClient(session);
		final Result[] answered = new Result[1];
		ResourceDownload request = new ResourceDownload(SocioCell.get().mediaManager.openFile("devjobs-asked"),
				new ResourceListener() {
					public void onResult(Result r) {
						answered[0] = r;
					}
				});
		// Registering by requestId routes the answer for "devjobs-asked" to this request. The
		// "devjobs-unasked" file has no request and is only stored.
		session.requests.put(request.requestId, request);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		batch(d, new Object[] { new Integer(0) });
		batch(d, new Object[] { new Integer(2), "devjobs-asked", new byte[] { 1, 2, 3 }, Boolean.FALSE });
		batch(d, new Object[] { new Integer(2), "devjobs-unasked", new byte[] { 4, 5 }, Boolean.FALSE });
		batch(d, new Object[] { new Integer(3), "smp:device://devjobs-file", new Integer(7) });
		batch(d, new Object[] { new Integer(13), new Integer(1), "devjobs-option", "on" });
		batch(d, new Object[] { new Integer(33), "Hello from the server" });
		// closed starts true so the assertion below can see the read clear it.
		session.closed = true;
		readBatches(client, body.toByteArray());

		assertFalse(session.closed);
		assertSame(request.resource, answered[0]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(answered[0]));
		assertArrayEquals(new byte[] { 4, 5 }, read(SocioCell.get().mediaManager.openFile("devjobs-unasked")));
		Message pull = session.next();
		assertTrue(pull instanceof MediaWriter);
		assertEquals("on", SocioCell.get().optionsManager.getOption("devjobs-option"));
		Phone.waitText("Hello from the server");
		Phone.command("Back");
	}

	@Test
	public void s03_responseWithBadBatchLengthFails() throws Exception {
		Phone.registered();
		SyncClient client = new SyncClient(new ServerMessageHandler());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		// The batch claims 9 bytes but only 4 follow in an 8-byte body; the reader must throw
		// rather than read past the response.
		d.writeInt(9);
		d.writeInt(0);
		try {
			readBatches(client, body.toByteArray());
			fail("a batch longer than the response was read");
		} catch (InvocationTargetException e) {
			// Reflection wraps the reader's exception.
			assertTrue(e.getTargetException() instanceof IOException);
		}
	}

	/** Writes one batch: int len, then the values as int, UTF, (int n, n bytes) or boolean. */
	private static void batch(DataOutputStream out, Object[] values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Integer) {
				d.writeInt(((Integer) values[i]).intValue());
			} else if (values[i] instanceof String) {
				d.writeUTF((String) values[i]);
			} else if (values[i] instanceof byte[]) {
				d.writeInt(((byte[]) values[i]).length);
				d.write((byte[]) values[i]);
			} else {
				d.writeBoolean(((Boolean) values[i]).booleanValue());
			}
		}
		// The prefix counts the value bytes. {0} gives 4; {2, "devjobs-asked", {1,2,3}, false}
		// gives 4 + (2+13) + (4+3) + 1 = 27.
		out.writeInt(b.size());
		b.writeTo(out);
	}

	/** SyncClient's own request body for its current payload and session. */
	private static byte[] requestBody(SyncClient client) throws Exception {
		Method m = SyncClient.class.getDeclaredMethod("buildRequestBody", new Class[0]);
		m.setAccessible(true);
		return (byte[]) m.invoke(client, new Object[0]);
	}

	/** Feeds a response body (after its header) to SyncClient's own reader. */
	private static void readBatches(SyncClient client, byte[] body) throws Exception {
		// The reader checks batch lengths against responseLength, so it must equal the body size.
		field("responseLength").setInt(client, body.length);
		Method m = SyncClient.class.getDeclaredMethod("readBatches", new Class[] { DataInputStream.class });
		m.setAccessible(true);
		m.invoke(client, new Object[] { new DataInputStream(new ByteArrayInputStream(body)) });
	}

	private static Field field(String name) throws Exception {
		Field f = SyncClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static ObexReceiver receiver;

	/**
	 * Starts BlueCove's emulated air with this phone's stack as the default for the MIDlet's
	 * threads, and a second device that receives OBEX pushes; once per JVM.
	 */
	private static synchronized ObexReceiver receiver() throws Exception {
		if (receiver == null) {
			// Order matters: the server starts first, then this thread's stack becomes the default
			// for threads the MIDlet starts later, then the receiver gets a stack of its own.
			EmulatorTestsHelper.startInProcessServer();
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
			receiver = new ObexReceiver();
			EmulatorTestsHelper.runNewEmulatorStack(receiver);
			// The tests address the receiver by this address, so it has to be known first.
			Phone.waitFor("the receiver listens", new Phone.Until() {
				public boolean ok() {
					return receiver.address != null;
				}
			});
		}
		return receiver;
	}

	private static byte[] read(Result file) throws Exception {
		InputStream in = file.openInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/** Waits until the view queue and the server session have nothing in flight (and text shows). */
	private static void waitIdle(final String text) throws Exception {
		Phone.waitFor("the app is idle", new Phone.Until() {
			public boolean ok() {
				ViewManager vm = SocioCell.get().viewManager;
				ServerMessageHandler session = SocioCell.get().serverConnection;
				// Idle means nothing queued or running in the view, and no server request waiting
				// to be sent or answered.
				return vm.eventQueue.isEmpty() && vm.currentEvent == null
						&& (session == null || session.pending.isEmpty() && session.requests.isEmpty())
						&& (text == null || Phone.text().indexOf(text) >= 0);
			}
		});
	}

	private static int opened;

	/** Opens the playback page and waits for its media widget. */
	private static void openPlayback() throws Exception {
		final Displayable2 before = Phone.screen();
		// The counter makes every URL new, and the wait needs a screen other than the one shown
		// before.
		Phone.script("smp.openScml('playback?" + (++opened) + "')");
		Phone.waitFor("the playback page shows", new Phone.Until() {
			public boolean ok() {
				return Phone.screen() != before && Phone.find(PlaybackController.class) != null;
			}
		});
	}

	/** Moves focus to the widget whose text is s. */
	private static void focusText(final String s) throws Exception {
		Phone.focus("\"" + s + "\"", new Phone.Wanted() {
			public boolean is(Widget f) {
				// Only an exact match of the shown text counts.
				return f instanceof TextItem && s.equals(((TextItem) f).getShownText());
			}
		});
	}
}
