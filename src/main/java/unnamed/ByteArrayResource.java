/*
 * Holds a resource's content in memory as a byte array. The array is filled either from a string
 * at construction or from bytes written to the output stream, which commit or close copy into it.
 * Readers get a fresh stream over the last copied bytes, so bytes written but not yet copied are
 * counted by getAvailable and not by getSize or openInputStream. delete drops both the array and
 * the stream.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class ByteArrayResource extends Result {

    private byte[] data;
    private ByteArrayOutputStream buffer;

    public ByteArrayResource(String source) {
        this.name = source;
    }

    public ByteArrayResource(String source, String data) {
        this(source);
        try {
            // The string is stored as its UTF-8 bytes. If the encoding is refused, data stays null
            // and the resource reads as empty.
            this.data = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
    }

    public final boolean isReady() {
        return this.data != null || buffer != null;
    }

    public final synchronized InputStream openInputStream() {
        if (data == null) {
            // With no data an empty stream is returned rather than null, so callers can always
            // read.
            return new ByteArrayInputStream(new byte[0]);
        } else {
            return new ByteArrayInputStream(data);
        }
    }

    public final synchronized void commit() {
        if (buffer != null) {
            try {
                buffer.flush();
                // The buffer is kept, so later writes append to it and a further commit copies the
                // whole content again.
                data = buffer.toByteArray();
            } catch (Exception ex) {
                SocioCell.get().appManager.error("should not happen", ex);
            }
        }
    }

    public final synchronized OutputStream openOutputStream() {
        if (buffer == null) {
            // The buffer is created once, and repeated calls return the same stream, so writes
            // accumulate.
            buffer = new ByteArrayOutputStream();
        }
        return buffer;
    }

    public final int getSize() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

    public final int getAvailable() {
        if (buffer == null) {
            return 0;
        }
        // This counts every byte written so far, including bytes not yet committed.
        return buffer.size();
    }

    public final void close() {
        try {
            // Copies the bytes the way commit does, then discards the buffer. Without an earlier
            // openOutputStream the exception is swallowed and data is left unchanged.
            buffer.flush();
            data = buffer.toByteArray();
            buffer.close();
            buffer = null;
        } catch (Exception ex) {
        }
    }

    public final synchronized void delete() {
        data = null;
        buffer = null;
    }

    /**
     * The content is readable as soon as it is committed, so there is nothing left to do.
     */
    public final void markComplete() {
    }
}
