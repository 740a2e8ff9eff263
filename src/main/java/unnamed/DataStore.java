/*
 * Maps string keys to records in an MIDP record store and keeps the key-to-record index as a
 * serialized blob in record 1. The constructor opens or creates the store. It then either writes
 * an empty index as the first record or reads the stored index into two maps. save adds or
 * overwrites records, and it marks the index dirty when a key is new. delete and clearAll also set
 * dirty, while flush rewrites record 1 and clears it. Most failures are reported to the app's
 * error handler or swallowed; only clearAll throws.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class DataStore {
    public RecordStore store;
    /**
     * Key to Integer record ID; this is the map serializeIndex writes out.
     */
    AttributeMap keyToRecord = new AttributeMap();
    /**
     * Reverse map from Integer record ID to key, filled on load and by save.
     */
    AttributeMap recordToKey = new AttributeMap();
    /**
     * Set when the in-memory index differs from record 1; cleared by flush.
     */
    public boolean dirty;
    private TimerTask writeTask = new PollTask(this);

    public DataStore(String name) {
        try {
            try {
                // Opens without creating first; if that throws, the store is created.
                store = RecordStore.openRecordStore(name, false);
            } catch (Exception e) {
                store = RecordStore.openRecordStore(name, true);
            }

            // A new store gets the empty index as its first record, and RMS numbers records from
            // 1, so the index lands in record 1.
            if (store.getNumRecords() == 0) {
                byte[] index = serializeIndex();
                store.addRecord(index, 0, index.length);
                dirty = true;
            } else {
                // Index layout: an int count, then that many pairs of a UTF key and an int record
                // ID.
                DataInputStream input = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                int count = input.readInt();

                for (int i = 0; i < count; i++) {
                    String key = input.readUTF();
                    int record = input.readInt();

                    keyToRecord.put(key, new Integer(record));
                    recordToKey.put(new Integer(record), key);
                }
            }
        } catch (Exception e) {
            SocioCell.get().appManager.error("open database", e);
        }

        // Runs writeTask once, 30 seconds after opening, even if opening failed.
        SocioCell.get().timer.schedule(writeTask, 30000);
    }

    /**
     * Writes the layout the constructor reads, in keys() order; e.g. keys a->2 and b->3 become int
     * 2, UTF a, int 2, UTF b, int 3. On IOException it returns an empty array.
     */
    private byte[] serializeIndex() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bout);

            Object[] keys = keyToRecord.keys();

            output.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {
                output.writeUTF((String) keys[i]);
                output.writeInt(((Integer) keyToRecord.get(keys[i])).intValue());
            }

            return bout.toByteArray();
        } catch (IOException ioe) {
            SocioCell.get().appManager.error("write database", ioe);
            return new byte[0];
        }
    }

    /**
     * A new key gets a fresh record from addRecord and goes into both maps, which dirties the
     * index. A known key overwrites its record in place and leaves the index unchanged.
     */
    public synchronized final void save(String key, byte[] content) {
        try {
            int recordId;
            Integer existing = (Integer) keyToRecord.get(key);
            if (existing == null) {
                Integer record = new Integer(
                        store.addRecord(content, 0, content.length));

                keyToRecord.put(key, record);
                recordToKey.put(record, key);

                dirty = true;
            } else // exists
            {
                recordId = existing.intValue();

                store.setRecord(recordId, content, 0, content.length);
            }
        } catch (Exception e) {
            SocioCell.get().appManager.error("save in data store", e);
        }
    }

    /**
     * For an unknown key the lookup is null and unboxing it throws; like any store error, this
     * yields an empty array.
     */
    public final byte[] load(String key) {
        try {
            int recordId = ((Integer) keyToRecord.get(key)).intValue();

            return store.getRecord(recordId);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * dirty is cleared even when setRecord fails.
     */
    public synchronized final void flush() {
        byte[] index = serializeIndex();
        try {
            store.setRecord(1, index, 0, index.length);
        } catch (RecordStoreException e) {
            SocioCell.get().appManager.error("save database", e);
        }
        dirty = false;
    }

    /**
     * Deletes each indexed record and drops its key from keyToRecord. The first failure propagates
     * and leaves the remaining keys in place.
     */
    public synchronized final void clearAll() throws RecordStoreException {
        Object[] keys = keyToRecord.keys();

        for (int i = 0; i < keys.length; i++) {
            int recordId = ((Integer) keyToRecord.get(keys[i])).intValue();

            store.deleteRecord(recordId);
            keyToRecord.remove(keys[i]);
        }

        dirty = true;
    }

    /**
     * Returns the stored byte size, or 0 for an unknown key or a store error.
     */
    public final int getRecordSize(String key) {
        if (keyToRecord.containsKey(key)) {
            try {
                int rec = ((Integer) keyToRecord.get(key)).intValue();
                rec = store.getRecordSize(rec);
                return rec;
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Unknown keys are ignored and store errors are swallowed. dirty is set before deleteRecord,
     * so it stays set even if the deletion throws.
     */
    public synchronized final void delete(String key) {
        if (keyToRecord.containsKey(key)) {
            try {
                // look up the record before the key is dropped from the index
                int rec = ((Integer) keyToRecord.get(key)).intValue();
                keyToRecord.remove(key);
                dirty = true;
                store.deleteRecord(rec);
            } catch (Exception e) {
            }
        }
    }
}
