package unnamed;

import java.io.DataOutputStream;

/**
 * Marks the end of the send queue: ServerMessageHandler.next() returns one when nothing waits,
 * and SyncClient ends the payload there.
 */
public final class EndMessage implements Message {

    /**
     * Never called: the payload ends before this message.
     */
    public void writeTo(DataOutputStream out) {
    }
}
