package unnamed;

import javax.bluetooth.RemoteDevice;

/**
 * A device found by a Bluetooth inquiry, known by its address (12 hex digits).
 */
public final class BluetoothPeer {

    public String address;
    public RemoteDevice device;

    public BluetoothPeer(RemoteDevice device) {
        this.device = device;
        // BluetoothManager compares this address with the one asked for, ignoring case.
        this.address = device.getBluetoothAddress();
    }
}
