/*
 * Stand-in for the JSR-135 (MMAPI) API that the host lacks: MicroEmulator 2.0.4 has no
 * javax.microedition.media.control.RecordControl. Only the members the app calls are declared.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Records what a player plays (or captures) to a location or a stream.
 */
public interface RecordControl extends Control {

    void setRecordLocation(String locator) throws IOException, MediaException;

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
