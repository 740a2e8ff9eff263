package unnamed;

import java.util.Hashtable;

/**
 * Wakes whatever waits for the answer to a request (SocioCell.responseInformer): a waiter is an
 * object put in waiters under the request id; it is notified once the answer is complete and
 * then dropped.
 */
public final class ResponseDispatcher {

    public Hashtable waiters = new Hashtable();

    public void inform(String id, ServerRequest request) {
        // The waiter is removed before it is notified, so each waiter is woken at most once. A
        // later inform for the same id finds nothing.
        Object waiter = waiters.remove(id);
        if (waiter != null) {
            // notifyAll needs the waiter's monitor.
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }
    }
}
