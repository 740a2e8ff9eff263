package unnamed;

import java.util.TimerTask;

/**
 * Timer task that starts the next sync run after the idle wait.
 */
final class DelayedRunTask extends TimerTask {

    private SyncClient client;

    DelayedRunTask(SyncClient client) {
        this.client = client;
    }

    public final void run() {
        new Thread(client).start();
    }
}
