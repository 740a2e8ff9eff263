/*
 * Sends one payload to a Bluetooth peer as an OBEX put, on its own thread. Calls must come in this
 * order: onResult stores the payload and starts a service search for obexPushUuid on the peer's
 * device. The discovery stack then calls servicesDiscovered, which keeps a record, and
 * serviceSearchCompleted, which starts the thread only if a record was kept. run connects to the
 * record's URL, puts the payload with name, type and length headers, and always closes the payload
 * at the end.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Sends a message over Bluetooth OBEX.
 */
public final class BluetoothSender extends Thread implements ResourceListener, DiscoveryListener {

  /**
   * Service UUID passed to searchServices in onResult; shared by all instances.
   */
  private static UUID obexPushUuid = new UUID(0x1105);

  /** Receiving peer. */
  private BluetoothPeer peer;

  /**
   * Null until servicesDiscovered runs; serviceSearchCompleted checks it before starting the
   * thread, so run only sees a non-null record.
   */
  private ServiceRecord serviceRecord;

  /**
   * Set by onResult before the search begins; run reads its size and stream and closes it in the
   * finally block.
   */
  private Result payload;

  private String contentType;

  private String name;

  /**
   * Only stores the arguments; nothing is sent until onResult is called.
   */
  public BluetoothSender(BluetoothPeer peer, String name, String contentType) {
    super();
    this.peer = peer;
    this.name = name;
    this.contentType = contentType;
  }

  // DiscoveryListener
  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
  }

  public final void inquiryCompleted(int inquiryStatus) {
  }

  /**
   * If no record was found, reports an error and the thread is never started.
   */
  public final void serviceSearchCompleted(int transId, int status) {
    if (this.serviceRecord == null) {
      SocioCell.get().appManager.error(
          "bluetooth message not supported by device '" + this.peer.address + "'.",
          new Exception());
      return;
    }
    start();
  }

  /**
   * Each call overwrites the record from any earlier call, so the last batch's first record wins.
   */
  public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    // use the first record
    serviceRecord = records[0];
  }

  public final void run() {

    try {
      ClientSession session = null;
      // The URL requests no authentication and no encryption, and false means this side need not
      // be master.
      String url = this.serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      session = (ClientSession) Connector.open(url);
      HeaderSet headers = session.createHeaderSet();
      HeaderSet response = session.connect(headers);
      // On a non-OK connect reply the session is closed and no put is attempted.
      if (response.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
        SocioCell.get().appManager.error(
            "bluetooth message rejected from '" + this.peer.address + "'.",
            new Exception("response_code=" + response.getResponseCode()));
        session.close();
        return;
      }
      headers.setHeader(HeaderSet.NAME, this.name);
      headers.setHeader(HeaderSet.TYPE, this.contentType);
      // The LENGTH header comes from the payload's reported size, not from the bytes actually
      // copied below.
      headers.setHeader(HeaderSet.LENGTH, new Long(this.payload.getSize()));
      // start the put operation
      Operation op = session.put(headers);
      OutputStream os = op.openOutputStream();
      InputStream is = this.payload.openInputStream();
      byte[] buf = new byte[1024];
      int read;
      // Copies in 1024-byte chunks until read returns -1.
      while ((read = is.read(buf, 0, buf.length)) >= 0) {
        os.write(buf, 0, read);
      }
      // The stream and operation are closed before disconnecting, which completes the put first.
      os.close();
      op.close();
      session.disconnect(null);
      session.close();
    } catch (Exception e) {

      SocioCell.get().appManager.error("couldn't send bluetooth message.", e);
    } finally {
      // Runs on success, rejection and failure alike, so the payload is released on every path.
      this.payload.close();
    }
  }

  /**
   * Entry point of the send: stores the file, then starts the asynchronous service search with
   * this object as listener.
   */
  public final void onResult(Result file) {
    this.payload = file;
    try {
      // look for the OBEX object push service
      SocioCell.get().bluetoothManager.discoveryAgent.searchServices(null, new UUID[] { obexPushUuid },
          this.peer.device, this);
    } catch (BluetoothStateException e) {
      SocioCell.get().appManager.error("send obex message", e);
    }
  }

}
