package unnamed;

import com.sc.mobile.app.SocioCell;

/**
 * This class represents a toggle between a play and a stop command.
 */
public final class PlaybackController extends ItemList
        implements CommandListener2 {

    /**
     * Player used for playback.
     */
    private Player2 player;

    /**
     * Command used to start playback.
     */
    private TextItem playCommand = new TextItem(null, "play", AppContext.defaultStyle);

    /**
     * Command used to stop playback.
     */
    private TextItem stopCommand = new TextItem(null, "stop", AppContext.defaultStyle);

    /**
     * Source to play.
     */
    private String source;

    /**
     * Default constructor.
     */
    public PlaybackController() {
        // The list starts non-selectable in the shared default style; the second argument is the
        // style applied to it.
        super(false, AppContext.defaultStyle);
        playCommand.loadClass(SocioCell.COMM_GOTO);
        stopCommand.loadClass(SocioCell.COMM_GOTO);
        playCommand.setListener(this);
        stopCommand.setListener(this);
        addItem(playCommand);
    }

    /**
     * @see CommandListener2#onCommand(AppCommand, Widget)
     */
    public final void onCommand(final AppCommand comm, final Widget item) {
        // A play tap while already playing is ignored, so playback is not restarted twice.
        if (item == playCommand && !player.isPlaying()) {
            try {
                player.play(source);
                // Play is swapped for stop only after play() returns, so a failing start leaves
                // the play command shown.
                removeItem(playCommand);
                addItem(stopCommand);
            } catch (Exception e) {
                SocioCell.get().error("error playing", e);
            }
        } else if (item == stopCommand) {
            // Stopping only swaps the commands back; the player itself is not told to stop here.
            removeItem(stopCommand);
            addItem(playCommand);
        }
    }

    /**
     * Set the source to play.
     * @param sourceFile Original source file.
     */
    public final void setSource(final String sourceFile) {
        this.source = sourceFile;
    }
}
