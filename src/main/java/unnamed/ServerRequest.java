package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to the server that waits for an answer under its requestId. send() queues it on the
 * server connection and wakes the sync worker; the answer comes back, possibly in parts, through
 * readBody. It is busy from send() until a part says that no more follows.
 */
public abstract class ServerRequest implements Message, BackgroundTask {

	public String requestId;
	boolean busy;

	public ServerRequest(String id) {
		requestId = id;
	}

	public ServerRequest(String id, Object unused) {
		this(id);
	}

	/**
	 * Queues this request once and starts the sync worker, which returns at once when a run is
	 * already going. Without a server connection nothing is sent.
	 */
	public void send() {
		ServerMessageHandler connection = SocioCell.get().serverConnection;
		if (connection != null) {
			// Checking and adding under the pending monitor means a request sent again while still
			// queued is queued only once.
			synchronized (connection.pending) {
				if (!connection.pending.contains(this)) {
					connection.pending.addElement(this);
				}
			}
			connection.requests.put(requestId, this);
			// busy is set before the worker starts, so isBusy is true from the moment send
			// returns.
			busy = true;
			// A new thread on every send; the worker returns at once when a run is already going.
			new Thread(connection.worker).start();
		}
	}

	public boolean isBusy() {
		return busy;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// The whole message is always written with extension 0.
		writeBody(out, (byte) 0);
	}

	/**
	 * Reads one part of the answer, from after the name to the trailing "more" flag.
	 */
	public abstract void readBody(DataInputStream in) throws IOException;

	public abstract void writeBody(DataOutputStream out, byte extension) throws IOException;
}
