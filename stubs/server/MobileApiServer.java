/*
 * Stand-in for the app's own server, which can't be had. It speaks the app's sync protocol, as the
 * app's own SyncClient writes and reads it, well enough to run the app's jobs on this machine; it
 * is not that server and holds none of its code.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sync endpoint: reads the framed client messages (0, 2, 514, 3) sent to /mobileApi, plain or
 * through the JVM's HTTP proxy setting, and answers each request with batches 2, 3, 13 and 33 built
 * from it. Any other path is served as the raw bytes of the named resource (the app's directsrc
 * fetch). Start: {@code java -cp <classes> server.MobileApiServer [port] [contentDir] [dataDir]}.
 */
public class MobileApiServer {

    /** One client, known by the session token it sends. */
    static class Session {
        String token;
        String user;
        String agent = "";
        int requests;
        /** Batches for the next reply (server text messages). */
        Vector outbox = new Vector();
    }

    /** Received or sent pairs: a Hashtable that keeps its keys in the order they were first put. */
    static class Pairs extends Hashtable {
        final Vector order = new Vector();

        public synchronized Object put(Object key, Object value) {
            if (!containsKey(key)) {
                order.addElement(key);
            }
            return super.put(key, value);
        }

        public synchronized String toString() {
            StringBuffer s = new StringBuffer("{");
            for (int i = 0; i < order.size(); i++) {
                s.append(i == 0 ? "" : ", ").append(order.elementAt(i)).append('=').append(get(order.elementAt(i)));
            }
            return s.append('}').toString();
        }
    }

    final Content content;
    final File dataDir;
    final Hashtable sessions = new Hashtable();

