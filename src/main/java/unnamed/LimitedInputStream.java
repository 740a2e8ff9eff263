package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the response stream of a sync run (SyncClient). It reads straight through to the wrapped
 * stream: the response is framed by its own length fields, so the size arguments the callers
 * give are not needed.
 */
public final class LimitedInputStream extends InputStream {

    private InputStream in;

    /**
     * The size, step and owner arguments are ignored; every call goes straight to the wrapped
     * stream.
     */
    public LimitedInputStream(InputStream in, int size, boolean owner) {
        this.in = in;
    }

    public LimitedInputStream(InputStream in, int size, int step, boolean owner) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    /**
     * Always closes the wrapped stream as well.
     */
    public void close() throws IOException {
        in.close();
    }
}
