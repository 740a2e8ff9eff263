/*
 * Collects free text from a text box, turns it into simple HTML and hands the stored file to a
 * callback. build creates the box and activates the screen. On OK, commandAction turns runs of one
 * line separator into <br/> and runs of two into a new paragraph. It writes the result as UTF-8 to
 * a new media file, records it as the failed post, and passes it to callback.onResult. Cancel,
 * close and back pass null instead.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.OutputStream;

import javax.microedition.lcdui.TextField;

public final class HtmlPostForm extends BaseScreen {

  private TextBoxField textBox;

  private ResourceListener callback;

  public HtmlPostForm(ResourceListener callback) {
    this.callback = callback;
  }

  /**
   * Marks the screen active and drops the text box; build must run again before createModel
   * returns a box.
   */
  public final void reset() {
    active = true;
    textBox = null;
  }

  public final void build() {
    this.active = false;
    // Limited to 1000 characters of any input type.
    textBox = new TextBoxField("Post HTML", "", 1000, TextField.ANY);
    textBox.addCommand(SocioCell.get().COMM_OK);
    textBox.addCommand(SocioCell.get().COMM_CANCEL);
    textBox.setCommandHandler(this);
    textBox.setText("");
    BaseScreen.activate(this);
  }

  public final void commandAction(AppCommand e, Displayable2 d) {
    if (e == SocioCell.get().COMM_OK) {
      // Extra capacity added to the buffer on top of the text length.
      final int LINE_LEN = 10;
      try {
        Result created = SocioCell.get().mediaManager.openFile(OptionsManager.createPushId("text"));
        OutputStream os = created.openOutputStream();

        // format HTML & store
        String data = textBox.getText();
        // In debug mode the text is lowercased before formatting.
        if (SocioCell.get().optionsManager.isDebug()) {
          data = data.toLowerCase();
        }
        StringBuffer sb = new StringBuffer(data.length() + LINE_LEN);

        int last = 0;
        int newline = 0;
        // Falls back to "\n" when the platform reports no separator.
        String separator = System.getProperty("line.separator");
        if (separator == null) {
          separator = "\n";
        }

        sb.append("<p>");
        // Example with separator "\n": "a\n\nb\nc" gives a paragraph break after a and <br/> after
        // b, yielding "<p>a</p><p>b<br/>c</p>". Three separators in a row give a paragraph break
        // followed by a <br/>.
        while ((newline = data.indexOf(separator, last)) >= 0) {
          if (data.indexOf(separator, newline + separator.length()) == newline + separator.length()) {
            sb.append(data.substring(last, newline)); // append previous block
            sb.append("</p><p>");
            // Skips both separators of the pair.
            last = newline + (separator.length() << 1); // skip extra newline
          } else {
            sb.append(data.substring(last, newline));
            sb.append("<br/>");
            last = newline + separator.length();
          }
        }
        // Whatever follows the last separator, possibly empty, closes the final paragraph.
        sb.append(data.substring(last));
        sb.append("</p>");

        os.write(sb.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        created.close();
        created.commit();

        // now store failed post
        SocioCell.get().optionsManager.setOption("failedPost", created.name);
        SocioCell.get().optionsManager.setOption("failedType", "text");
        // post file

        this.callback.onResult(created);

      } catch (Exception x) {
        SocioCell.get().appManager.error("create text", x);
      }

    } else if (e == SocioCell.get().COMM_CANCEL) {
      // Null tells the callback that nothing was created.
      this.callback.onResult(null);
    }
  }

  /**
   * close and back act like Cancel; every other reference goes to the base screen.
   */
  public final ScriptObject call(String ref, ScriptObject args) {
    if ("close".equals(ref) || "back".equals(ref)) {
      this.callback.onResult(null);
      return null;
    }
    return super.call(ref, args);
  }

  public final ContainerScreen createModel() {
    return this.textBox;
  }

}
