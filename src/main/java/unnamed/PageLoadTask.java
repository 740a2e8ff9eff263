package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This task loads a page.
 */
public final class PageLoadTask implements BackgroundTask, ResourceListener,
        ContextRunnable {

    /**
     * Target view.
     */
    private BaseScreen screen;

    /**
     * Remote resource.
     */
    private ResourceDownload resource;

    /**
     * Active background task, if any.
     */
    public BackgroundTask activeTask;

    /**
     * Target content list.
     */
    private ItemList target;

    /**
     * Style for reset.
     */
    private PropertyMap style;

    /**
     * @param screen Screen to load.
     * @param download File to interpret.
     * @param target List to populate.
     */
    public PageLoadTask(final BaseScreen screen, final ResourceDownload download,
            final ItemList target) {
        this.screen = screen;
        resource = download;
        // The download reports back to this task, which then reruns itself through the view queue.
        resource.listener = this;
        this.target = target;
        if (target != null) {
            style = target.getStyle();
        }
    }

    /**
     * @see ContextRunnable#getView()
     */
    @Override
    public BaseScreen getView() {
        return screen;
    }

    /**
     * Parses the loaded resource into the target list, or requests it
     * when it is not loaded yet.
     */
    public void run() {
        SocioCell.get().viewManager.parser.replacePending = true;
        screen.setState(null);
        // A loaded resource is parsed; otherwise it is requested, and onResult later runs this
        // method again.
        // A request already on its way (a link's, see activeTask) is not sent twice.
        if (resource.resource.isReady()) {
            final BaseScreen previousScreen =
                SocioCell.get().viewManager.parser.screen;
            // The parser's back screen is pointed at this screen for the parse and restored in the
            // finally block, even on failure.
            SocioCell.get().viewManager.parser.screen = screen;
            try {
                final InputStream stream = resource.resource.openInputStream();
                try {
                    SocioCell.get().viewManager.parser.parse(target,
                            new InputStreamReader(stream, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // without the encoding nothing is parsed
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        // ignore close failures
                    }
                }
                // Release happens only after a parse that threw nothing; on failure the resource
                // stays held.
                resource.resource.close();
            } catch (Exception e) {
                // do nothing
            } finally {
                SocioCell.get().viewManager.parser.screen = previousScreen;
            }
        } else if (!isBusy()) {
            resource.send();
        }
        // The pending replace is cleared on both paths, including after a request is sent.
        SocioCell.get().viewManager.parser.replacePending = false;
        // The style captured at construction is reapplied, undoing any change the parse made; it
        // is null when no target list was given.
        if (style != null) {
            target.setStyle(style);
            // The parsed content is shown even where the list was left to be laid out again.
            target.relayout();
        }
    }

    /**
     * @see ResourceListener#onResult(Result)
     */
    public void onResult(Result result) {
        SocioCell.get().viewManager.enqueue(this);
    }

    /**
     * @see BackgroundTask#isBusy()
     */
    public boolean isBusy() {
        if (activeTask != null && activeTask.isBusy()) {
            return true;
        }
        return false;
    }
}
