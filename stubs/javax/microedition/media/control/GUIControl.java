/*
 * Stand-in for the JSR-135 (MMAPI) API that the host lacks: MicroEmulator 2.0.4 has no
 * javax.microedition.media.control.GUIControl. Only the members the app calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * A control that shows its media in the user interface.
 */
public interface GUIControl extends Control {

    Object initDisplayMode(int mode, Object arg);
}
