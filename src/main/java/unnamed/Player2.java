package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one media source of a page (PlaybackController). play(src) fetches the source through
 * the file cache, from the server if needed, and plays the stored bytes once they are there; the
 * content type is told by the data's first bytes (midi, wav, au, else mpeg). The listener hears
 * the player's events, such as its end.
 */
public final class Player2 implements ResourceListener {

    private final PlayerListener listener;
    private Player player;
    /** The file being fetched to play, null once played or stopped. */
    private Result wanted;

    public Player2(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(String src) {
        // Stopping first closes any earlier player and clears wanted, so an earlier fetch that
        // finishes late is ignored.
        stop();
        wanted = SocioCell.get().mediaManager.openFile(src);
        new ResourceDownload(wanted, this).send();
    }

    /**
     * Plays the fetched file, unless playback was stopped or replaced meanwhile.
     */
    public synchronized void onResult(Result file) {
        // Only the file of the latest play() is accepted. A late result, or one that arrives after
        // stop(), is dropped.
        if (file == null || file != wanted) {
            return;
        }
        wanted = null;
        try {
            InputStream head = file.openInputStream();
            byte[] magic = new byte[4];
            // A read of fewer than 4 bytes leaves zeros in the array, which gives the mpeg
            // default.
            head.read(magic);
            head.close();
            String type = "audio/mpeg";
            if (magic[0] == 'M' && magic[1] == 'T' && magic[2] == 'h' && magic[3] == 'd') {
                type = "audio/midi";
            } else if (magic[0] == 'R' && magic[1] == 'I' && magic[2] == 'F' && magic[3] == 'F') {
                type = "audio/x-wav";
            } else if (magic[0] == '.' && magic[1] == 's' && magic[2] == 'n' && magic[3] == 'd') {
                type = "audio/basic";
            }
            // A second stream is opened so the player gets the data from its first byte.
            player = Manager.createPlayer(file.openInputStream(), type);
            player.addPlayerListener(listener);
            player.start();
        } catch (Exception e) {
            SocioCell.get().error("error playing", e);
        }
    }

    public synchronized void stop() {
        wanted = null;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * True from play() until stop() or the end of the media.
     */
    public boolean isPlaying() {
        // This is true while the source is still being fetched, before any player exists.
        return wanted != null || (player != null && player.getState() == Player.STARTED);
    }
}
