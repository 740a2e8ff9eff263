/*
 * Stand-in for the phone's loudspeaker, for a machine with no sound output (javax.sound.sampled
 * offers no line); it is not the real device and plays nothing. A clip takes as long as its data
 * lasts and then ends as a real player's does; Manager.playTone just takes the tone's time.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Player for a clip read from a stream. Its length comes from the WAV/AU header, else from the
 * data at 16000 bytes a second (128 kbit/s). Started, it runs until stop(), close() or the clip's
 * end, where its listeners get END_OF_MEDIA and it is PREFETCHED again, back at the start.
 */
final class SpeakerPlayer implements Player, Runnable {

    private final String type;
    /** The clip's length in microseconds. */
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    /** Microseconds played before the running start. */
    private long played;
    /** When the running start began. */
    private long started;

    SpeakerPlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        long length;
        try {
            AudioFileFormat clip = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data.toByteArray()));
            length = (long) (clip.getFrameLength() * 1000000.0 / clip.getFormat().getFrameRate());
        } catch (Exception e) {
            length = data.size() * 1000000L / 16000;
        }
        duration = length;
    }

    public synchronized void realize() {
        if (state == UNREALIZED) state = REALIZED;
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() {
        prefetch();
        // A closed player returns here without error, where a MIDP Player throws
        // IllegalStateException.
        if (state != PREFETCHED) return;
        state = STARTED;
        started = System.currentTimeMillis();
        new Thread(this).start();
    }

    public synchronized void stop() {
        if (state != STARTED) return;
        played = getMediaTime();
        state = PREFETCHED;
        notifyAll();
    }

    public synchronized void deallocate() {
        if (state > REALIZED) state = REALIZED;
    }

    public synchronized void close() {
        state = CLOSED;
        notifyAll();
    }

    public synchronized int getState() { return state; }

    public long setMediaTime(long now) throws MediaException { throw new MediaException("the speaker stand-in does not seek"); }

    public synchronized long getMediaTime() {
        return state == STARTED ? Math.min(duration, played + (System.currentTimeMillis() - started) * 1000) : played;
    }

    public long getDuration() { return duration; }

    public String getContentType() { return type; }

    /** The clip plays once. */
    public void setLoopCount(int count) { }

    public void addPlayerListener(PlayerListener listener) { listeners.addElement(listener); }

    public void removePlayerListener(PlayerListener listener) { listeners.removeElement(listener); }

    public Control[] getControls() { return new Control[0]; }

    public Control getControl(String type) { return null; }

    /** Waits out the rest of the clip while it is started; at its end tells the listeners. */
    public void run() {
        synchronized (this) {
            for (long left; state == STARTED && (left = (duration - getMediaTime()) / 1000) > 0;) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (state != STARTED) return;
            state = PREFETCHED;
            played = 0;
        }
        // Only END_OF_MEDIA is sent; MIDP players also report STARTED, STOPPED and CLOSED to their
        // listeners.
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }
}
