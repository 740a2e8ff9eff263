/*
 * Fetches a URL on its own thread by writing a hand-built HTTP/1.0 request over a raw socket to
 * port 80. It reads the response headers to learn Content-Length, then copies exactly that many
 * body bytes into a ByteArrayResource and hands it to the listener. A CloseTask built with this
 * fetcher is scheduled on the shared timer 10 seconds after run starts. If no user-agent option is
 * set yet, run sends a ResourceDownload request for it and returns without fetching. Failures go
 * to the app's error handler, and the listener is not called.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class DirectSocketFetcher extends Thread {
    private String url;
    private ResourceListener listener;
    /**
     * Set by readHeaders, then counted down as body bytes arrive. It stays 0 when no header gives
     * it, so no body is read.
     */
    private int contentLength;
    SocketConnection connection;
    private ByteArrayResource buffer;

    public DirectSocketFetcher(String url, ResourceListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public final void run() {
        SocioCell.get().timer.schedule(new CloseTask(this), 10000);
        String host = null, path = null;
        DataOutputStream out = null;
        InputStream in = null;
        try {
            int hostStart = "http://".length();
            int slash = url.indexOf('/', hostStart);
            host = url.substring(hostStart, slash);
            path = url.substring(slash);

            String userAgent = SocioCell.get().optionsManager.getOption("user-agent");
            if (userAgent == null)
            {
                new ResourceDownload("smp:mobile://user-agent").send();
                return;
            }
            
            // The server connection's option suffix is appended to the socket URL, and the true
            // argument asks Connector for timeout exceptions.
            connection = (SocketConnection) Connector.open(
                    "socket://" + host + ":80" + SocioCell.get().serverConnection.getConnectionOptions(),
                    Connector.READ_WRITE,
                    true);
            (out = connection.openDataOutputStream()).
                    write(("POST " + path + " HTTP/1.0\n").getBytes());
            out.write("Host: ".getBytes());
            out.write(host.getBytes());
            out.write("\nConnection: Keep-Alive\n".getBytes());
            // The stored option is written raw as its own header line.
            out.write(userAgent.getBytes());
            out.write("\n".getBytes());
            out.flush();

            in = connection.openInputStream();
            readHeaders(in);

            buffer = new ByteArrayResource(url);
            OutputStream body = buffer.openOutputStream();

            byte[] chunk = new byte[1024];
            // Each read takes at most 1024 bytes and never goes past contentLength; e.g. 2500
            // bytes take reads of 1024, 1024 and 452. An early end of stream raises EOFException.
            while (contentLength > 0) {
                int read = in.read(chunk, 0, Math.min(chunk.length, contentLength));
                if (read == -1) {
                    throw new EOFException();
                }
                body.write(chunk, 0, read);
                contentLength -= read;
            }
            // The socket and resource are closed before the listener sees the buffer; the finally
            // block closes them again and ignores any errors.
            connection.close();
            buffer.close();
            System.out.println("url= " + url + " media.length=" + buffer.getSize());

            listener.onResult(buffer);
        } catch (Exception e) {
            SocioCell.get().error("direct-socket " + host + " - " + path, e);
        } finally {
            // the streams too, as a socket stays open until they are closed
            try {
                out.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            // commit runs on every exit, including after a failure before buffer was created, when
            // the empty catch absorbs the error.
            try {
                buffer.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads byte by byte up to each '\n' and lowercases the line, so the header match ignores
     * case. The loop ends on a line of exactly one byte, such as the lone '\r' left from a CRLF
     * blank line.
     */
    private void readHeaders(InputStream in) throws IOException {
        byte[] buf;
        do {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream lineOut = new DataOutputStream(bout);
            int i;
            while ((i = in.read()) != '\n') {
                if (i == -1) {
                    throw new EOFException();
                }
                lineOut.writeByte(i);
            }
            lineOut.flush();
            buf = bout.toByteArray();
            String line = new String(buf).toLowerCase();
            System.out.println(line);
            if (line.startsWith("content-length:")) {
                // The text after the colon is trimmed, so "content-length: 512\r" yields 512.
                contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
        } while (buf.length != 1);
    }
}
