/*
 * Shows a date, a time or both as text and edits the value through a native DateField. setDate
 * formats the value with a shared Calendar in the default zone, or writes a placeholder pattern
 * when it is null, and forces a new layout. isPaintable flips a blink flag at most every half
 * second and paintContent draws a bar cursor after the text while it is on. Digit keys, the select
 * action or a tap open an edit form whose OK or Cancel either copies the picked date back through
 * setDate or restores the field, then returns to the screen that was showing.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Graphics;

/**
 * MIDP input field that lets you enter a Date, with three modes.
 */
public final class DateItem extends TextItem 
        implements CommandHandler
{
    /**
     * One of the DateField mode constants DATE, TIME or DATE_TIME; it selects the text pattern and
     * the editor's mode.
     */
    private int mode;
    /**
     * Set to the device's default zone and used both for formatting and for the editor.
     */
    private TimeZone timeZone;
    private boolean blink;
    /**
     * Width and height of the laid-out text before the width and height rules enlarge the item, so
     * the cursor follows the text rather than the item's edge.
     */
    private int cursorWidth;
    private int cursorOffset;
    private long lastBlink;
    /**
     * Created on first use in setDate and reused afterwards.
     */
    private Calendar calendar;
    /**
     * The editor field and its form are created on the first openEditor and then reused.
     */
    private DateField dateField;
    private FormScreen editForm;

    /**
     * Current value; null means no date is set and the placeholder is shown.
     */
    public Date date;


    public DateItem(String title, int mode, PropertyMap properties)
    {
        this(title, mode, null, properties);
    }


    private DateItem(String title, int mode, 
            TimeZone zone, PropertyMap attrs)
    {
        super(title, null, 3, attrs);

        this.mode = mode;
        this.timeZone = TimeZone.getDefault();

        this.setDate((Date) null);
    }


    /**
     * In mode 2 (time only), a date later than one day past the epoch is cut down to its time of
     * day on the epoch's day in this zone. For example, 10:30 local time becomes 37800000 ms less
     * the zone's offset on that day. The passed Date object is changed in place.
     */
    public final void setDate(Date date)
    {
        if (date != null && this.mode == DateField.TIME && 
                date.getTime() > 86400000L)
        {
            if (this.calendar == null)
            {
                this.calendar = Calendar.getInstance();
                this.calendar.setTimeZone(this.timeZone);
            }

            this.calendar.setTime(date);
            // getOffset is asked for the first day of 1970 (month 0, day 1, day-of-week 5), so the
            // result is the instant showing the same wall-clock time on the epoch's day in this
            // zone; in a zone two hours ahead, 10:30 gives 37800000 - 7200000 = 30600000.
            date.setTime(this.calendar.get(Calendar.MILLISECOND) - this.timeZone.getOffset(1, 1970, 0, 1, 5, 0) + 
                    this.calendar.get(Calendar.SECOND) * 1000 + 
                    this.calendar.get(Calendar.MINUTE) * 60 * 1000 + 
                    this.calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000);
        }

        this.date = date;

        if (this.dateField != null)
        {
            this.dateField.setDate(date);
        }

        // With no date the text is a pattern for the mode: DD-MM-YYYY for DATE, hh:mm for TIME,
        // and both joined by a space for DATE_TIME.
        if (date == null)
        {
            if (this.mode == DateField.DATE || this.mode == DateField.DATE_TIME)
            {
                this.text = "DD-MM-YYYY";

                if (this.mode == DateField.DATE_TIME)
                {
                    this.text += " hh:mm";
                }
            }
            else if (this.mode == DateField.TIME)
            {
                this.text = "hh:mm";
            }
        }
        else
        {
            if (this.calendar == null)
            {
                this.calendar = Calendar.getInstance();
                this.calendar.setTimeZone(this.timeZone);
            }

            this.calendar.setTime(date);

            StringBuffer buffer = new StringBuffer(10);

            int year;
            int month;
            int day;
            int hours;
            int minutes;

            // Day and month get a leading zero below 10 and the year is padded to four digits, so
            // day 7 prints 07 and year 95 prints 0095.
            if (this.mode == DateField.DATE || this.mode == DateField.DATE_TIME)
            {
                year = this.calendar.get(Calendar.YEAR);
                month = this.calendar.get(Calendar.MONTH);

                if ((day = this.calendar.get(Calendar.DAY_OF_MONTH)) < 10)
                {
                    buffer.append('0');
                }

                buffer.append(day).append("-");

                // Calendar months start at 0, so the zero test uses 9 before the increment: index
                // 8 prints 09 while index 9 prints 10.
                if (month < 9)
                {
                    buffer.append('0');
                }

                ++month;
                buffer.append(month).append("-");

                if (year < 10)
                {
                    buffer.append("000");
                }
                else if (year < 100)
                {
                    buffer.append("00");
                }
                else if (year < 1000)
                {
                    buffer.append("0");
                }

                buffer.append(year);

                if (this.mode == DateField.DATE_TIME)
                {
                    buffer.append(' ');
                }
            }

            // Hours come from the 24-hour field, so 9:05 in the evening prints 21:05 and in the
            // morning 09:05.
            if (this.mode == DateField.TIME || this.mode == DateField.DATE_TIME)
            {
                if ((hours = this.calendar.get(Calendar.HOUR_OF_DAY)) < 10)
                {
                    buffer.append('0');
                }

                buffer.append(hours).append(':');

                if ((minutes = this.calendar.get(Calendar.MINUTE)) < 10)
                {
                    buffer.append('0');
                }

                buffer.append(minutes);
            }

            this.text = buffer.toString();
        }

        // An item already laid out is marked dirty and not laid out, so relayout measures the new
        // text.
        if (this.isLaidOut())
        {
            this.dirty = true;
            this.setLaidOut(false);
        }

        this.relayout();
    }


    /**
     * With blink on, draws a '|' just after the text; for text over several lines cursorOffset is
     * the text height, so top moves down by that height less one line, e.g. 36-pixel text with
     * 12-pixel lines moves the cursor 24 pixels down.
     */
    public final void paintContent(int left, int top, int leftBorder, int rightBorder, Graphics g)
    {
        super.paintContent(left, top, leftBorder, rightBorder, g);

        if (this.blink)
        {
            if (this.text == null)
            {
                g.setFont(this.font);
                g.setColor(this.color);
            }

            int x;

            if (this.centered)
            {
                // The cursor x position depends on whether centered is set; cursorWidth is
                // the width of the laid-out text.
                x = leftBorder + (rightBorder - leftBorder) / 2 + this.cursorWidth / 2 + 2;

                if (this.cursorOffset > 0)
                {
                    top += this.cursorOffset - this.getLineHeight();
                }

                g.drawChar('|', x, top, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                x = left + (this.cursorWidth + 2);

                if (this.cursorOffset > 0)
                {
                    top += this.cursorOffset - this.getLineHeight();
                }

                // Only this non-centered branch draws through the painter when one is set.
                if (this.painter != null)
                {
                    this.painter.drawChar('|', x, top, Graphics.TOP | Graphics.LEFT, g);
                }
                else
                {
                    g.drawChar('|', x, top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    /**
     * Refreshes the placeholder when no date is set, lays out the text and records its size for
     * the cursor, then applies the minimum width and height rules.
     */
    protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight)
    {
        if (this.date == null)
        {
            this.setDate((Date) null);
        }

        super.layoutContent(firstLineWidth, lineWidth, availableHeight);
        this.cursorWidth = this.layoutWidth;
        this.cursorOffset = this.layoutHeight;

        if (this.widthRule != null && 
                this.layoutWidth < this.widthRule.resolve(firstLineWidth))
        {
            this.layoutWidth = this.widthRule.resolve(firstLineWidth);
        }

        if (this.heightRule != null && 
                this.layoutHeight < this.heightRule.resolve(lineWidth))
        {
            this.layoutHeight = this.heightRule.resolve(lineWidth);
        }
        else if (this.layoutHeight < this.getLineHeight())
        {
            // Without a height rule, text shorter than one line raises both the height and the
            // cursor offset to a line height.
            this.layoutHeight = this.getLineHeight();
            this.cursorOffset = this.layoutHeight;
        }
    }


    protected final String getStyleName()
    {
        return "datefield";
    }


    public final void setStyle(PropertyMap attributes)
    {
        super.setStyle(attributes);
    }


    /**
     * Returns true at most once per 500 ms and flips blink each time, so a caller repainting on
     * true shows the cursor for about half a second and hides it for the next.
     */
    public final boolean isPaintable()
    {
        long time;
        if ((time = System.currentTimeMillis()) - this.lastBlink > 500L)
        {
            this.lastBlink = time;
            this.blink = !this.blink;

            return true;
        }

        return false;
    }


    protected final void setAppearanceFrom(PropertyMap attrs)
    {
        super.setAppearanceFrom(attrs);
        // New appearance attributes start with the cursor hidden.
        this.blink = false;
    }


    /**
     * A digit key or the select action opens the editor and consumes the key; other keys are
     * reported unhandled.
     */
    protected final synchronized boolean handleKeyPress(int keyCode, int gameAction)
    {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || 
                this.getScreen().isSelectAction(keyCode, gameAction))
        {
            this.openEditor();
            return true;
        }

        return false;
    }


    protected final boolean handleKeyRelease(int keyCode, int gameAction)
    {
        return keyCode == -8 ? true : 
                super.handleKeyRelease(keyCode, gameAction);
    }


    /**
     * Builds the edit form on first use, labelled with the current text and titled after the
     * active screen, remembers that screen to return to, and shows the form.
     */
    private void openEditor()
    {
        if (this.dateField == null)
        {
            this.dateField = new DateField(this.getText(), this.mode, 
                    this.timeZone);
            this.dateField.setDate(this.date);
            this.editForm = 
                    new FormScreen(AppContext.activeScreen.getTitle());
            this.editForm.append(this.dateField);
            this.editForm.attachCommand(AppContext.okCommand);
            this.editForm.attachCommand(AppContext.cancelCommand);
            this.editForm.setCommandHandler(this);
        }

        this.screen = AppContext.activeScreen;
        MainCanvas.instance.showScreen(this.editForm);
    }


    /**
     * Cancel puts the stored date back into the field so the next opening shows it; any other
     * command takes the field's date through setDate, which in TIME mode cuts it to a time of day,
     * and fires the item's action. Both return to the remembered screen.
     */
    public final void commandAction(AppCommand command, Displayable2 displayable)
    {
        if (command == AppContext.cancelCommand)
        {
            this.dateField.setDate(this.date);
        }
        else
        {
            this.setDate(this.dateField.getDate());
            this.notifyAction();
        }

        MainCanvas.instance.showScreen(this.screen);
    }


    /**
     * A pointer release inside the item opens the editor; otherwise the superclass handles it.
     */
    protected final boolean tryPointerUp(int x, int y)
    {
        if (this.containsLocal(x, y))
        {
            this.openEditor();
            return true;
        }

        return super.tryPointerUp(x, y);
    }
}
