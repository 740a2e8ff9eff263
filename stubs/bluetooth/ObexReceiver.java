/*
 * Stand-in for the receiving phone of a Bluetooth send: a second device can't be had here, so this
 * is an OBEX Object Push server on BlueCove's emulated stack (bluecove-emu) that keeps the files
 * pushed to it. It is not part of the app.
 */
package bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * OBEX Object Push (UUID 0x1105) server; run() makes the thread's local device discoverable and
 * serves until the JVM ends. Each PUT is kept in {@link #received} by its NAME header. In a test,
 * run it with EmulatorTestsHelper.runNewEmulatorStack; on its own (main), start it in a JVM with
 * -Dbluecove.stack=emulator next to a running com.intel.bluetooth.emu.EmuServer: it prints its
 * address and each file it receives.
 */
public class ObexReceiver extends ServerRequestHandler implements Runnable {

    /** Bytes received, by file name. */
    public final Hashtable received = new Hashtable();
    /** This device's address, set once the server listens. */
    public volatile String address;

    public static void main(String[] args) {
        new ObexReceiver().run();
    }

    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            SessionNotifier notifier = (SessionNotifier) MicroeditionConnector.open("btgoep://localhost:"
                    + new UUID(0x1105) + ";name=ObjectPush");
            address = local.getBluetoothAddress();
            System.out.println("[receiver] OBEX push server on " + address);
            while (true) {
                notifier.acceptAndOpen(this);
            }
        } catch (IOException e) {
            System.out.println("[receiver] stopped: " + e);
        }
    }

    public int onPut(Operation op) {
        try {
            String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
            InputStream in = op.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            in.close();
            op.close();
            synchronized (received) {
                received.put(name, data.toByteArray());
            }
            System.out.println("[receiver] got " + name + " (" + data.size() + " bytes)");
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
