/*
 * Menu of buttons for choosing how to supply media, built from a comma-separated list of types.
 * Picking a button saves the current screen and clears the active screen. It then opens the
 * matching editor without history, passing this picker as its listener. The editor later calls
 * onResult. onResult reactivates the saved screen, stores the result's name as the "value"
 * property and runs onSelected.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

public final class MediaPicker extends ItemList implements ResourceListener, CommandListener2 {
    private TextItem photoButton, textButton, drawingButton, audioButton, fileButton;
    private String mediaTypes;
    private String defaultValue;
    public PageLoader onSelected;
    private BaseScreen returnScreen;

    public MediaPicker(String mediaTypes, BaseScreen returnTo, String defaultValue) {
        super(false, AppContext.menuStyle);

        this.defaultValue = defaultValue;
        // A null list defaults to four types; audio is offered only when listed.
        this.mediaTypes = mediaTypes == null ? "photo,text,drawing,file" : mediaTypes;

        // Buttons are added in the order their types appear. Unknown types are skipped, and a
        // repeated type adds another button, leaving the field on the last one.
        Tokenizer tokens = new Tokenizer(this.mediaTypes, ",");
        while (tokens.hasMore) {
            String type = tokens.nextToken().trim();

            if ("audio".equals(type)) {
                audioButton = new TextItem(null, "Audio", AppContext.buttonStyle);
                audioButton.setDefaultCommand(SocioCell.COMM_POST);
                audioButton.setCommandHandler(this);
                addChild(audioButton);
            }
            if ("file".equals(type)) {
                fileButton = new TextItem(null, "File", AppContext.buttonStyle);
                fileButton.setDefaultCommand(SocioCell.COMM_POST);
                fileButton.setCommandHandler(this);
                addChild(fileButton);
            }
            if ("text".equals(type)) {
                textButton = new TextItem(null, "Text/HTML", AppContext.buttonStyle);
                textButton.setDefaultCommand(SocioCell.COMM_POST);
                textButton.setCommandHandler(this);
                addChild(textButton);
            }
            if ("drawing".equals(type)) {
                drawingButton = new TextItem(null, "Drawing", AppContext.buttonStyle);
                drawingButton.setDefaultCommand(SocioCell.COMM_POST);
                drawingButton.setCommandHandler(this);
                addChild(drawingButton);
            }
            if ("photo".equals(type)) {
                photoButton = new TextItem(null, "Photo", AppContext.buttonStyle);
                photoButton.setDefaultCommand(SocioCell.COMM_POST);
                photoButton.setCommandHandler(this);
                addChild(photoButton);
            }
        }

        // The default text replaces the button label only when no comma appears past the first
        // character, as with a single type such as "photo"; "photo,text" keeps the labels.
        if (this.defaultValue != null && this.mediaTypes.indexOf(',') <= 0) {
            if (audioButton != null) {
                audioButton.setShownText(this.defaultValue);
            }
            if (drawingButton != null) {
                drawingButton.setShownText(this.defaultValue);
            }
            if (fileButton != null) {
                fileButton.setShownText(this.defaultValue);
            }
            if (photoButton != null) {
                photoButton.setShownText(this.defaultValue);
            }
            if (textButton != null) {
                textButton.setShownText(this.defaultValue);
            }
        }
    }

    /**
     * w is the widget that fired. A null w counts as cancel and feeds the file named by the
     * failedPost option straight to onResult, without opening an editor.
     */
    public final void onCommand(AppCommand cmd, Widget w) {
        returnScreen = SocioCell.get().viewManager.currentScreen;
        // The editor is activated with no active screen, so this page is not reset under it.
        SocioCell.get().viewManager.activeScreen = null;

        if (w == drawingButton) {
            BaseScreen.showWithoutHistory(new DrawingSurface(this));
        } else if (w == photoButton) {
            BaseScreen.showWithoutHistory(new PhotoScreen(this));
        } else if (w == textButton) {
            BaseScreen.showWithoutHistory(new HtmlPostForm(this));
        } else if (w == null) // cancel
        {
            onResult(SocioCell.get().mediaManager.openFile(SocioCell.get().optionsManager.getOption("failedPost")));
        } else if (w == audioButton) {
            BaseScreen.showWithoutHistory(new AudioRecorder(this));
        } else if (w == fileButton) {
            BaseScreen.showWithoutHistory(new FileBrowser(this, mediaTypes));
        }
    }

    public final void onResult(Result result) {
        SocioCell.get().viewManager.currentScreen = returnScreen;
        BaseScreen.activate(returnScreen);
        // A null result only returns to the saved screen; onSelected must be set before a non-null
        // result arrives.
        if (result != null) {
            setProperty("value", result.name);
            onSelected.run();
        }
    }
}
