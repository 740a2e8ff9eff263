/*
 * Sends queued session messages to the server and passes the server's reply back into the session,
 * one round trip per run. run packs messages from the ServerMessageHandler into a length-prefixed
 * payload. It posts that payload over HTTP, or as a hand-written HTTP request on a raw socket,
 * then reads a length, a new session token and a block of length-prefixed batches that readBatches
 * hands to handleMessage. The payload, transport choice, host index and failure count persist
 * across runs, so a payload that failed is resent on a later run over the other transport and the
 * next host. Each run ends by scheduling an idle task after the communication period or by
 * starting another thread on this object at once.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SyncClient implements Runnable {

    /**
     * Both URLs are built once per instance from the application id; run appends hosts[hostIndex]
     * to whichever one it uses.
     */
    private String socketUrl = "socket://" + SocioCell.get().appId + ".apphost.example:80";
    private String httpUrl = "http://" + SocioCell.get().appId + ".apphost.example/mobileApi";
    protected static String[] hosts = {"", "", ""};
    private int failureCount;
    /**
     * Starts false, so the first attempt goes over HTTP; each failure flips it.
     */
    private boolean useSocket = false;
    
    private ServerMessageHandler session;
    /**
     * Framed messages waiting to be sent; kept after a failed run so the same bytes are resent,
     * and cleared only after a full reply has been read.
     */
    private byte[] payload;
    private DataInputStream input;
    private DataOutputStream output;
    protected Connection connection;
    private boolean running;
    protected TimerTask idleTask;
    /**
     * Byte count of the batch block, read from the reply before the dropped string and the session
     * token.
     */
    private int responseLength;
    protected int hostIndex;
    private TimerTask timeoutTask;
    /**
     * Time the current run took the running flag; a run older than 30000 ms by this stamp is
     * treated as stuck.
     */
    private long lastRunStart;

    /**
     * Registers itself as the session's worker so the session holds a reference back to this
     * client.
     */
    public SyncClient(ServerMessageHandler session) {
        this.session = session;
        session.worker = this;
    }

    /**
     * Reads the response head one byte at a time up to each '\n', returning at the first line that
     * holds exactly one byte, such as the '\r' of the CRLF blank line that ends HTTP headers; if
     * the stream ends first, readByte throws EOFException.
     */
    private static void readHeaders(DataInputStream input)
            throws IOException {

        // Skip the response header lines up to the blank line
        while (true) {
            // Read the entire line of the response
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte b;
            while ((b = input.readByte()) != '\n') {
                dos.writeByte(b);
            }
            dos.flush();
            byte[] responseLine = baos.toByteArray();
            if (responseLine.length == 1) {
                return;
            }
            String line = new String(baos.toByteArray());
            int divider = line.indexOf(':');
            if (divider >= 0) {
                String key = line.substring(0, divider).trim();
                String val = line.substring(divider + 1).trim();
            }
        }
    }

    /**
     * Body layout: payload length as a 4-byte int, the UTF string from Codec.encode of the
     * payload, the session token as UTF, then the raw payload. writeUTF throws if either string
     * encodes to more than 65535 bytes, which fails the whole run.
     */
    private byte[] buildRequestBody() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(payload.length);
        dos.writeUTF(Codec.encode(payload));
        dos.writeUTF(session.sessionToken);
        dos.write(payload);
        dos.flush();
        dos.close();
        return baos.toByteArray();
    }

    /**
     * Reads the whole block of responseLength bytes first, then walks it as 4-byte lengths each
     * followed by that many bytes, passing each batch to session.handleMessage in order; a block
     * of 00 00 00 03 plus three bytes yields one 3-byte batch and leaves available() at zero.
     */
    private void readBatches(DataInputStream input) throws IOException {

        if (responseLength < 0) {
            throw new IOException("Invalid response length");
        }
        // Set before the body is read, so it stays set even if reading or a batch fails; the
        // rescheduling test at the end of run depends on it.
        session.closed = true;
        byte[] buffer = readBody(input, responseLength);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
        while (dis.available() > 0) {
            int batchLength = dis.readInt();
            // A length that is negative or runs past the remaining bytes aborts the rest of the
            // reply; batches already handled stay handled.
            if (batchLength < 0 || batchLength > dis.available()) {
                throw new IOException("Invalid batch length");
            }
            byte[] batch = new byte[batchLength];
            dis.readFully(batch);
            session.handleMessage(new DataInputStream(new ByteArrayInputStream(batch)));
        }
    }

    /**
     * Copies exactly length bytes in reads of at most 4096; read may return fewer, so the loop
     * goes on until remaining is zero. A length of 10000 takes at least three reads (4096, 4096,
     * 1808); length 0 returns an empty array.
     */
    private static byte[] readBody(DataInputStream input, int length) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            body.write(chunk, 0, n);
            remaining -= n;
        }
        return body.toByteArray();
    }

    public final void run() {
        // A run that started more than 30s ago is considered stuck: close its
        // connection and allow a new one
        if (running && lastRunStart < System.currentTimeMillis() - 30000) {
            try {
                connection.close();
            } catch (Exception E) {
            }
            // Cleared outside the lock so that the check below lets this call start a fresh run.
            running = false;
        }

        // Testing and setting running under one lock keeps two threads that enter together from
        // both passing; a pending idle task is cancelled because this run replaces it.
        synchronized (this) {
            if (idleTask != null) {
                idleTask.cancel();
                idleTask = null;
            }
            if (running || session.cancelled) {
                return;
            }
            running = true;
        }
        lastRunStart = System.currentTimeMillis();
        // Fires after 30000 ms unless it is cancelled on the success or failure path below.
        timeoutTask = new StreamCloser(this);
        SocioCell.get().timer.schedule(timeoutTask, 30000);
        try {

            SocioCell app = SocioCell.get();
            // Held for the whole exchange and released in the outer finally on every outcome.
            app.viewManager.lock("socket");

            // Build a new payload unless one is still waiting to be resent
            if (payload == null) {
                Vector batches = new Vector();
                boolean pagePending = false;
                // total counts message bytes without their 4-byte prefixes and is checked only
                // before each message, so a payload can pass 20480: messages of 20000 and 1000
                // bytes give a total of 21000, and then the loop stops.
                for (int total = 0; total < 20480;) {
                    Message message = null;
                    // With a startup option set, the first slot is an EmptyMessage instead of a
                    // queued message.
                    if (total == 0 && SocioCell.get().optionsManager.getStartupOption() != null) {
                        message = new EmptyMessage();
                    } else {
                        message = session.next();
                    }
                    if (message instanceof PageCommand) {
                        // At most one PageCommand goes into a payload, and none while the view
                        // manager has events queued or in progress; a deferred command goes back
                        // to the front of pending so it is taken first next time.
                        if (pagePending || !SocioCell.get().viewManager.eventQueue.isEmpty() || SocioCell.get().viewManager.currentEvent != null) {
                            session.pending.insertElementAt(message, 0);
                            break;
                        } else {
                            pagePending = true;
                        }
                    }
                    // EndMessage ends the batch and is not itself written.
                    if (message instanceof EndMessage) {
                        break;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    message.writeTo(dos);
                    dos.flush();
                    byte[] data = baos.toByteArray();
                    batches.addElement(data);
                    total += data.length;
                }
                if (batches.size() == 1 && SocioCell.get().optionsManager.getStartupOption() != null) {
                    // this is a no-op
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each message is framed as a 4-byte length followed by its bytes, the same
                // framing that readBatches expects in the reply.
                for (int i = 0; i < batches.size(); ++i) {
                    byte[] data = (byte[]) batches.elementAt(i);
                    dos.writeInt(data.length);
                    dos.write(data);
                }
                dos.flush();
                payload = baos.toByteArray();
                baos.close();
            }

            // Transport alternates between a raw socket and HTTP after each failure
            if (useSocket) {
                try {
                    // Socket path: the request line and headers are written by hand with '\n' line
                    // endings, and readHeaders skips the reply headers before the binary reply is
                    // read.
                    connection = Connector.open(socketUrl + hosts[hostIndex], Connector.READ_WRITE, true);
                    output = ((SocketConnection) connection).openDataOutputStream();
                    output.write("POST /mobileApi HTTP/1.0\n".getBytes());
                    output.write("Host: apphost.example".getBytes());
                    output.write("\nContent-Type: application/octet-stream".getBytes());
                    output.write("\nContent-Transfer-Encoding: binary".getBytes());
                    byte[] data = buildRequestBody();
                    // Content-Length needs the finished body, so the body is built before this
                    // header is written.
                    output.write(("\nContent-Length: " + String.valueOf(data.length)).getBytes());
                    output.write("\nConnection: Keep-Alive".getBytes());
                    output.write("\n\n".getBytes());
                    output.write(data);
                    output.flush();
                    input = ((SocketConnection) connection).openDataInputStream();
                    readHeaders(input);
                    input = new DataInputStream(new LimitedInputStream(input, 1, true));
                    // Reply layout on both paths: block length, a UTF string that is read and
                    // dropped, the new session token, then the batch block.
                    responseLength = input.readInt();
                    input.readUTF();
                    session.sessionToken = input.readUTF();
                    readBatches(input);
                } finally {
                    try {
                        input.close();
                    } catch (Exception E) {
                    }
                    try {
                        output.close();
                    } catch (Exception E) {
                    }
                    try {
                        connection.close();
                    } catch (Exception E) {
                    }
                }
            } else {
                try {
                    connection = Connector.open(httpUrl + hosts[hostIndex], Connector.READ_WRITE, true);
                    ((HttpConnection) connection).setRequestMethod(HttpConnection.POST);
                    ((HttpConnection) connection).setRequestProperty("Content-Type", "application/octet-stream");
                    ((HttpConnection) connection).setRequestProperty("Content-Transfer-Encoding", "binary");
                    ((HttpConnection) connection).setRequestProperty("Connection", "Keep-Alive");
                    byte[] data = buildRequestBody();
                    ((HttpConnection) connection).setRequestProperty("Content-Length", String.valueOf(data.length));
                    output = ((HttpConnection) connection).openDataOutputStream();
                    output.write(data);
                    output.flush();
                    InputStream stream = ((HttpConnection) connection).openInputStream();
                    input = new DataInputStream(new LimitedInputStream(stream, 5000, 1, true));
                    responseLength = input.readInt();
                    input.readUTF();
                    session.sessionToken = input.readUTF();
                    readBatches(input);
                } finally {
                    try {
                        input.close();
                    } catch (Exception E) {
                    }
                    try {
                        output.close();
                    } catch (Exception E) {
                    }
                    try {
                        connection.close();
                    } catch (Exception E) {
                    }
                }
            }

            try {
                timeoutTask.cancel();
            } catch (Exception E) {
            }
            // Cleared only here, after a full reply, so any failure above leaves the payload in
            // place to be resent.
            payload = null;

            failureCount = 0;
        } catch (Throwable e) {
            try {
                timeoutTask.cancel();
            } catch (Exception E) {
            }
            SocioCell.get().appManager.error("Connection error " + failureCount + (failureCount < 10 ? ", trying again" : ", stopped trying for now"), e);
            useSocket = !useSocket;
            // The next attempt uses the other transport and the next entry of hosts, wrapping at
            // the end; with the three entries as initialized the index goes 0, 1, 2, 0.
            hostIndex = (hostIndex + 1) % hosts.length;
            failureCount++;
        } finally {
            SocioCell.get().viewManager.release("socket");

            // The wait before the next run is comm-period, cut to upload-idle when EmptyMessage is
            // not idle and upload-idle is positive; 60000 and 5000 give 5000.
            long commPeriod = SocioCell.get().optionsManager.getLongOption("comm-period");
            long uploadIdle = SocioCell.get().optionsManager.getLongOption("upload-idle");
            if (!EmptyMessage.isIdle() && uploadIdle > 0) {
                commPeriod = Math.min(commPeriod, uploadIdle);
            }

            running = false;
            timeoutTask = null;
            // Waits commPeriod when the server closed the exchange and nothing is left to send, or
            // after more than 10 failures in a row, and then resets the count; otherwise, unless
            // the session is cancelled, the next round trip starts at once on a new thread.
            if ((session.closed && payload == null && session.pending.isEmpty()) || failureCount > 10) {
                idleTask = new DelayedRunTask(this);
                SocioCell.get().timer.schedule(idleTask, commPeriod);
                failureCount = 0;
            } else if (!session.cancelled) {
                (new Thread(this)).start();
            }

        }

    }
}
