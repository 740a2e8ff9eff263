/*
 * Timer task that passes a request to the response informer under its request id, then removes it
 * from the server connection.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.TimerTask;

public final class ResponseTask extends TimerTask
{
    private ServerRequest request;


    public ResponseTask(ServerRequest request)
    {
        this.request = request;
    }


    public final void run()
    {
        SocioCell.get().responseInformer.inform(
                this.request.requestId, this.request);
        SocioCell.get().serverConnection.remove(
                this.request);
    }
}
