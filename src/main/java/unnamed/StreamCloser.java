package unnamed;

import java.util.TimerTask;

/**
 * Timer task that closes a sync run's connection when the run takes longer than 30 seconds, so
 * a stalled read ends with an error.
 */
final class StreamCloser extends TimerTask {

    private SyncClient client;

    StreamCloser(SyncClient client) {
        this.client = client;
    }

    public final void run() {
        try {
            // Closing from the timer thread makes the run's blocked read throw; a failure to close
            // is ignored.
            client.connection.close();
        } catch (Exception e) {
        }
    }
}
