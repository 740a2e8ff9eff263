package unnamed;

import com.sc.mobile.app.SocioCell;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * This class represents a toggle between a play and a stop command.
 */
public final class PlaybackController extends ItemList
        implements CommandListener2, PlayerListener, Runnable {

    /**
     * Player used for playback.
     */
    private Player2 player = new Player2(this);

    /**
     * Button used to start playback.
     */
    private TextItem playButton = new TextItem(null, "play", AppContext.defaultStyle);

    /**
     * Button used to stop playback.
     */
    private TextItem stopButton = new TextItem(null, "stop", AppContext.defaultStyle);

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
        playButton.setDefaultCommand(SocioCell.COMM_GOTO);
        stopButton.setDefaultCommand(SocioCell.COMM_GOTO);
        playButton.setCommandHandler(this);
        stopButton.setCommandHandler(this);
        addChild(playButton);
    }

    /**
     * @see CommandListener2#onCommand(AppCommand, Widget)
     */
    public final void onCommand(final AppCommand comm, final Widget item) {
        // A play tap while already playing is ignored, so playback is not restarted twice.
        if (item == playButton && !player.isPlaying()) {
            try {
                player.play(source);
                // Play is swapped for stop only after play() returns, so a failing start leaves
                // the play button shown.
                removeChild(playButton);
                addChild(stopButton);
            } catch (Exception e) {
                SocioCell.get().error("error playing", e);
            }
        } else if (item == stopButton) {
            player.stop();
            removeChild(stopButton);
            addChild(playButton);
        }
    }

    /**
     * At the end of the clip stop is swapped back for play, on the display's event thread as a
     * key's command is.
     */
    public final void playerUpdate(final Player p, final String event, final Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            Display.getDisplay(SocioCell.get()).callSerially(this);
        }
    }

    /**
     * Swaps stop for play, unless stop was pressed or another clip plays meanwhile.
     */
    public final void run() {
        if (!player.isPlaying() && indexOfChild(stopButton) != -1) {
            removeChild(stopButton);
            addChild(playButton);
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
