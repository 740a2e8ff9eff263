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

/**
 * Thread that sends a plain HTTP/1.0 request over a socket to port 80 and passes the body to the
 * listener.
 */
public final class DirectSocketFetcher extends Thread {
    private String url;
    private ResourceListener listener;
    private int contentLength;
    SocketConnection connection;
    private ByteArrayResource buffer;

    public DirectSocketFetcher(String url, ResourceListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public final void run() {
        // A close task fires after 10 seconds so a stalled read does not block the thread forever.
        SocioCell.get().timer.schedule(new CloseTask(this), 10000);
        String host = null, path = null;
        DataOutputStream doutput = null;
        InputStream finput = null;
        try {
            int hs = "http://".length();
            int s = url.indexOf('/', hs);
            host = url.substring(hs, s);
            path = url.substring(s);

            String ua = SocioCell.get().optionsManager.getOption("user-agent");
            // Without a user-agent option nothing is sent; a request for it is made and this fetch
            // ends.
            if (ua == null)
            {
                new ResourceDownload("smp:mobile://user-agent").send();
                return;
            }
            
            connection = (SocketConnection) Connector.open(
                    "socket://" + host + ":80" + SocioCell.get().serverConnection.getConnectionOptions(),
                    Connector.READ_WRITE,
                    true);
            (doutput = connection.openDataOutputStream()).
                    write(("POST " + path + " HTTP/1.0\n").getBytes());
            doutput.write("Host: ".getBytes());
            doutput.write(host.getBytes());
            doutput.write("\nConnection: Keep-Alive\n".getBytes());
            doutput.write(ua.getBytes());
            doutput.write("\n".getBytes());
            doutput.flush();

            finput = connection.openInputStream();
            readHeaders(finput);

            buffer = new ByteArrayResource(url);
            OutputStream outp = buffer.openOutputStream();

            byte[] ibuff = new byte[1024];
            // Reads exactly Content-Length bytes; a missing header leaves 0 and yields an empty
            // body, early end of stream throws.
            while (contentLength > 0) {
                int c = finput.read(ibuff, 0, Math.min(ibuff.length, contentLength));
                if (c == -1) {
                    throw new EOFException();
                }
                outp.write(ibuff, 0, c);
                contentLength -= c;
            }
            connection.close();
            buffer.close();
            System.out.println("url= " + url + " media.length=" + buffer.getSize());

            listener.onResult(buffer);
        } catch (Exception e) {
            SocioCell.get().error("direct-socket " + host + " - " + path, e);
        } finally {
            // the streams too, as a socket stays open until they are closed
            try {
                doutput.close();
            } catch (Exception e) {
            }
            try {
                finput.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            try {
                buffer.commit();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Reads header lines up to the first one that holds a single byte, the lone carriage return
     * ending the headers.
     */
    private void readHeaders(InputStream in) throws IOException {
        byte[] buf;
        do {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dbout = new DataOutputStream(bout);
            int i;
            while ((i = in.read()) != '\n') {
                if (i == -1) {
                    throw new EOFException();
                }
                dbout.writeByte(i);
            }
            dbout.flush();
            buf = bout.toByteArray();
            String line = new String(buf).toLowerCase();
            System.out.println(line);
            if (line.startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
        } while (buf.length != 1);
    }
}
