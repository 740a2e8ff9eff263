/*
 * Runs its PageLoader from a timer only while the loader's context exists, is not active, and
 * still contains the loader's owner item.
 */
package unnamed;

import java.util.TimerTask;

public final class TimerCallbackTask extends TimerTask
{
   private PageLoader owner;
   
   public TimerCallbackTask(PageLoader owner)
   {
      this.owner = owner;
   }
   
   public final void run()
   {
      if (owner.context != null)
      {
         if (!owner.context.isActive() && owner.context.containsItem(owner.owner))
            owner.run();
      }
   }
}
