/*
 * Stand-in for the JSR-135 (MMAPI) API that the host lacks: MicroEmulator 2.0.4 has no
 * javax.microedition.media.control.VideoControl. Only the members the app calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Shows video (or a camera's view) and takes snapshots.
 */
public interface VideoControl extends GUIControl {

    int USE_DIRECT_VIDEO = 1;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayLocation(int x, int y);

    byte[] getSnapshot(String imageType) throws MediaException;
}
