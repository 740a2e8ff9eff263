package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cache entry stored in the media data store under a final record name plus a pending record named
 * with a "t" suffix.
 */
public final class MediaCacheEntry extends Result {

    private String cacheName;

    private ByteArrayOutputStream buffer;

    private byte[] pendingBytes;

    public MediaCacheEntry(String key) {
        this.name = key;
        cacheName = toFileName(key) + ".sc";
    }

    /**
     * Does nothing unless openOutputStream() created a buffer; any failure while saving is
     * swallowed and leaves pendingBytes set.
     */
    public final synchronized void commit() {
        if (buffer != null) {
            try {
                buffer.flush();
                pendingBytes = buffer.toByteArray();
                buffer.close();
                buffer = null;
                // Written data stays under the "t" record until markComplete() moves it
                SocioCell.get().mediaManager.dataStore.save(cacheName + "t", pendingBytes);
                // pendingBytes is cleared only after a successful save, so openInputStream() can still
                // serve the data if the save threw.
                pendingBytes = null;
            } catch (Exception ex) {
            }
        }
    }

    public final boolean isReady() {
        return SocioCell.get().mediaManager.dataStore.keyToRecord.containsKey(cacheName);
    }

    /**
     * Falls back to unsaved bytes, or to an empty stream, when loading the final record fails.
     */
    public final synchronized InputStream openInputStream() {
        try {
            // Until the download is complete, or for data written here, the pending record is the
            // content.
            return new ByteArrayInputStream(SocioCell.get().mediaManager.dataStore.load(isReady() ? cacheName : cacheName + "t"));
        } catch (Exception ex) {
            if (pendingBytes == null) {
                return new ByteArrayInputStream(new byte[0]);
            }
            return new ByteArrayInputStream(pendingBytes);
        }
    }

    public final int getSize() {
        return SocioCell.get().mediaManager.dataStore.getRecordSize(isReady() ? cacheName : cacheName + "t");
    }

    public final int getAvailable() {
        return SocioCell.get().mediaManager.dataStore.getRecordSize(cacheName + "t");
    }

    /**
     * Any existing final record is deleted first, so the pending record replaces it. With no
     * pending record the entry ends up absent.
     */
    public final synchronized void markComplete() {
        DataStore store;
        if ((store = SocioCell.get().mediaManager.dataStore).keyToRecord.containsKey(cacheName)) {
            store.delete(cacheName);
        }
        Integer recordId;
        if ((recordId = (Integer) store.keyToRecord.get(cacheName + "t")) == null) {
            return;
        }
        // Re-points the pending record to the final cache name
        store.keyToRecord.put(cacheName, recordId);
        store.recordToKey.put(recordId, cacheName);
        store.keyToRecord.remove(cacheName + "t");
        // The maps were changed directly, so the store is marked dirty.
        store.dirty = true;
        pendingBytes = null;
    }

    /**
     * Streams here are byte arrays, and the write buffer is kept for commit(), so nothing is
     * released.
     */
    public final void close() {
    }

    public final void delete() {
        SocioCell.get().mediaManager.dataStore.delete(cacheName);
        SocioCell.get().mediaManager.dataStore.delete(cacheName + "t");
    }

    /**
     * The first call seeds the buffer with any pending record, so writes append to it. Later calls
     * return the same buffer until commit().
     */
    public final OutputStream openOutputStream() throws IOException {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            byte[] pending;
            if ((pending = SocioCell.get().mediaManager.dataStore.load(cacheName + "t")) != null) {
                buffer.write(pending);
            }
        }
        return buffer;
    }
}