    MobileApiServer(Content content, File dataDir) {
        this.content = content;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File contentDir = new File(args.length > 1 ? args[1] : "stubs/server/content");
        File dataDir = new File(args.length > 2 ? args[2] : "target/server-uploads");
        dataDir.mkdirs();
        MobileApiServer server = new MobileApiServer(new Content(contentDir, dataDir), dataDir);
        server.listen(new ServerSocket(port));
        log("listening on " + port + ", content " + contentDir + ", uploads " + dataDir);
        if (port != 80) {
            // directsrc fetches always go to host:80
            try {
                server.listen(new ServerSocket(80));
                log("also listening on 80 for directsrc");
            } catch (IOException e) {
                log("port 80 not free: directsrc fetches will fail");
            }
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }

    void listen(final ServerSocket socket) {
        new Thread() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = socket.accept();
                        new Thread() {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        log("accept: " + e);
                        return;
                    }
                }
            }
        }.start();
    }

    /** One HTTP exchange; lines may end in CRLF or LF (the app's socket transport sends LF). */
    void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Hashtable headers = new Hashtable();
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String length = (String) headers.get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            new DataInputStream(in).readFully(body);

            // "POST http://<appId>.apphost.example/mobileApi HTTP/1.1" when sent through the proxy
            int from = requestLine.indexOf(' ') + 1;
            int to = requestLine.indexOf(' ', from);
            String path = requestLine.substring(from, to < 0 ? requestLine.length() : to);
            if (path.startsWith("http://")) {
                int slash = path.indexOf('/', 7);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            byte[] reply;
            if (path.startsWith("/mobileApi")) {
                reply = api(body, (String) headers.get("user-agent"));
            } else {
                reply = content.get(path.substring(1), null);
                log("direct " + path + " (" + reply.length + " bytes)");
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            log("request failed: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Request: int N; UTF check; UTF token; N bytes of (int len; message)*. Reply: int L; UTF check
     * (""); UTF token; L bytes of (int len; batch)*.
     */
    synchronized byte[] api(byte[] body, String agent) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        byte[] payload = new byte[in.readInt()];
        in.readUTF();
        Session session = session(in.readUTF());
        in.readFully(payload);
        session.requests++;
        if (agent != null) {
            session.agent = agent;
        }

        // Text messages queued by an earlier post go out first, one exchange after that post's page
        Vector batches = session.outbox;
        session.outbox = new Vector();
        DataInputStream messages = new DataInputStream(new ByteArrayInputStream(payload));
        while (messages.available() > 0) {
            byte[] message = new byte[messages.readInt()];
            messages.readFully(message);
            handle(session, new DataInputStream(new ByteArrayInputStream(message)), batches);
        }

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        for (int i = 0; i < batches.size(); i++) {
            byte[] batch = (byte[]) batches.elementAt(i);
            d.writeInt(batch.length);
            d.write(batch);
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.writeInt(all.size());
        r.writeUTF("");
        r.writeUTF(session.token);
        all.writeTo(r);
        return reply.toByteArray();
    }

    /** An empty token starts a session; an unknown one (server restarted) is taken over as is. */
    Session session(String token) {
        Session session = (Session) sessions.get(token);
        if (session == null) {
            session = new Session();
            session.token = token.length() > 0 ? token : "s" + (sessions.size() + 1) + "-" + Long.toString(System.nanoTime() & 0xffffff, 36);
            sessions.put(session.token, session);
            log("session " + session.token);
        }
        return session;
    }

    void handle(Session session, DataInputStream m, Vector batches) throws IOException {
        int type = m.readInt();
        if (type == 2) {
            String name = m.readUTF();
            byte[] data = content.get(name, session);
            log(session.token + ": get " + name + " (" + data.length + " bytes)");
            batches.addElement(resource(name, data));
        } else if (type == 514) {
            Pairs params = readPairs(m);
            Pairs values = readPairs(m);
            m.readInt(); // the type-2 block for the request id follows
            post(session, m.readUTF(), params, values, batches);
        } else if (type == 3) {
            String name = m.readUTF();
            byte[] data = new byte[m.readInt()];
            m.readFully(data);
            boolean more = m.readBoolean();
            int next = m.readInt();
            store(name, next - data.length, data, more);
            if (more) {
                batches.addElement(pull(name, next));
            }
        }
        // 0: a plain poll
    }

    static Pairs readPairs(DataInputStream m) throws IOException {
        Pairs pairs = new Pairs();
        for (int n = m.readInt(); n > 0; n--) {
            pairs.put(m.readUTF(), m.readUTF());
        }
        return pairs;
    }

    /**
     * A page post: the reply page (type 2 under the request id) lists what was received. Push ids
     * are pulled; "register..." and "settings..." ids also answer with options; a "message" value
     * comes back as a server text message on the next exchange.
     */
    void post(Session session, String id, Pairs params, Pairs values, Vector batches) throws IOException {
        log(session.token + ": post " + id + " " + params + " " + values);
        StringBuffer page = new StringBuffer("<html><p>Received post ").append(Content.escape(id)).append("</p>");
        appendPairs(page, "Page attributes", params);
        appendPairs(page, "Form values", values);
        Vector pulls = new Vector();
        for (int i = 0; i < values.order.size(); i++) {
            String value = (String) values.get(values.order.elementAt(i));
            if (value.startsWith("smp:device://")) {
                pulls.addElement(pull(value, 0));
                page.append("<p>Pulling ").append(Content.escape(value)).append("</p>");
            }
        }
        String address = (String) values.get("address");
        if (address != null) {
            page.append("<p><a onclick=\"smp.bluetooth().send('").append(Content.escape(address))
                    .append("','logo.png','image/png')\">Send logo.png to ").append(Content.escape(address)).append("</a></p>");
        }
        String message = (String) values.get("message");
        if (message != null && message.length() > 0) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(33);
            d.writeUTF(message);
            session.outbox.addElement(b.toByteArray());
            page.append("<p>A server message follows.</p>");
        }
        // The client caches a post's reply under its id, so a form is posted again from a fresh copy
        // of its page, whose target carries a new number: "<page>-<n>" -> "<page>?<m>".
        String form = id.indexOf('-') > 0 ? id.substring(0, id.lastIndexOf('-')) : id;
        if (new File(content.dir, form + ".scml").isFile()) {
            page.append("<p><a href=\"").append(Content.escape(form)).append('?').append(content.nextSeq()).append("\">Again</a></p>");
        }
        page.append("<p><a onclick=\"smp.openScml('uploads?").append(content.nextSeq())
                .append("')\">Uploads</a> <a onclick=\"smp.openHome()\">Home</a></p></html>");
        batches.addElement(resource(id, page.toString().getBytes("UTF-8")));

        if (id.startsWith("register")) {
            String user = (String) values.get("username");
            session.user = user == null || user.length() == 0 ? "user-" + session.token : user;
            Pairs options = new Pairs();
            options.put("username", session.user);
            options.put("home", "smp.openScml('home')");
            options.put("settings", "smp.openScml('settings')");
            options.put("user-agent", "User-Agent: " + session.agent + "\n");
            options.put("comm-period", "15000");
            options.put("upload-idle", "3000");
            batches.addElement(options(options));
        } else if (id.startsWith("settings")) {
            batches.addElement(options(values));
        }
        for (int i = 0; i < pulls.size(); i++) {
            batches.addElement(pulls.elementAt(i));
        }
    }

    static void appendPairs(StringBuffer page, String title, Pairs pairs) {
        page.append("<p>").append(title).append(":");
        for (int i = 0; i < pairs.order.size(); i++) {
            String key = (String) pairs.order.elementAt(i);
            page.append("<br/>").append(Content.escape(key)).append(" = ").append(Content.escape((String) pairs.get(key)));
        }
        page.append("</p>");
    }

    /** Type 2, always whole: UTF name; int n; n bytes; bool more = false. */
    static byte[] resource(String name, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(2);
        d.writeUTF(name);
        d.writeInt(data.length);
        d.write(data);
        d.writeBoolean(false);
        return b.toByteArray();
    }

    /** Type 3: asks the client for the bytes of a push id from an offset. */
    static byte[] pull(String name, int offset) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(3);
        d.writeUTF(name);
        d.writeInt(offset);
        return b.toByteArray();
    }

    /** Type 13: int k; k x (UTF key, UTF value). */
    static byte[] options(Pairs options) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(13);
        d.writeInt(options.size());
        for (int i = 0; i < options.order.size(); i++) {
            String key = (String) options.order.elementAt(i);
            d.writeUTF(key);
            d.writeUTF((String) options.get(key));
        }
        return b.toByteArray();
    }

    /** Writes a pulled chunk at its offset into dataDir/<id>.part, renamed to <id> once complete. */
    void store(String name, int offset, byte[] data, boolean more) throws IOException {
        String file = Content.fileName(name);
        File part = new File(dataDir, file + ".part");
        RandomAccessFile raf = new RandomAccessFile(part, "rw");
        try {
            if (offset == 0) {
                raf.setLength(0);
            }
            raf.seek(offset);
            raf.write(data);
        } finally {
            raf.close();
        }
        log("upload " + name + " @" + offset + " +" + data.length + (more ? "" : " done"));
        if (!more) {
            File done = new File(dataDir, file);
            done.delete();
            part.renameTo(done);
        }
    }
}
