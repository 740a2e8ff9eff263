package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message of type 0 with no content, sent first in each payload while the "startup" option is
 * set. It also tells SyncClient whether an upload is under way: while the server has not yet
 * pulled the whole of a file (MediaWriter sets uploading), the client polls at the shorter of
 * comm-period and upload-idle.
 */
public final class EmptyMessage implements Message {

    static boolean uploading;

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(0);
    }

    /**
     * False while an upload is under way.
     */
    public static boolean isIdle() {
        return !uploading;
    }
}
