/*
 * Stand-in for the phone's camera and microphone, which the host (MicroEmulator 2.0.4) lacks; it
 * is not the real device. The camera shows nothing on the screen and its snapshot is a drawn test
 * picture with the time; the microphone records a generated tone as long as the recording.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Player for capture://video and capture://image (VideoControl: getSnapshot gives a 320x240 PNG)
 * and capture://audio[?...&rate=r] (RecordControl and VolumeControl: commit writes an 8-bit mono
 * PCM WAV of a 440 Hz tone at rate r, default 8000, whatever encoding was asked for).
 */
final class CapturePlayer implements Player, VideoControl, RecordControl, VolumeControl {

    private final boolean audio;
    private final int rate;
    private int state = UNREALIZED;
    private int displayWidth = 320;
    private int displayHeight = 240;
    private int level = 100;
    private boolean muted;
    private OutputStream recordStream;
    private String recordLocation;
    /** When the running recording began, 0 when none runs. */
    private long recordStart;
    /** Milliseconds recorded since the last commit. */
    private long recorded;

    CapturePlayer(String locator) throws MediaException {
        audio = locator.startsWith("capture://audio");
        if (!audio && !locator.startsWith("capture://video") && !locator.startsWith("capture://image")) {
            throw new MediaException("no capture device " + locator);
        }
        int i = locator.indexOf("rate=");
        int end = locator.indexOf('&', i);
        rate = i < 0 ? 8000 : Integer.parseInt(locator.substring(i + 5, end < 0 ? locator.length() : end));
    }

    public void realize() {
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() {
        prefetch();
        // Unlike a MIDP Player, which throws IllegalStateException once closed, this stub starts a
        // closed player again.
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        if (state > REALIZED) state = REALIZED;
    }

    public void close() { state = CLOSED; }

    public int getState() { return state; }

    public long setMediaTime(long now) throws MediaException { throw new MediaException("live capture"); }

    public long getMediaTime() { return TIME_UNKNOWN; }

    public long getDuration() { return TIME_UNKNOWN; }

    public String getContentType() { return audio ? "audio/x-wav" : "image/png"; }

    /** Capture does not loop, and the stand-in sends no player events. */
    public void setLoopCount(int count) { }

    public void addPlayerListener(PlayerListener listener) { }

    public void removePlayerListener(PlayerListener listener) { }

    public Control[] getControls() { return new Control[] {this}; }

    /** VideoControl for the camera; RecordControl and VolumeControl for the microphone. */
    public Control getControl(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        boolean has = audio ? name.equals("RecordControl") || name.equals("VolumeControl") : name.equals("VideoControl");
        return has ? this : null;
    }

    /** Direct video only, and no preview is drawn: nothing to return or show. */
    public Object initDisplayMode(int mode, Object arg) { return null; }

    public void setVisible(boolean visible) { }

    public void setDisplayLocation(int x, int y) { }

    /**
     * This answers before initDisplayMode too, where VideoControl throws IllegalStateException.
     */
    public int getDisplayWidth() { return displayWidth; }

    public int getDisplayHeight() { return displayHeight; }

    public void setDisplaySize(int width, int height) {
        // Non-positive sizes are kept as given, where VideoControl throws IllegalArgumentException
        // for them.
        displayWidth = width;
        displayHeight = height;
    }

    /** A PNG whatever type is asked for: colour bars and the time. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int[] bars = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(new Color(bars[i]));
            g.fillRect(i * 40, 0, 40, 180);
        }
        g.setColor(Color.WHITE);
        g.drawString("camera stand-in", 10, 204);
        g.drawString(new Date().toString(), 10, 224);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }

    public void setRecordLocation(String locator) { recordLocation = locator; }

    public void setRecordStream(OutputStream stream) { recordStream = stream; }

    public void startRecord() {
        // Time counts from here whether or not the player is started; a MIDP RecordControl records
        // only while its player is started.
        if (recordStart == 0) recordStart = System.currentTimeMillis();
    }

    public void stopRecord() {
        if (recordStart != 0) recorded += System.currentTimeMillis() - recordStart;
        recordStart = 0;
    }

    /** Writes the recording to the stream (left open) or to the file location, then starts anew. */
    public void commit() throws IOException {
        stopRecord();
        if (recordStream != null) {
            writeWav(recordStream);
        } else {
            FileConnection file = (FileConnection) Connector.open(recordLocation, Connector.READ_WRITE);
            try {
                if (file.exists()) file.truncate(0);
                else file.create();
                OutputStream out = file.openOutputStream();
                writeWav(out);
                out.close();
            } finally {
                file.close();
            }
        }
        recorded = 0;
    }

    private void writeWav(OutputStream stream) throws IOException {
        int n = (int) (rate * recorded / 1000);
        DataOutputStream out = new DataOutputStream(stream);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate)); // bytes per second
        out.writeShort(Short.reverseBytes((short) 1)); // bytes per sample
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        byte[] samples = new byte[n];
        for (int i = 0; i < n; i++) {
            samples[i] = (byte) (128 + (muted ? 0 : level) * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        out.write(samples);
        out.flush();
    }

    public void setMute(boolean mute) { muted = mute; }

    public boolean isMuted() { return muted; }

    /** The level sets the loudness of the recorded tone. */
    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() { return level; }
}
