/*
 * Rebuilds a screen that is not active by calling its reset and then its build.
 */
package unnamed;

public final class RenderTask implements ContextRunnable
{
    private BaseScreen target;
    private boolean restart = true;


    public RenderTask(BaseScreen view)
    {
        this.target = view;
    }


    /**
     * Here restart is false, so the page is not reset and the screen is built without focus.
     */
    public RenderTask(BaseScreen view, boolean b)
    {
        this.target = view;
        this.restart = false;
    }


    public final BaseScreen getView()
    {
        return this.target;
    }


    public final void run()
    {
        // An active screen is left alone.
        if (this.target.isActive())
        {
            return;
        }

        // With restart, a ready page of a PageScreen is deleted first, and focused is true only
        // while reset and build run.
        if (this.restart && this.target instanceof PageScreen && 
                ((PageScreen) target).page.isReady())
        {
            ((PageScreen) target).page.delete();
        }

        this.target.focused = this.restart;
        this.target.reset();
        this.target.build();
        this.target.focused = false;
    }
}
