/*
 * Applies markup attributes, held in an AttributeMap, to widgets and links on the parser's current
 * screen, and offers static string helpers. applyAttributes copies properties and resolves option
 * or script values. applyResourceAttributes turns href and submit into onclick entries and starts
 * downloads, sharing them through the screen's pendingEvents. bindEvents builds PageLoader links
 * and registers this object, so handle and onCommand can run them later. Because
 * applyResourceAttributes writes onclick and id into the map, bindEvents only sees those values if
 * it is called afterwards with the same map. split, wrapText, wrapLine and truncateText split,
 * wrap and truncate text by font width; replaceAll substitutes text.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class MarkupBinder implements CommandListener2, ScriptListener {

  /**
   * Supplies the screen, current target and element stack that all instance methods read.
   */
  private PageParser parser;

  public MarkupBinder(PageParser parent) {
    this.parser = parent;
  }

  public final void applyAttributes(Widget item, AttributeMap attr) {
    // the predictive attribute is read but has no effect
    "false".equals(attr.get("predictive"));

    // custom attributes
    if (attr.containsKey("stop")) {
      // Only the presence of stop matters; onCommand later checks it to set the parser's
      // stopRequested.
      item.setProperty("stop", Boolean.TRUE);
    }
    if (attr.containsKey("behavior")) {
      item.setProperty("behavior", attr.get("behavior"));
    }
    if (attr.containsKey("interface")) {
      item.setProperty("interface", attr.get("interface"));
    }
    if (attr.containsKey("component")) {
      item.setProperty("component", attr.get("component"));
    }
    if (attr.containsKey("listen")) {
      item.setProperty("listen", attr.get("listen"));
    }

    // base attributes
    if (attr.containsKey("id")) {
      // With duplicate ids the first item keeps the name, but every item still gets its own id
      // property.
      if (!((BaseScreen) parser.screen).namedItems.containsKey(attr.get("id"))) {
        ((BaseScreen) parser.screen).namedItems.put(attr.get("id"), item);
      }
      item.setProperty("id", attr.get("id"));
    }
    if (attr.containsKey("name")) {
      item.setProperty("name", attr.get("name"));
    }
    // checked is true only for the literal value "selected"; a later checked attribute overrides
    // it.
    if (attr.containsKey("selected") && item instanceof CheckBoxItem) {
      ((CheckBoxItem) item).checked = "selected".equals(attr.get("selected"));
    }
    // Check boxes take the label as shown text; media pickers ignore it.
    if (attr.containsKey("label") && item instanceof CheckBoxItem) {
      ((CheckBoxItem) item).setShownText((String) attr.get("label"));
    } else if (attr.containsKey("label") && !(item instanceof MediaPicker)) {
      item.setText((String) attr.get("label"));
    }
    if (attr.containsKey("size") && item instanceof ImageElement) {
      ((ImageElement) item).setMaxSize((String) attr.get("size"));
    }
    if (attr.containsKey("action")) {
      item.setProperty("action", attr.get("action"));
    }
    if (CheckBoxItem.class.isAssignableFrom(item.getClass()) && attr.containsKey("checked")) {
      ((CheckBoxItem) item).checked = "checked".equals(attr.get("checked"));
    }
    if (attr.containsKey("value")) {
      String value = (String) attr.get("value");
      // "${user}" reads option user, and a missing option becomes an empty string.
      if (value.startsWith("${")) {
        // replace with option
        String name = value.substring(2, value.length() - 1);
        value = SocioCell.get().optionsManager.getOption(name);
        if (value == null) {
          value = "";
        }
      } else if (value.startsWith("$")) {
        // evaluate script
        String script = value.substring(1);
        ScriptRunner runner = new ScriptRunner(script, this.parser.screen);
        ScriptObject obj = runner.parseExpression();
        if (obj != null && obj.value() != null) {
          value = obj.value().text;
        } else {
          value = "";
        }
      }
      // The value goes to the widget-specific setter, or to a generic value property for other
      // widgets.
      if (item instanceof TextInput2) {
        ((TextInput2) item).setValue(value);
      } else if (item instanceof DateItem) {
        // A DateItem value must be epoch milliseconds; unparsable text leaves the date unchanged.
        try {
          ((DateItem) item).setDate(new Date(Long.parseLong(value)));
        } catch (Exception e) {
        }
      } else if (item instanceof GotoScreen) {
        ((GotoScreen) item).setView(value);
      } else {
        item.setProperty("value", value);
      }
    }
  }

  /**
   * Later checks override earlier ones: component replaces the url from action, url or href, and
   * call replaces the onclick script. Only url also sets the owner to the current target.
   */
  public final void applyLinkAttributes(PageLoader link, AttributeMap attr) {
    if (attr.containsKey("action")) {
      link.url = (String) attr.get("action");
    }
    if (attr.containsKey("go")) {
      // Loads immediately while attributes are being applied, rather than storing anything for
      // later.
      link.load((String) attr.get("go"));
    }
    if (attr.containsKey("onclick")) {
      link.script = (String) attr.get("onclick");
    } else if (attr.containsKey("url")) {
      link.url = (String) attr.get("url");
      link.owner = this.parser.currentTarget;
    } else if (attr.containsKey("href")) {
      link.url = (String) attr.get("href");
    }
    if (attr.containsKey("form")) {
      // The form name is kept in the link's title, which posting uses as its key.
      link.title = (String) attr.get("form");
    }
    // title and label are read but not applied to the link
    if (attr.containsKey("title")) {
      attr.get("title");
    } else if (attr.containsKey("label")) {
      attr.get("label");
    }
    if (attr.containsKey("call")) {
      link.script = (String) attr.get("call");
    }
    if (attr.containsKey("component")) {
      link.url = (String) attr.get("component");
    }
  }

  /**
   * Apply attributes specific to an embedded resource item.
   */
  public final void applyResourceAttributes(Widget item, AttributeMap attr) {

    // The branch already requires that component is absent, so onclick always becomes
    // view.open('<href>').
    if (attr.containsKey("href") && !attr.containsKey("onclick") && !attr.containsKey("component")) {
      // apply page link
      String onclick = attr.containsKey("component") ? ""
          : "view.open('" + (String) attr.get("href") + "')";
      attr.put("onclick", onclick);
    } else if (attr.containsKey("type") && "submit".equals(attr.get("type")) && !attr.containsKey("onclick")) {
      // apply form post
      String postURL = null;
      // link to containing form
      for (int i = this.parser.stack.elements.size() - 1; i >= 0; --i) {
        Object o = this.parser.stack.elements.elementAt(i);
        Widget container = null;
        if (o instanceof Widget) {
          container = (Widget) o;
          postURL = (String) container.getProperty("target");
        }
        if (postURL != null) {
          // Registers a post link under "post:<form or container id>" in the screen's childItems
          // and points onclick at that key.
          PageLoader link = new PageLoader(this.parser.screen, this.parser.currentTarget);
          link.url = postURL;
          if (attr.containsKey("form")) {
            link.title = (String) attr.get("form");
          } else {
            link.title = (String) container.getProperty("id");
          }
          this.parser.screen.childItems.put("post:" + link.title, link);
          attr.put("onclick", "post:" + link.title);
          break;
        }
      }
      // Binds the submit item to its target, which also becomes its id if none was given.
      if (attr.containsKey("target")) {
        // bind item to form
        item.setProperty("target", attr.get("target"));
        if (!attr.containsKey("id")) {
          // use the target as id
          attr.put("id", attr.get("target"));
        }
      }
    }

    if (attr.containsKey("src") && item instanceof PlaybackController) {
      ((PlaybackController) item).setSource((String) attr.get("src"));
    }

    // directsrc takes precedence over src and uri and streams through a DirectSocketFetcher
    // thread.
    if (attr.containsKey("directsrc") && item instanceof ResourceListener) {
      // datastream

      String directsrc = (String) attr.get("directsrc");
      (new DirectSocketFetcher(directsrc, new ResultTask(this.parser.screen, (ResourceListener) item)))
          .start();

    } else if (attr.containsKey("src") && item instanceof ResourceListener) {
      // load image
      synchronized (this.parser.screen.pendingEvents) {
        if (!this.parser.screen.pendingEvents.containsKey(attr.get("src"))) {

          // open dynamic file URL
          String src = (String) attr.get("src");
          Result file = SocioCell.get().mediaManager.openFile(src);

          // open file
          ResourceDownload request;
          request = new ResourceDownload(file, new ResultTask(this.parser.screen, (ResourceListener) item));
          this.parser.screen.pendingEvents.put(attr.get("src"), request);
          request.send();
        } else {
          ResourceDownload pendingImage = (ResourceDownload) this.parser.screen.pendingEvents
              .get(attr.get("src"));
          // A finished download is delivered at once instead of being added as a listener.
          if (pendingImage.resource.isReady()) {
            (new ResultTask(this.parser.screen, (ResourceListener) item)).onResult(pendingImage.resource);

          } else {

            // register with the pending request
            ResourceListener r = new ResultTask(this.parser.screen, (ResourceListener) item);
            ResourceDownload request = pendingImage;
            // Locks on the owning page's pendingEvents when there is one, otherwise on the request
            // itself, and re-checks readiness inside the lock before registering.
            Object lock = request.page != null ? request.page.pendingEvents : request;
            synchronized (lock) {
              if (request.resource.isReady()) {
                r.onResult(request.resource);
              } else {
                request.listeners.addElement(r);
              }
            }
          }
        }
      }
    } else if (attr.containsKey("uri") && item instanceof ResourceListener) {
      // load linked resource
      // open dynamic file URL
      String uri = (String) attr.get("uri");
      Result file = SocioCell.get().mediaManager.openFile(uri);

      // open file
      ResourceDownload request = new ResourceDownload(file, new ResultTask(this.parser.screen,
          (ResourceListener) item));
      request.send();

    } else if (attr.containsKey("feed") && item instanceof ResourceListener) {
      // feed resources are not loaded here
    }
  }

  /**
   * Bind item to page-handled events.
   */
  public final void bindEvents(Widget item, AttributeMap attr) {
    // The onchange property first holds the script text and is then replaced by the link that
    // handle runs.
    if (attr.containsKey("onchange")) {
      item.setListener(this);
      item.setProperty("onchange", attr.get("onchange"));
      PageLoader link = new PageLoader(this.parser.screen, this.parser.currentTarget);
      link.owner = item;
      applyLinkAttributes(link, attr);
      // Set after applyLinkAttributes so that onchange overrides any onclick or call script.
      link.script = (String) attr.get("onchange");
      item.setProperty("onchange", link);
    }
    if (attr.containsKey("onclick")) {
      item.setCommandHandler(this);
      PageLoader link = new PageLoader(this.parser.screen, this.parser.currentTarget);
      link.owner = item;
      applyLinkAttributes(link, attr);
      // put command
      item.setProperty("onclick", link);
      AppCommand c = null;
      // A title gives an item command with that label; otherwise the shared goto command is used.
      if (attr.containsKey("title")) {
        c = new AppCommand((String) attr.get("title"), Command.ITEM, 1);
      } else {
        c = SocioCell.get().COMM_GOTO;
      }
      item.setDefaultCommand(c);
      // Items without a style, or styled as span, get the default style so they look clickable.
      if ((item.getStyle() == null) || (item.getStyle().name.equals("span"))) {
        item.setStyle(AppContext.defaultStyle);
      }
    }
    if (attr.containsKey("timer")) {
      // run the link after the given delay
      PageLoader link = new PageLoader(this.parser.screen, this.parser.currentTarget);
      link.owner = item;
      applyLinkAttributes(link, attr);
      String delay = (String) attr.get("timer");
      // The timer value must be decimal milliseconds; otherwise parseLong throws to the caller.
      long delayMS = Long.parseLong(delay);
      SocioCell.get().timer.schedule(new TimerCallbackTask(link), delayMS);
    }
    // Runs the link immediately during binding; any failure just ends the method, and onload is
    // the last step anyway.
    if (attr.containsKey("onload")) {
      // don't bother storing
      try {
        PageLoader link = new PageLoader(this.parser.screen, this.parser.currentTarget);
        link.owner = item;
        applyLinkAttributes(link, attr);
        link.script = (String) attr.get("onload");
        link.run();
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Called through setListener; runs the stored onchange link, if there is one.
   */
  public final void handle(Widget item) {
    Object o = item.getProperty("onchange");

    // link to page
    if (o instanceof PageLoader) {
      ((PageLoader) o).run();
    }
  }

  /**
   * A stop property also asks the parser to stop before the onclick link runs.
   */
  public final void onCommand(AppCommand cmd, Widget source) {
    if (source.getProperty("stop") != null) {
      this.parser.stopRequested = true;
    }
    Object o = source.getProperty("onclick");
    if (o instanceof PageLoader) {
      ((PageLoader) o).run();
    }
  }

  public MarkupBinder() {
  }

  /**
   * Splits a string around matches of a given character.
   * 
   * @param line
   *          a string
   * @param ch
   *          the separator
   * @return returns an array of the substrings
   */
  public static String[] split(String line, char ch) {
    char[] chars = line.toCharArray();
    int i = 0;
    int start = 0;
    CommandList tokens = null;
    for (i = 0; i < chars.length; i++) {
      if (chars[i] == ch) {
        if (tokens == null) {
          tokens = new CommandList();
        }
        tokens.add(new String(chars, start, i - start));
        start = i + 1;
      }
    }
    if (tokens == null) {
      return new String[] { line };
    } else {
      tokens.add(new String(chars, start, chars.length - start));
      return (String[]) tokens.toArray(new String[tokens.size]);
    }
  }

  /**
   * Same as split, with each piece trimmed in place.
   */
  public static String[] splitTrimmed(String line, char ch) {
    String[] results = split(line, ch);
    for (int i = 0; i < results.length; ++i) {
      results[i] = results[i].trim();
    }
    return results;
  }

  /**
   * width applies to the first row and nextWidth to every later row. With a non-positive width, or
   * text that fits one row and has no '\n', the text is returned as one row.
   */
  public static String[] wrapText(String text, Font f, int width, int nextWidth, int maxRows,
      String ellipsisText, int ellipsis) {
    if ((width > 0) && (nextWidth > 0)) {
      boolean multiLine = text.indexOf('\n') != -1;
      int lineWidth;
      if ((lineWidth = f.stringWidth(text)) <= width && !multiLine) {
        return new String[] { text };
      }
      char ch = ' ';
      char[] chars;
      int start;
      int lineCount;
      String chunk;
      CommandList textRows = new CommandList();
      if (multiLine) {
        chars = text.toCharArray();
        start = 0;
        lineCount = 0;
        chunk = null;
        // Ends a line at '\n', at "\r\n" (skipping the '\n'), or at the final character. A lone
        // '\r' does not end a line.
        for (int i = 0; i < chars.length; ++i) {
          ch = chars[i];
          int crlf = ch == '\r'
              && i < (chars.length - 1)
              && chars[i + 1] == '\n' ? 1 : 0;
          if (ch == '\n' || i == chars.length - 1 || crlf == 1) {
            lineCount++;
            if (i == chars.length - 1) {
              chunk = new String(chars, start, i + 1 - start);
            } else {
              chunk = new String(chars, start, i - start);
            }
            if ((lineWidth = f.stringWidth(chunk)) <= width) {
              textRows.add(chunk);
              // Stops reading lines once maxRows rows fit as they are; overlong lines go to
              // wrapLine instead.
              if (textRows.size == maxRows) {
                break;
              }
            } else {
              wrapLine(chunk, f, width, nextWidth, textRows, maxRows, ellipsis);
            }
            if (crlf == 1) {
              i++;
            }
            start = i + 1;
            width = nextWidth;
          }
        }
        // Text with several lines that ends in a line break gets an extra empty row, room
        // permitting.
        if (lineCount > 1 && (ch == '\n' || ch == '\r')) {
          if (textRows.size != maxRows) {
            textRows.add("");
          }
        }
      } else {
        wrapLine(text, f, width, nextWidth, textRows, maxRows, ellipsis);
      }
      // When the row limit is reached, the last allowed row is ellipsized to fit and any rows past
      // the limit are removed.
      if (textRows.size >= maxRows) {
        String truncated = (String) textRows.get(maxRows - 1);
        if (ellipsisText == null) {
          ellipsisText = "...";
        }
        truncated = truncateText(truncated, f, width, ellipsisText, ellipsis);
        textRows.set(maxRows - 1, truncated);
        while (textRows.size > maxRows) {
          textRows.remove(textRows.get(textRows.size - 1));
        }
      }
      return (String[]) textRows.toArray(new String[textRows.size]);
    }
    return new String[] { text };
  }

  /**
   * Appends rows to textRows by summing character widths. It breaks at the most recent space or
   * tab (anchor) when one exists, or mid-word otherwise. Example: every char 6 wide, width 18,
   * "abcdef" gives "ab", "cd", "ef", because a row breaks once its width reaches 18, not only when
   * it passes it.
   */
  public static void wrapLine(String text, Font f, int width, int nextWidth,
      CommandList textRows, int maxRows, int ellipsis) {
    // a single row with ellipsis type 1 keeps the whole text
    if (ellipsis == 1 && maxRows == 1) {
      textRows.add(text);
      return;
    }
    // Once textRows holds maxRows - 1 rows, the next overflow puts all remaining text into one
    // row.
    int lastRow = maxRows - 1;
    int charWidth = 0;
    int rowWidth = 0;
    char ch = ' ';
    int rowStart = 0;
    int anchor = -1;
    int anchorWidth = 0;
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      ch = chars[i];
      charWidth = f.charWidth(ch);
      rowWidth += charWidth;
      if (ch == '\n') {
        textRows.add(new String(chars, rowStart, i - rowStart));
        anchor = -1;
        rowStart = i + 1;
        rowWidth = 0;
        i = rowStart;
        width = nextWidth;
      } else if (rowWidth >= width && i > 0) {
        if (textRows.size == lastRow) {
          // the last allowed row takes the rest of the text
          textRows.add(new String(chars, rowStart, chars.length - rowStart));
          break;
        }
        if (ch == ' ' || ch == '\t') {
          // wrap at whitespace
          String result = new String(chars, rowStart, i - rowStart);
          // When the anchor applies, the row ends at the anchor and the width counted since it
          // carries over.
          if (anchor != -1 && f.stringWidth(result) > rowWidth) {
            if (i > rowStart + 1) {
              i--;
            }
            textRows.add(new String(chars, rowStart, anchor - rowStart));
            anchorWidth = rowWidth - anchorWidth;
            rowWidth = anchorWidth;
            rowStart = anchor;
            anchor = i;
          } else {
            textRows.add(result);
            i++;
            rowStart = i;
            rowWidth = 0;
            anchor = -1;
          }
        } else {
          // wrap arbitrarily
          if (anchor == -1) {
            textRows.add(new String(chars, rowStart, i - rowStart));
            rowStart = i;
            rowWidth = f.charWidth(chars[i]);
          } else {
            rowWidth -= anchorWidth;
            textRows.add(new String(chars, rowStart, anchor - rowStart));
            rowStart = anchor + 1;
            anchor = -1;
          }
        }
        width = nextWidth;
      } else if (ch == ' ' || ch == '\t') {
        anchor = i;
        anchorWidth = rowWidth;
      }
    }
    // Adds the remainder unless the row limit was already filled.
    if (textRows.size != maxRows) {
      textRows.add(new String(chars, rowStart, chars.length - rowStart));
    }
  }

  /**
   * Returns the passed in string, truncated and formatted with ellipsis to fit the width.
   * 
   * @param str
   *          The string to parse.
   * @param font
   *          Font for the text to be rendered.
   * @param width
   *          Available width to render the text.
   * @param ellipsis
   *          Ellipsis for the text.
   * @param ellipsisType
   *          Defines the ellipsis type.
   * @return The formated string.
   */
  public static String truncateText(String str, Font font, int width, String ellipsis,
      int ellipsisType) {
    // Example, every char 6 wide: width 30, "abcdefgh" and "..." are trimmed one character at a
    // time until "ab" plus "..." is 30 wide, giving "ab..." for type 0 and "gh" with a leading
    // ellipsis for type 1.
    try {
      int ellipsisWidth = font.stringWidth(ellipsis);
      int strWidth = font.stringWidth(str);
      int totalWidth = strWidth + ellipsisWidth;
      // If even the ellipsis is too wide, it is shortened from the same side and returned alone,
      // without any text.
      if (width < ellipsisWidth) {
        while (ellipsisWidth > width) {
          if (ellipsisType == 0) {
            // Right
            ellipsis = ellipsis.substring(0, ellipsis.length() - 1);
          } else if (ellipsisType == 1) {
            // Left
            ellipsis = ellipsis.substring(1);
          }
          ellipsisWidth = font.stringWidth(ellipsis);
        }
        return ellipsis;
      } else if (strWidth <= width) {
        return str;
      }
      if (width < totalWidth) {
        while (totalWidth > width) {
          if (ellipsisType == 0) {
            // Right
            str = str.substring(0, str.length() - 1);
          } else if (ellipsisType == 1) {
            // Left
            str = str.substring(1);
          }
          totalWidth = ellipsisWidth + font.stringWidth(str);
        }
      }
      if (ellipsisType == 0) {
        return str + ellipsis;
      }
      return ellipsis + str;
    } catch (java.lang.ArrayIndexOutOfBoundsException ex) {
      return "";
    }
  }

  /**
   * Replaces each non-overlapping match, scanning from left to right: replaceAll("a-b-c", "-",
   * "+") gives "a+b+c". Without a match the same string is returned.
   */
  public static String replaceAll(String string, String find, String replace) {
    int off;
    if ((off = string.indexOf(find)) != -1) {
      int start = 0;
      StringBuffer buffer = new StringBuffer();
      String result = null;
      do {
        result = string.substring(start, off);
        buffer.append(result).append(replace);
        start = off + find.length();
      } while ((off = string.indexOf(find, start)) != -1);
      result = string.substring(start);
      buffer.append(result);
      string = buffer.toString();
    }
    return string;
  }

}
