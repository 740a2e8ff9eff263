package unnamed;

/**
 * Runs the owner's exit on its own thread, then clears the repeat count and exit request.
 */
final class FlushThread extends Thread
{
    private MainCanvas owner;


    FlushThread(MainCanvas owner)
    {
        this.owner = owner;
    }


    public final void run()
    {
        this.owner.exitApp();

        this.owner.repeatCount = 0;
        this.owner.exitRequested = false;
    }
}
