package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Script object behind smp.bluetooth(): send(address, uri[, mime]) pushes a stored file to a
 * nearby device over OBEX. Sends wait in an outbox; poll(), run by a BluetoothTask on the app
 * timer, hands each one whose device is known to a BluetoothSender (through a ResourceDownload,
 * which fetches the file first if it is not stored yet) and otherwise runs an inquiry with the
 * DiscoveryAgent to find the devices around. A device still not found after an inquiry is
 * reported as an error.
 */
public final class BluetoothManager implements ScriptObject, DiscoveryListener {

    public DiscoveryAgent discoveryAgent;
    /** BluetoothPeer per device found. */
    private Vector peers = new Vector();
    /** String[] {address, uri, mime} per file still to send. */
    private Vector outbox = new Vector();
    private boolean searching;

    public ScriptObject call(String name, ScriptObject arg) {
        if ("send".equals(name)) {
            ArgsCall args = (ArgsCall) arg;
            String mime = args.getValue(2).text;
            // A third argument given as "void" falls back to the generic binary type.
            if ("void".equals(mime)) {
                mime = "application/octet-stream";
            }
            outbox.addElement(new String[] {args.getValue(0).text, args.getValue(1).text, mime});
            // Every send schedules a poll at once, with no delay.
            SocioCell.get().timer.schedule(new BluetoothTask(this), 0);
        }
        return null;
    }

    public ExprValue value() {
        return new ExprValue("bluetooth");
    }

    /**
     * Sends what can be sent, then searches for the devices the others wait for.
     */
    public synchronized void poll() {
        // While an inquiry runs, polls do nothing; inquiryCompleted then sends what was found and
        // fails the rest.
        if (searching) {
            return;
        }
        try {
            if (discoveryAgent == null) {
                discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            }
            sendReady(false);
            if (!outbox.isEmpty()) {
                // startInquiry returns false when no inquiry was started. searching then stays
                // false, and the next poll tries again.
                searching = discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            }
        } catch (Exception e) {
            // no Bluetooth here (BluetoothStateException or the stack's own errors)
            outbox.removeAllElements();
            SocioCell.get().error("bluetooth", e);
        }
    }

    /**
     * Starts each send whose device is known; after an inquiry the others fail.
     */
    private void sendReady(boolean searched) {
        // i advances only when the entry stays, because removing an entry shifts the rest down.
        for (int i = 0; i < outbox.size();) {
            String[] send = (String[]) outbox.elementAt(i);
            BluetoothPeer peer = null;
            // peers is never cleared, so a device found by several inquiries is listed more than
            // once. The last match is used.
            for (int j = 0; j < peers.size(); j++) {
                if (((BluetoothPeer) peers.elementAt(j)).address.equalsIgnoreCase(send[0])) {
                    peer = (BluetoothPeer) peers.elementAt(j);
                }
            }
            if (peer != null) {
                outbox.removeElementAt(i);
                // The name after the last '/', so "media/pic.jpg" gives "pic.jpg"; a uri with no
                // slash is kept whole.
                String file = send[1].substring(send[1].lastIndexOf('/') + 1);
                new ResourceDownload(SocioCell.get().mediaManager.openFile(send[1]),
                        new BluetoothSender(peer, file, send[2])).send();
            } else if (searched) {
                outbox.removeElementAt(i);
                SocioCell.get().error("bluetooth device '" + send[0] + "' not found.", new Exception());
            } else {
                i++;
            }
        }
    }

    // DiscoveryListener
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // Every report is added, including devices already listed.
        peers.addElement(new BluetoothPeer(device));
    }

    public synchronized void inquiryCompleted(int discType) {
        searching = false;
        sendReady(true);
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
    }

    public void serviceSearchCompleted(int transID, int respCode) {
    }
}
