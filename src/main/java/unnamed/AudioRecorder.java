/*
 * Records audio through the Mobile Media API and hands the result to a ResourceListener. build
 * adds warnings and then shows either a start link or, when a recording exists, the recording
 * form; links in that markup reach call as the actions record, stop and delete. record creates a
 * capture Player, points its RecordControl at a newly opened media store and starts both, and
 * stopRecording undoes this in reverse before showing the start link again. The fields player,
 * recordControl and recording carry this state between calls: a non-null recordControl means
 * capture is running, and a non-null recording means a store is held.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

public final class AudioRecorder extends BaseScreen 
        implements ScriptListener
{
    private Player player;
    /**
     * Non-null only between a successful record and stopRecording; reset and the Back command test
     * it to decide whether capture must be stopped.
     */
    private RecordControl recordControl;
    /**
     * Shown in the rate popup in this order, so the popup's selected index is used directly as an
     * index into this array.
     */
    private static String[] SAMPLE_RATES =
    {
        "96000", 
        "48000", 
        "44100", 
        "22050", 
        "16000", 
        "11025", 
        "8000"
    };

    /**
     * Target store for the captured audio; while it is non-null, build shows the recording form
     * and record refuses to start another capture.
     */
    private Result recording;
    private Form2 screen;
    private ResourceListener listener;
    private ChoiceGroup encodingItem;
    /**
     * Holds the tokens in the same order they were appended to encodingItem, so the popup's
     * selected index picks the matching token.
     */
    private Vector encodings;
    private ChoiceGroup rateItem;
    private GaugeItem volumeItem;


    public AudioRecorder(ResourceListener listener)
    {
        this.listener = listener;
    }


    /**
     * Marks the screen active, clears and releases the form if one was built, and stops any
     * capture still running.
     */
    public final void reset()
    {
        this.active = true;

        if (this.screen != null)
        {
            this.screen.refresh();
            this.screen.disposeResources();
            this.screen.release();
        }

        if (this.recordControl != null)
        {
            this.stopRecording();
        }
    }


    /**
     * Rebuilds the form as the recording view: a status line with stop and delete links, then
     * encoding and rate popups and a volume gauge whose changes arrive in handle.
     */
    private void showRecordingForm()
    {
        this.screen.refresh();

        // The shared parser is pointed at this screen before parsing, so the parsed links are
        // bound to it.
        SocioCell.get().viewManager.parser.screen = this;

        ItemList recordItem = new ItemList(false, AppContext.textStyle);

        SocioCell.get().viewManager.parser.parse(
                recordItem, 
                new StringCharReader("<div>recording. </div>" + 
                "<div><a onclick='view.stop()'>stop and post</a>" + 
                "<a onclick='view.delete()'>delete</a></div>"));

        this.screen.addItem(recordItem, null);

        this.encodingItem = new ChoiceGroup("encoding", Choice.POPUP, 
                AppContext.choiceStyle);
        this.screen.addItem(this.encodingItem, null);

        try
        {
            // Encodings are the space-separated tokens of the audio.encodings system property; if
            // reading them throws, the error is reported and the form is still built, and record
            // then uses a bare locator when the list is null or empty.
            Tokenizer tokens = 
                    new Tokenizer(System.getProperty(
                    "audio.encodings"), " ");
            this.encodings = new Vector();

            while (tokens.hasMore)
            {
                String encoding = tokens.nextToken();
                this.encodings.addElement(encoding);
                this.encodingItem.append(
                        new CheckBoxItem(encoding, null, Choice.POPUP),
                        AppContext.optionStyle);
            }
        }
        catch (Exception err)
        {
            SocioCell.get().error(
                    "seems the phone doesn\'t support recording, " + 
                    "but try anyway.", err);
        }

        this.rateItem = new ChoiceGroup("bitrate", Choice.POPUP, 
                AppContext.choiceStyle);
        this.screen.addItem(this.rateItem, null);

        for (String rate : SAMPLE_RATES)
        {
            this.rateItem.append(rate, null, 
                    AppContext.optionStyle);
        }

        this.volumeItem = new GaugeItem(
                "volume", true, 100, 20, AppContext.gaugeStyle);
        this.volumeItem.setListener(this);
        this.screen.addItem(this.volumeItem, null);
    }


    private void showRecordMenu()
    {
        this.screen.refresh();

        SocioCell.get().viewManager.parser.screen = this;

        ItemList recordItem = new ItemList(false, AppContext.textStyle);

        SocioCell.get().viewManager.parser.parse(
                recordItem, 
                new StringCharReader(
                "<div><a onclick='view.record()'>start " + 
                "recording</a>"));

        this.screen.addItem(recordItem, null);
    }


    /**
     * Creates a fresh form with a Back command and activates it; active is cleared here and set
     * again by reset.
     */
    public final void build()
    {
        this.active = false;

        this.screen = new Form2(
                "Record Audio", AppContext.formStyle);
        this.screen.addCommand(SocioCell.get().COMM_BACK);
        this.screen.setCommandHandler(this);

        BaseScreen.activate(this);

        // Only an explicit "false" value gives the warning; a missing property gives none.
        if ("false".equals(
                System.getProperty("supports.audio.capture")))
        {
            this.screen.addTextItem(
                    "Your phone doesn\'t support recording audio.", 
                    AppContext.warningStyle);
        }

        if (SocioCell.get().mediaManager.storageRoot == null)
        {
            this.screen.addTextItem(
                    "recording into memory can cause out of memory " + 
                    "error or problematic result.", 
                    AppContext.textStyle);
        }

        if (this.recording != null)
        {
            this.showRecordingForm();
        }
        else
        {
            this.showRecordMenu();
        }
    }


    /**
     * Back stops a running capture, deletes and forgets the recording and reports null to the
     * listener; an exception anywhere in that block is ignored and onResult(null) still runs.
     */
    public final void commandAction(AppCommand c, Displayable2 d)
    {
        if (c == SocioCell.get().COMM_BACK)
        {
            try
            {
                if (this.recordControl != null)
                {
                    this.stopRecording();
                }
                this.recording.delete();
                this.recording = null;
            }
            catch (Exception err) {}

            this.listener.onResult(null);

            return;
        }

        super.commandAction(c, d);
    }


    /**
     * record starts a capture, stop ends it and passes the store to the listener, delete ends it
     * and discards the store, and any other action goes to the superclass. The three handled
     * actions return null.
     */
    public final ScriptObject call(String action, 
            ScriptObject model)
    {
        if ("record".equals(action))
        {
            if (this.recording != null)
            {
                SocioCell.get().error("already " + 
                        "recording", new Exception());
                return null;
            }

            String query = "";

            if (this.encodings != null && this.encodings.size() > 0)
            {
                query = '?' + 
                        (String) this.encodings.elementAt(
                        this.encodingItem.getSelectedIndex()) + 
                        "&rate=" + 
                        SAMPLE_RATES[this.rateItem.getSelectedIndex()];
            }

            try
            {
                this.player = Manager.createPlayer("capture://audio" + query);
                this.player.realize();
                this.recordControl = 
                        (RecordControl) this.player.getControl(
                        "RecordControl");
                this.recording = SocioCell.get().mediaManager.openFile(
                        OptionsManager.createPushId("audio"));

                // A file-backed store has its file created and is closed, and the recorder then
                // writes to the file's URL; any other store is closed and the recorder writes to
                // its output stream.
                if (this.recording instanceof FileStore)
                {
                    ((FileStore) this.recording).
                            getConnection().create();
                }

                this.recording.close();

                if (this.recording instanceof FileStore)
                {
                    this.recordControl.setRecordLocation(((FileStore) this.
                            recording).getConnection().getURL());
                }
                else
                {
                    this.recordControl.setRecordStream(this.recording.openOutputStream());
                }

                // A RecordControl records only while its Player is started, so the player starts
                // before startRecord.
                this.player.start();
                this.recordControl.startRecord();
                this.showRecordingForm();
            }
            catch (Exception err)
            {
                // On failure the player is closed if it was created and all three state fields are
                // cleared, so a later record is not refused.
                if (this.player != null)
                {
                    this.player.close();
                }
                this.player = null;
                this.recordControl = null;
                this.recording = null;
                SocioCell.get().error(
                        "record audio", err);
            }
        }
        else if ("stop".equals(action))
        {
            this.stopRecording();
            this.listener.onResult(
                    this.recording);
        }
        else
        {
            if (!"delete".equals(action))
            {
                return super.call(action, model);
            }

            this.stopRecording();
            this.recording.delete();
            this.recording = null;
        }

        return null;
    }


    /**
     * Stops and commits the recorder, stops and closes the player, closes and commits the store,
     * clears the recorder references and shows the start link. If a step throws, the error is
     * reported and the later steps, clearing included, are skipped.
     */
    private void stopRecording()
    {
        try
        {
            this.recordControl.stopRecord();
            this.recordControl.commit();
            this.player.stop();
            this.player.close();
            this.recording.close();
            this.recording.commit();
            this.recordControl = null;
            this.player = null;
            this.showRecordMenu();
        }
        catch (Exception err)
        {
            SocioCell.get().error(
                    "record audio", err);
        }
    }


    /**
     * Called on gauge changes; MMAPI volume levels run from 0 to 100, and a capture player must
     * exist.
     */
    public final void handle(Widget w)
    {
        ((VolumeControl) this.player.getControl(
                "VolumeControl")).setLevel(
                this.volumeItem.getLevel());
    }


    public final ContainerScreen createModel()
    {
        return 
                this.screen;
    }
}
