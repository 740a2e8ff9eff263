package unnamed;

/**
 * Reshows the owner's canvas on its own thread, then clears the repeat count and reshow request.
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
        this.owner.reshowCanvas();

        this.owner.repeatCount = 0;
        this.owner.reshowRequested = false;
    }
}
