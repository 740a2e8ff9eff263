package unnamed;

import java.util.TimerTask;

/**
 * Timer task that writes a DataStore's index when it has changed.
 */
final class PollTask extends TimerTask {

    private DataStore store;

    PollTask(DataStore store) {
        this.store = store;
    }

    public final void run() {
        // The index is written only when it has changed, so idle runs write nothing.
        if (store.dirty) {
            store.flush();
        }
    }
}
