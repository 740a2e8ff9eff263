package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.TimerTask;

/**
 * Passes a finished request to the response informer, then removes it from the server connection.
 */
public final class ResponseTask extends TimerTask
{
    private ServerRequest task;


    public ResponseTask(ServerRequest request)
    {
        this.task = request;
    }


    public final void run()
    {
        SocioCell.get().responseInformer.inform(
                this.task.requestId, this.task);
        SocioCell.get().serverConnection.remove(
                this.task);
    }
}
