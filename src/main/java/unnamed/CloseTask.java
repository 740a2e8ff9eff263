/*
 * Timer task that closes the owner fetcher's connection when it runs, ignoring any exception from
 * the close.
 */
package unnamed;

import java.util.TimerTask;

final class CloseTask extends TimerTask
{
    private DirectSocketFetcher owner;


    CloseTask(DirectSocketFetcher owner)
    {
        this.owner = owner;
    }


    public final void run()
    {
        try
        {
            this.owner.connection.close();
        }
        catch (Exception err) {}
    }
}
