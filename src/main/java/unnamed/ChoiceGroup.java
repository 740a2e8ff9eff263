/*
 * A selectable list built on ItemList whose children are CheckBoxItem rows, in exclusive,
 * multiple, popup or implicit mode as chosen by choiceType. In single-choice modes the selection
 * lives in selectedIndex. In multiple mode it lives in each item's checked flag. selectChoice
 * keeps the items, the focus and the layout in step. In popup mode, while expanded is true, only
 * popupList is painted: it shows the selected text beside an arrow icon. closePopup shows the full
 * list with OK and Cancel commands, and openPopup returns to the one-line view. Key, pointer and
 * command handlers all end in selectChoice, notifyAction or a dispatched select command.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends ItemList implements CommandListener2
{

	/**
	 * Shared by all groups; in multiple mode setItemChecked gives each item the command that flips
	 * its current state as its default.
	 */
	private static AppCommand markItem = new AppCommand("Mark", Command.ITEM, 9);
	private static AppCommand unmarkItem = new AppCommand("Unmark", Command.ITEM, 10);
	/**
	 * Checked row in single-choice modes, -1 when none; clear and setChildren reset it.
	 */
	private int selectedIndex = -1;
	private boolean multiSelect;
	private int choiceType;
	private boolean implicitSelect;
	private AppCommand selectAction;
	private static Image checkIcon;
	private boolean popupMode;
	private int spare;
	private int backgroundColor;
	/**
	 * One-line view used in popup mode: carries the selected item's text and the arrow icon, with
	 * this group as its parent.
	 */
	private ImageItem popupList;
	/**
	 * In popup mode, true means paint and layout show only popupList; closePopup sets it false to
	 * show the full list.
	 */
	private boolean expanded;
	/**
	 * Parent scroll offset saved by closePopup and restored by openPopup.
	 */
	private int savedIndex;
	/**
	 * popupWidth and popupHeight record the layout size while the full list shows; layout,
	 * containsPoint and containsLocal use them.
	 */
	private int popupWidth;
	private int popupHeight;
	/**
	 * Height of the content plus vertical gaps, insets and a label above; closePopup uses it as
	 * contentTop so the list starts below that area.
	 */
	private int popupBottom;
	private CommandListener2 changeListener;
	private boolean popupInitialized;
	/**
	 * Set when tryPointerDown turned a tap into a FIRE press, so tryPointerUp completes it with a
	 * matching release.
	 */
	private boolean pendingRefresh;
	/**
	 * Items queued by addItem and appended only when refreshItems runs.
	 */
	private Vector pendingItems;


	/**
	 * Creates an empty group; items are added later with append.
	 */
	public ChoiceGroup(String label, int choiceType, PropertyMap style)
	{
		this(label, choiceType, new String[0], null, style, false);
	}

	private ChoiceGroup(String label, int choiceType, String[] strings, Image[] images, PropertyMap style, boolean isRoot)
	{
		this(label, choiceType, createItems(strings, null, choiceType, style), style, false);
	}

	/**
	 * Choice.EXCLUSIVE sets no mode flag. Choice.IMPLICIT is accepted only with isRoot true, and
	 * any other unknown type throws IllegalArgumentException. A popup starts with expanded true,
	 * so the one-line view shows first.
	 */
	public ChoiceGroup(String label, int choiceType, CheckBoxItem[] items, PropertyMap style, boolean isRoot)
	{
		super(label, false, style, -1);
		spare = 0;
		this.pendingItems = new Vector();
		// White fill used when the shared arrow icon is drawn.
		backgroundColor = 0xffffff;
		if (choiceType != Choice.EXCLUSIVE)
		{
			if (choiceType == Choice.MULTIPLE)
			{
				multiSelect = true;
			}
			else if (choiceType == Choice.POPUP)
			{
				popupMode = true;
				expanded = true;
				popupList = new ImageItem(null, null, style);
				popupList.setAlignment(8);
				popupList.setWeight(2);
				popupList.parent = this;
			}
			else
			{
				if (choiceType != Choice.IMPLICIT || !isRoot)
				{
					throw new IllegalArgumentException();
				}
				implicitSelect = true;
				pendingSelect = true;
			}
		}
		this.choiceType = choiceType;
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				CheckBoxItem item = items[i];

				append(item, null);
			}
		}
	}

	/**
	 * images is optional, but when given it must match labels in length. For example, 3 labels
	 * with 2 images throws IllegalArgumentException.
	 */
	protected static CheckBoxItem[] createItems(String[] labels, Image[] images, int choiceType, PropertyMap style)
	{
		if (images != null && images.length != labels.length)
		{
			throw new IllegalArgumentException();
		}
		CheckBoxItem[] items = new CheckBoxItem[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			Image image = null;
			if (images != null)
			{
				image = images[i];
			}
			items[i] = new CheckBoxItem(labels[i], image, choiceType, style);
		}
		return items;
	}

	public final int append(String label, Image image, PropertyMap style)
	{
		return append(new CheckBoxItem(label, image, choiceType, style), style);
	}

	public final int append(CheckBoxItem item)
	{
		return append(item, null);
	}

	/**
	 * Returns the new row's index. In exclusive mode, an already checked item takes over the
	 * selection. For example, if row 0 is checked and a checked item is appended, row 0 is
	 * unchecked and selectedIndex becomes 1. In the one-line popup view, the first item appended
	 * to an unselected group becomes the selection and its text is shown.
	 */
	public final int append(CheckBoxItem item, PropertyMap style)
	{
		addChild(item);
		if (style != null)
		{
			item.setStyle(style);
		}
		int index = items.size - 1;

		// In exclusive mode a checked item replaces the current selection.
		if ((choiceType) == Choice.EXCLUSIVE && item.checked)
		{
			if ((selectedIndex) != -1)
			{
				((CheckBoxItem) getChild((selectedIndex))).setChecked(false);
			}
			selectedIndex = index;
		}

		// Multiple mode routes the item's Mark and Unmark commands back to this group's onCommand.
		if (multiSelect)
		{
			setItemChecked(item, item.checked);
			item.setCommandHandler(this);
		}
		if (popupMode && expanded && selectedIndex == -1)
		{
			popupList.setShownText(item.getShownText());
			selectedIndex = 0;
		}
		return index;
	}

	public final void initSelection()
	{
		clear();
	}

	public final void clear()
	{
		selectedIndex = -1;
		super.clear();
	}

	/**
	 * Multiple and empty groups report -1. Implicit lists treat the focused row as the selection
	 * whenever a row has focus.
	 */
	public final int getSelectedIndex()
	{
		if (multiSelect || (items.size == 0))
		{
			return -1;
		}
		if (implicitSelect && focusIndex != -1)
		{
			return focusIndex;
		}
		return selectedIndex;
	}

	/**
	 * Multiple mode sets the check of row i. Single mode ignores selected=false, returning before
	 * the relayout. With selected=true it unchecks the old row, checks row i and focuses it. If
	 * the group is not laid out yet, the focus is deferred through pendingSelect and pendingIndex.
	 */
	private void selectChoice(int i, boolean selected)
	{
		if (multiSelect)
		{
			setItemChecked((CheckBoxItem) items.get(i), selected);
		}
		else
		{
			if (selected)
			{
				if (selectedIndex != -1)
				{
					((CheckBoxItem) items.get(selectedIndex)).setChecked(false);
				}
				if (i != -1)
				{
					selectedIndex = i;
					CheckBoxItem checkItem;
					(checkItem = (CheckBoxItem) items.get(i)).setChecked(true);
					if (attached)
					{
						if (isLaidOut())
						{
							focusChild(i, checkItem, 0, true);
						}
						else
						{
							pendingSelect = true;
							pendingIndex = i;
						}
					}
					if (popupMode)
					{
						popupList.setShownText(checkItem.getShownText());
					}
				}
			}
			else
			{
				return;
			}
		}
		// An already laid-out group must be measured again because check marks and popup text
		// change its size.
		if (isLaidOut())
		{
			setLaidOut(false);
			relayout();
		}
	}

	/**
	 * Hiding the screen while the full list shows brings back the one-line view.
	 */
	protected final void onHide()
	{
		if (popupMode && !expanded)
		{
			openPopup();
		}
	}

	public final void paint(int x, int y, int width, int height, Graphics g)
	{
		// A layout helper takes over painting entirely, in every mode.
		if (layoutHelper != null)
		{
			super.paint(x, y, width, height, g);
			return;
		}
		if (popupMode && expanded)
		{
			popupList.paint(x, y, width, height, g);
			return;
		}
		super.paint(x, y, width, height, g);
	}

	protected final void layout(int firstLineWidth, int lineWidth, int availableHeight)
	{
		super.layout(firstLineWidth, lineWidth, availableHeight);
		if (layoutHelper != null)
		{
			return;
		}
		// layoutContent replaced layoutWidth and layoutHeight with the one-line size, so content
		// offsets shift by the difference. For example, popupWidth 120 and layoutWidth 100 move
		// contentLeft by 20.
		if (popupMode && !expanded)
		{
			contentLeft += popupWidth - layoutWidth;
			contentTop += popupHeight - layoutHeight;
		}
	}

	protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight)
	{
		super.layoutContent(firstLineWidth, lineWidth, availableHeight);
		if (layoutHelper != null)
		{
			return;
		}
		if (popupMode)
		{
			if (popupList.image == null)
			{
				// The 9x12 arrow icon is static: the first popup group to lay out draws it with
				// its own background colour, and every group then shares it.
				if (checkIcon == null)
				{
					// Draws the small drop-down arrow icon once and shares it.
					Graphics g;
					(g = (checkIcon = Image.createImage(9, 12)).getGraphics()).setColor(backgroundColor);
					g.fillRect(0, 0, 10, 13);
					g.setColor(0);
					g.drawLine(0, 0, 9, 0);
					g.drawLine(3, 3, 3, 9);
					g.drawLine(4, 3, 4, 10);
					g.drawLine(5, 3, 5, 9);
					g.drawLine(2, 8, 6, 8);
					g.drawLine(1, 7, 7, 7);
				}
				popupList.setImage(checkIcon);
			}
			if (expanded)
			{
				// Until a selection sets it, the one-line view shows the first item's text.
				if (popupList.getShownText() == null && items.size > 0)
				{
					CheckBoxItem checkItem = (CheckBoxItem) items.get(0);
					popupList.setShownText(checkItem.getShownText());
				}
				keepVisibleX = -9999;
			}
			else
			{
				// Records the full list's measured size before layoutHeight is overwritten below.
				popupWidth = layoutWidth;
				popupHeight = layoutHeight;
			}
			// Sums the line width with the horizontal margins, insets and gaps, and uses it as
			// both the first-line and later-line width for popupList.
			int offset = lineWidth + marginLeft + getLeftInset() + gapLeft + marginRight + getRightInset() + gapRight;
			popupList.measureWidth(offset, offset, availableHeight);
			popupBottom = layoutHeight + gapTop + getTopInset() + gapBottom + getBottomInset();
			if (!labelBeside && textBlock != null)
			{
				popupBottom += textBlock.height + defaultGapY;
			}
			// In popup mode the group always takes the one-line view's height, and takes its width
			// only when that is wider.
			if ((popupList.layoutWidth) > layoutWidth)
			{
				layoutWidth = popupList.layoutWidth;
			}
			layoutHeight = popupList.layoutHeight;
		}
	}

	public final boolean scroll(int dir, Widget item, boolean force)
	{
		// In the one-line view the group scrolls as one unit inside its parent ItemList; without
		// such a parent it does not scroll.
		if (!popupMode || !expanded)
		{
			return super.scroll(dir, item, force);
		}
		else if (parent instanceof ItemList)
		{
			keepVisibleX = -9999;
			return ((ItemList) parent).scroll(dir, this, force);
		}
		return false;
	}

	protected final String getStyleName()
	{
		return "choicegroup";
	}

	/**
	 * No-op if already in the one-line view. It puts back the commands that closePopup replaced
	 * and the parent's scroll position, then forces a new layout.
	 */
	private void openPopup()
	{
		if (expanded)
		{
			return;
		}
		getScreen().commandBar.restoreCommands();
		expanded = true;
		keepVisibleX = -9999;
		if (parent instanceof ItemList)
		{
			((ItemList) parent).setScrollOffset(savedIndex, false);
		}
		setLaidOut(false);
	}

	/**
	 * Saves the parent scroll position before showing the list. It then focuses the selected row
	 * and stores its bounds as the area to keep visible.
	 */
	private void closePopup()
	{
		if (!expanded)
		{
			return;
		}
		getScreen().commandBar.setCommands(new AppCommand[]{AppContext.okCommand, AppContext.cancelCommand});
		if (parent instanceof ItemList)
		{
			savedIndex = ((ItemList) parent).getScrollOffset();
		}
		expanded = false;
		setFocusIndex(selectedIndex);
		if ((selectedIndex) != -1)
		{
			Widget item = (Widget) items.get(selectedIndex);
			keepVisibleY = item.y;
			keepVisibleHeight = item.height;
			keepVisibleX = item.x;
			keepVisibleWidth = item.width;
		}
		setLaidOut(false);
		contentTop = popupBottom;
	}

	/**
	 * An empty group defers to ItemList. While the full list shows, ItemList handles navigation
	 * first. Keys 1 to 9 pick a row directly: KEY_NUM3 gives index 2, when the group has more than
	 * 2 rows and that row's weight is non-zero.
	 */
	protected final boolean handleKeyPress(int keyCode, int gameAction)
	{
		if (items.size == 0)
		{
			return super.handleKeyPress(keyCode, gameAction);
		}
		boolean select = getScreen().isSelectAction(keyCode, gameAction);
		boolean handled = false;
		if (!popupMode || !expanded)
		{
			handled = super.handleKeyPress(keyCode, gameAction);
		}
		if (!handled)
		{
			int index;
			CheckBoxItem checkItem = (CheckBoxItem) focusedItem;
			// In the one-line view a select key starts a press on the group itself; the release in
			// handleKeyRelease switches the view.
			if (popupMode && expanded && select)
			{
				startPress();
				return true;
			}
			if (select && checkItem != null)
			{
				checkItem.startPress();
				return true;
			}
			if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 && (index = keyCode - Canvas.KEY_NUM1) < items.size)
			{
				checkItem = (CheckBoxItem) items.get(index);
				if (!popupMode || !expanded)
				{
					if ((checkItem.weight) != 0)
					{
						selectChoice(index, true);
						if (popupMode)
						{
							openPopup();
						}
						// Implicit lists dispatch selectAction, falling back to
						// MenuForm.selectCommand, instead of notifying a change.
						if (implicitSelect)
						{
							ContainerScreen screen;
							if ((screen = getScreen()) != null)
							{
								AppCommand command;
								if ((command = selectAction) == null)
								{
									command = MenuForm.selectCommand;
								}
								screen.dispatchCommand(command);
							}
						}
						else
						{
							notifyAction();
						}
						startPress();
						return true;
					}
				}
			}
		}
		return handled;
	}

	protected final boolean handlePointerDown(int x, int y)
	{
		// The one-line view ignores pointer presses here.
		if (popupMode && expanded)
		{
			return false;
		}
		return super.tryPointerDown(x, y);
	}

	private void setItemChecked(CheckBoxItem item, boolean selected)
	{
		item.setChecked(selected);
		if (multiSelect)
		{
			if (selected)
			{
				item.removeCommand(markItem);
				item.setDefaultCommand(unmarkItem);
			}
			else
			{
				item.removeCommand(unmarkItem);
				item.setDefaultCommand(markItem);
			}
		}
	}

	/**
	 * The release half of a select key. wasExpanded is read first because openPopup and closePopup
	 * flip expanded. Non-implicit groups notify even when the selection did not change.
	 */
	protected final boolean handleKeyRelease(int keyCode, int gameAction)
	{
		boolean wasExpanded = expanded;
		if (getScreen().isSelectAction(keyCode, gameAction))
		{
			CheckBoxItem checkItem;
			boolean handled = false;
			if ((checkItem = (CheckBoxItem) focusedItem) != null && (!popupMode || !wasExpanded))
			{
				if (multiSelect)
				{
					setItemChecked(checkItem, !checkItem.checked);
					handled = true;
				}
				else if (selectedIndex != focusIndex)
				{
					selectChoice(focusIndex, true);
					handled = true;
				}
				if (choiceType != Choice.IMPLICIT)
				{
					notifyAction();
				}
				// An implicit select command is dispatched only when the item holds a press
				// started in handleKeyPress.
				if (checkItem.pressed)
				{
					checkItem.endPress();
					ContainerScreen screen;
					if (implicitSelect && (screen = getScreen()) != null)
					{
						AppCommand command;
						if ((command = selectAction) == null)
						{
							command = MenuForm.selectCommand;
						}
						screen.dispatchCommand(command);
					}
				}
			}
			// In popup mode every select release switches between the two views and counts as
			// handled.
			if (popupMode)
			{
				if (wasExpanded)
				{
					endPress();
					closePopup();
				}
				else
				{
					openPopup();
				}
				handled = true;
			}
			return handled;
		}
		return super.handleKeyRelease(keyCode, gameAction);
	}

	/**
	 * Turns a tap into a FIRE key press when the press was handled or landed on the focused child.
	 * The exception is when focus just moved to a detached item under a layout helper. The point
	 * is made relative to innerX and innerY before the hit test.
	 */
	protected final boolean tryPointerDown(int x, int y)
	{
		int focusIndexCopy = focusIndex;
		boolean result = handlePointerDown(x, y);
		int dragEventY = y - innerY;
		int dragEventX = x - innerX;
		if (!(!result && !containsInChild(dragEventX, dragEventY, focusedItem) || focusIndexCopy != focusIndex && layoutHelper != null && !focusedItem.attached))
		{
			pendingRefresh = true;
			result |= handleKeyPress(0, Canvas.FIRE);
		}
		return result;
	}

	protected final boolean tryPointerUp(int x, int y)
	{
		// A drag that moved the scroll offset by more than 20 is treated as scrolling, not as a
		// tap.
		if (dragMode && Math.abs(getScrollOffset() - dragStart) > 20)
		{
			return super.tryPointerUp(x, y);
		}
		boolean wasExpanded = expanded;
		// A tap inside the one-line view opens the full list; a tap outside it is not handled.
		if (attached && popupMode && wasExpanded)
		{
			if (containsLocal(x, y))
			{
				closePopup();
				return true;
			}
			return false;
		}
		// Finishes a tap begun in tryPointerDown: pointer tracking first, then the layout helper,
		// then a FIRE release if the pointer is still on the focused item.
		if (pendingRefresh)
		{
			pendingRefresh = false;
			boolean result;
			if (!(result = trackPointer(y)))
			{
				if (layoutHelper != null)
				{
					result = layoutHelper.tryPointerUp(x, y - scrollOffset);
				}
				if (!result && containsInChild(x - innerX, y - innerY, focusedItem))
				{
					result = handleKeyRelease(0, Canvas.FIRE);
				}
			}
			if (result)
			{
				return true;
			}
		}
		boolean handled = super.tryPointerUp(x, y);
		// An unhandled tap while the full list shows returns to the one-line view.
		if (!handled && popupMode && !wasExpanded)
		{
			openPopup();
			handled = true;
		}
		return handled;
	}

	public final boolean containsPoint(int x, int y)
	{
		if (!popupMode || expanded)
		{
			return super.containsPoint(x, y);
		}
		// While the full list shows, the hit area is popupWidth by popupHeight from innerX and
		// innerY, with both edges included.
		if (y < innerY || y > innerY + popupHeight)
		{
			return false;
		}
		if (x < innerX || x > innerX + popupWidth)
		{
			return false;
		}
		return true;
	}

	public final boolean containsLocal(int x, int y)
	{
		if (!popupMode || expanded)
		{
			return super.containsLocal(x, y);
		}
		// The local bounds grow by the gap between the recorded list size and the current layout
		// size. For example, height 30, popupHeight 80 and layoutHeight 20 accept y up to 90.
		if (y < 0 || y > height + (popupHeight - layoutHeight))
		{
			return false;
		}
		if (x < 0 || x > width + (popupWidth - layoutWidth))
		{
			return false;
		}
		return true;
	}

	protected final void setSelectAction(AppCommand command)
	{
		selectAction = command;
	}

	/**
	 * Removes the previous select command first: Mark in multiple mode, otherwise
	 * MenuForm.selectCommand and any earlier selectAction. The new command becomes the default,
	 * handled by this group.
	 */
	public final void setSelectCommand(AppCommand command)
	{
		if ((choiceType) == Choice.MULTIPLE)
		{
			removeCommand(markItem);
		}
		else
		{
			removeCommand(MenuForm.selectCommand);
			if (selectAction != null)
			{
				removeCommand(selectAction);
			}
		}
		addCommand(command);
		selectAction = command;
		defaultCommand = command;
		commandHandler = this;
	}

	/**
	 * In popup mode it returns to the one-line view and restyles the group. It also clears
	 * commands the screen holds for this group. The label takes the style's entry 3, or
	 * AppContext.defaultStyle when that is absent.
	 */
	public final void setAppearanceFrom(PropertyMap style)
	{
		if (!popupMode)
		{
			super.setAppearanceFrom(style);
			return;
		}
		if (expanded)
		{
			popupList.setStyle(style);
		}
		else
		{
			openPopup();
		}
		setStyle(style);
		ContainerScreen screen;
		if ((screen = getScreen()) != null)
		{
			screen.clearPendingCommands(this);
		}
		PropertyMap block = null;
		if (style != null)
		{
			block = (PropertyMap) style.getValue(3);
		}
		if (block == null)
		{
			block = AppContext.defaultStyle;
		}
		if (textBlock != null && block != null && textBlock.style != block)
		{
			textBlock.setStyle(block);
		}
		attached = false;
	}

	/**
	 * In the one-line view it styles the group and popupList and keeps the label's old style in
	 * labelStyle. It returns the previous style so the caller can restore it.
	 */
	protected final PropertyMap resolveStyle(PropertyMap style, int inherit)
	{
		if (!popupMode || !expanded)
		{
			return super.resolveStyle(style, inherit);
		}
		if ((overrideStyle) != null)
		{
			style = overrideStyle;
		}
		if (style == null)
		{
			style = getEffectiveStyle();
		}
		PropertyMap block;
		PropertyMap previous = this.style;
		popupList.setStyle(style);
		setStyle(style);
		notifyChanged();
		if (textBlock != null && (block = (PropertyMap) style.getValue(3)) != null)
		{
			labelStyle = textBlock.style;
			textBlock.setStyle(block);
		}
		attached = true;
		return previous;
	}

	public final void setAppearanceFrom(PropertyMap style, boolean isRoot)
	{
		super.setAppearanceFrom(style, isRoot);
		if (popupMode && popupList != null)
		{
			popupList.setStyle(style);
		}
		// An exclusive popup without a layout helper gets its select command only once, guarded by
		// popupInitialized.
		if (popupMode && popupList.image == null && !popupInitialized)
		{
			if ((choiceType) == Choice.EXCLUSIVE)
			{
				if (layoutHelper == null)
				{
					if ((selectAction) != null)
					{
						setSelectCommand(selectAction);
					}
					else
					{
						setSelectCommand(MenuForm.selectCommand);
					}
					popupInitialized = true;
				}
			}
		}
		if ((choiceType) != Choice.MULTIPLE)
		{
			if ((choiceType) == Choice.EXCLUSIVE)
			{
				if (layoutHelper == null)
				{
					setSelectCommand(MenuForm.selectCommand);
				}
			}
		}
		commandHandler = this;
		applyStyle(style, true);
	}

	public final void applyStyle(PropertyMap style, boolean initial)
	{
		super.applyStyle(style, initial);
		// popupList only follows restyles that are not the initial one.
		if (!initial && popupMode && popupList != null)
		{
			popupList.applyStyle(style, initial);
		}
	}

	public final void onCommand(AppCommand command, Widget item)
	{
		// Commands from other widgets are ignored.
		if (item == this || items.contains(item))
		{
			dispatchCommand(command);
		}
	}

	protected final boolean dispatchCommand(AppCommand command)
	{
		// While the full list shows, OK commits the focused row and Cancel returns without a
		// change; both go back to the one-line view.
		if (popupMode && !expanded)
		{
			if (command == AppContext.okCommand)
			{
				CheckBoxItem checkItem;
				if ((checkItem = (CheckBoxItem) focusedItem) != null)
				{
					selectChoice(focusIndex, true);
					notifyAction();
				}
				openPopup();
				return true;
			}
			if (command == AppContext.cancelCommand)
			{
				openPopup();
				return true;
			}
		}
		if (command == MenuForm.selectCommand || command == markItem || command == selectAction)
		{
			if ((focusIndex) != -1)
			{
				selectChoice(focusIndex, true);
				// No notification for implicit lists or while the full list shows. In the latter
				// case the change surfaces through closePopup's path instead.
				if ((choiceType) != Choice.IMPLICIT && (!popupMode || expanded))
				{
					notifyAction();
				}
				if (popupMode)
				{
					if (expanded)
					{
						closePopup();
					}
					else
					{
						openPopup();
					}
					relayout();
				}
				// Returns false for implicit lists and true otherwise.
				if (!implicitSelect)
				{
					return true;
				}
				return false;
			}
			else if (popupMode && expanded)
			{
				closePopup();
				return true;
			}
		}
		else if (command == unmarkItem)
		{
			// Unmark only unchecks in multiple mode; selectChoice ignores false in single mode.
			if ((focusIndex) != -1)
			{
				selectChoice(focusIndex, false);
				if ((choiceType) != Choice.IMPLICIT && (!popupMode || expanded))
				{
					notifyAction();
				}
				return true;
			}
		}
		else if (changeListener != null && changeListener != this)
		{
			changeListener.onCommand(command, this);
			return true;
		}
		return super.dispatchCommand(command);
	}

	public final void setChangeListener(CommandListener2 listener)
	{
		changeListener = listener;
	}

	public final void setChildren(CommandList children)
	{
		// New children invalidate the old index.
		selectedIndex = -1;
		super.setChildren(children);
	}

	public final int getChoiceType()
	{
		return choiceType;
	}

	public final void addItem(CheckBoxItem item)
	{
		pendingItems.addElement(item);
	}

	public final void refreshItems()
	{
		// Clearing checked before append stops exclusive mode from moving the selection.
		// selectChoice then applies the saved state, using queue position i as the row index.
		laidOut = false;
		shown = false;
		for (int i = 0; i < pendingItems.size(); i++)
		{
			CheckBoxItem item = (CheckBoxItem) pendingItems.elementAt(i);
			boolean selected = item.checked;
			item.checked = false;

			append(item, null);
			selectChoice(i, selected);
		}
		super.refreshItems();
	}
}
