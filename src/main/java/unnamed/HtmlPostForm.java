package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.OutputStream;

public final class HtmlPostForm extends BaseScreen {

  private TextBoxField form;

  private ResourceListener callback;

  public HtmlPostForm(ResourceListener callback) {
    this.callback = callback;
  }

  public final void reset() {
    active = true;
    form = null;
  }

  public final void build() {
    this.active = false;
    form = new TextBoxField("Post HTML", "", 1000, 0);
    form.addCommand(SocioCell.get().COMM_OK);
    form.addCommand(SocioCell.get().COMM_CANCEL);
    form.setCommandHandler(this);
    form.setText("");
    BaseScreen.activate(this);
  }

  public final void commandAction(AppCommand e, Displayable2 d) {
    if (e == SocioCell.get().COMM_OK) {
      final int LINE_LEN = 10;
      try {
        Result created = SocioCell.get().mediaManager.openFile(OptionsManager.createPushId("text"));
        OutputStream os = created.openOutputStream();

        // format HTML & store
        String data = form.getText();
        if (SocioCell.get().optionsManager.isDebug()) {
          data = data.toLowerCase();
        }
        StringBuffer sb = new StringBuffer(data.length() + LINE_LEN);

        int last = 0;
        int newline = 0;
        String s = System.getProperty("line.separator");
        if (s == null) {
          s = "\n";
        }

        sb.append("<p>");
        while ((newline = data.indexOf(s, last)) >= 0) {
          if (data.indexOf(s, newline + s.length()) == newline + s.length()) {
            sb.append(data.substring(last, newline)); // append previous block
            sb.append("</p><p>");
            last = newline + (s.length() << 1); // skip extra newline
          } else {
            sb.append(data.substring(last, newline));
            sb.append("<br/>");
            last = newline + s.length();
          }
        }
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
      this.callback.onResult(null);
    }
  }

  public final ScriptObject call(String ref, ScriptObject args) {
    if ("close".equals(ref) || "back".equals(ref)) {
      this.callback.onResult(null);
      return null;
    }
    return super.call(ref, args);
  }

  public final ContainerScreen createModel() {
    return this.form;
  }

}
