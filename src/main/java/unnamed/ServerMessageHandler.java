package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client's side of the server session (SocioCell.serverConnection): it queues the messages
 * the SyncClient worker sends, keeps the session token the server hands out, and reads the
 * batches of each response.
 *
 * Server to client batches. SyncClient cuts the response into "int len; len bytes" batches and
 * passes each one to handleMessage, which reads:
 * <pre>
 * int type, then by type:
 *  2 : UTF name; int n; n bytes; bool more  One part of the resource the request sent under
 *                                           requestId = name waits for; the request's readBody
 *                                           stores it. When more is false the request is done:
 *                                           a ResponseTask informs its waiters and removes it.
 *                                           When more is true the request sends itself again.
 *  3 : UTF name; int offset                 The server pulls the stored file name: a MediaWriter
 *                                           is queued that sends it from offset.
 * 13 : int k; k times (UTF key; UTF value)  Options the server sets (username, home, settings,
 *                                           user-agent, comm-period, upload-idle, ...); they are
 *                                           then saved with saveOptions(). A username that was
 *                                           not set before runs SocioCell.init(), i.e. home.
 * 33 : UTF text                             Text for the user, shown by SocioCell.info(text).
 *  0 : nothing.
 * </pre>
 * Any batch marks the session as not closed, so the worker connects again at once.
 */
public final class ServerMessageHandler {

    public SyncClient worker;
    /** Session token, sent with every request and replaced by each response. */
    String sessionToken = "";
    boolean closed;
    boolean cancelled;
    /** Messages waiting to be sent. */
    Vector pending = new Vector();
    /** Sent requests by requestId, until their answer is complete. */
    Hashtable requests = new Hashtable();

    /**
     * The next message to send, or an EndMessage when none waits.
     */
    public Message next() {
        // Checking, reading and removing the head must be one step under the lock, since messages
        // are added from other threads.
        synchronized (pending) {
            if (pending.isEmpty()) {
                return new EndMessage();
            }
            Message message = (Message) pending.elementAt(0);
            pending.removeElementAt(0);
            return message;
        }
    }

    public void handleMessage(DataInputStream in) throws IOException {
        // Any batch, even type 0, reopens the session.
        closed = false;
        int type = in.readInt();
        if (type == 2) {
            String name = in.readUTF();
            ServerRequest request = (ServerRequest) requests.get(name);
            if (request == null) {
                // nothing waits for it: it is only stored under its name
                request = new ResourceDownload(name);
            }
            // busy is cleared first so isBusy() afterwards tells whether this part left the
            // request waiting for more.
            request.busy = false;
            request.readBody(in);
            if (!request.isBusy()) {
                // Waiters are informed from the timer thread, not from the thread reading the
                // response.
                SocioCell.get().timer.schedule(new ResponseTask(request), 0);
            }
        } else if (type == 3) {
            String name = in.readUTF();
            int offset = in.readInt();
            // The writer is queued and is sent on a later next().
            pending.addElement(new MediaWriter(this, name, offset));
        } else if (type == 13) {
            OptionsManager options = SocioCell.get().optionsManager;
            // This is taken before the new values are applied, so init runs only when the first
            // username arrives, not when it changes.
            boolean registered = options.getUsername() != null;
            // A count of 0 or less sets nothing but still saves.
            for (int k = in.readInt(); k > 0; k--) {
                String key = in.readUTF();
                // readUTF never gives null, so options sent by the server can set values but never
                // remove them.
                options.setOption(key, in.readUTF());
            }
            // The options are saved once for the whole batch.
            options.saveOptions();
            if (!registered && options.getUsername() != null) {
                SocioCell.get().init();
            }
        } else if (type == 33) {
            SocioCell.get().info(in.readUTF());
        }
    }

    /**
     * Forgets a request whose answer is complete.
     */
    public void remove(ServerRequest request) {
        // The request is removed only if the map still holds this very request, so a newer one
        // under the same id stays.
        if (requests.get(request.requestId) == request) {
            requests.remove(request.requestId);
        }
        // A request still queued for sending is dropped from the queue too.
        pending.removeElement(request);
    }

    /**
     * Ends the session: no new run starts, the idle wait is dropped and the open connection is
     * closed.
     */
    public void close() {
        cancelled = true;
        if (worker.idleTask != null) {
            worker.idleTask.cancel();
        }
        try {
            // Any failure on close is ignored, including a missing connection.
            worker.connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * The connection suffix in use by the worker (its current entry of SyncClient.hosts), for
     * other sockets to the same network.
     */
    public String getConnectionOptions() {
        // The result depends on the worker's current hostIndex.
        return SyncClient.hosts[worker.hostIndex];
    }
}
