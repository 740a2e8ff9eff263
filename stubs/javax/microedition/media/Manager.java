/*
 * Stand-in for the phone's media manager, for its camera, microphone and loudspeaker:
 * MicroEmulator 2.0.4 has no capture (its createPlayer(String) returns null), and this machine may
 * have no sound output. This copy comes before the emulator's jar on the class path, serves
 * capture:// with CapturePlayer and, where javax.sound.sampled offers no output line, clips and
 * tones with SpeakerPlayer (stand-ins, not the real devices); every other call goes to the
 * emulator's own Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Creates players: capture://video, capture://image and capture://audio here, clips here too when
 * there is no sound output, the rest in the emulator's Manager.
 */
public final class Manager {

    /** The emulator's own Manager, loaded from its jar on first use. */
    private static Class emulator;

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol)) {
            // These are capture device names, not the content types MIDP's Manager gives for a
            // protocol.
            return new String[] {"video", "image", "audio"};
        }
        return (String[]) forwardQuery("getSupportedContentTypes", protocol);
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // A null locator throws NullPointerException here, where MIDP's Manager throws
        // IllegalArgumentException.
        if (locator.startsWith("capture://")) {
            return new CapturePlayer(locator);
        }
        return (Player) forward("createPlayer", new Class[] {String.class}, new Object[] {locator});
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (noSpeaker()) {
            // Any type is accepted here, where MIDP's Manager throws MediaException for one it
            // cannot play.
            return new SpeakerPlayer(stream, type);
        }
        return (Player) forward("createPlayer", new Class[] {InputStream.class, String.class}, new Object[] {stream, type});
    }

    /** With no sound output the tone is silent and only takes its time. */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        if (noSpeaker()) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
            }
            return;
        }
        try {
            forward("playTone", new Class[] {int.class, int.class, int.class},
                    new Object[] {new Integer(note), new Integer(duration), new Integer(volume)});
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** True when javax.sound.sampled offers no line to play sound through. */
    private static boolean noSpeaker() {
        return !AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
    }

    private static Object forwardQuery(String name, String arg) {
        try {
            return forward(name, new Class[] {String.class}, new Object[] {arg});
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Calls the emulator's static Manager method and rethrows what it throws. */
    private static Object forward(String name, Class[] types, Object[] args) throws IOException, MediaException {
        Throwable t;
        try {
            return emulator().getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            t = e.getTargetException();
        } catch (Exception e) {
            t = e;
        }
        if (t instanceof IOException) throw (IOException) t;
        if (t instanceof MediaException) throw (MediaException) t;
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new MediaException(t.toString());
    }

    /**
     * Defines the emulator's Manager and the package-private players it makes from its jar; every
     * other class (Player, Control, MediaException...) is the one the app uses.
     */
    private static synchronized Class emulator() throws ClassNotFoundException {
        if (emulator == null) {
            URL jar = Player.class.getProtectionDomain().getCodeSource().getLocation();
            emulator = new URLClassLoader(new URL[] {jar}, Player.class.getClassLoader()) {
                protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (name.equals("javax.microedition.media.Manager")
                            || name.startsWith("javax.microedition.media.SampledAudioPlayer")
                            || name.startsWith("javax.microedition.media.MidiAudioPlayer")) {
                        Class c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                    return super.loadClass(name, resolve);
                }
            }.loadClass("javax.microedition.media.Manager");
        }
        return emulator;
    }
}
