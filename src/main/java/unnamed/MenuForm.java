package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MenuForm extends ContainerScreen {

	public static final AppCommand selectCommand = new AppCommand("Select", Command.ITEM, 3);
	private AppCommand currentSelectCommand = selectCommand;

	private int choiceType;
	private ChoiceGroup choiceList;

	/**
	 * The choiceType argument is ignored; menus built here are always IMPLICIT and start empty.
	 */
	public MenuForm(String title, int choiceType, PropertyMap attributes) {
		this(title, Choice.IMPLICIT, new String[0], new Image[0], attributes);
	}

	private MenuForm(String title, int choiceType, String[] items, Image[] images, PropertyMap map) {
		this(title, choiceType, ChoiceGroup.createItems(items, images, choiceType, map), map);
	}

	private MenuForm(String title, int choiceType, CheckBoxItem[] items, PropertyMap attributes) {
		super(title, attributes, false);
		// Only the choice types EXCLUSIVE, MULTIPLE and IMPLICIT are accepted.
		if (choiceType != Choice.EXCLUSIVE && choiceType != Choice.MULTIPLE && choiceType != Choice.IMPLICIT) {
			throw new IllegalArgumentException();
		}
		this.choiceType = choiceType;
		choiceList = new ChoiceGroup(null, this.choiceType, items, attributes, true);
		choiceList.pendingSelect = true;
		choiceList.screen = this;
		choiceList.attached = true;
		menu = choiceList;
	}

	public final CheckBoxItem getItem(int index) {
		return (CheckBoxItem) choiceList.getChild(index);
	}

	public final int addItem(CheckBoxItem e) {
		int index;
		// Commands are attached only when the first item goes in (append returned 0). IMPLICIT with
		// a select command uses that command; otherwise the list's own commands are used.
		if ((index = choiceList.append(e)) == 0) {
			if (choiceType == Choice.IMPLICIT && currentSelectCommand != null) {
				addCommand(currentSelectCommand);
			} else {
				setCommandList(choiceList.commands, choiceList);
			}
		}
		return index;
	}

	public final void reload() {
		choiceList.initSelection();
		if (choiceType == Choice.IMPLICIT && currentSelectCommand != null) {
			super.removeCommand(currentSelectCommand);
		} else {
			clearPendingCommands(choiceList);
		}
	}

	public final int getSelectedIndex() {
		return choiceList.getSelectedIndex();
	}

	/**
	 * Removing the current select command also clears it, so later appends and reloads no longer
	 * add it.
	 */
	public final void removeCommand(AppCommand command) {
		if (command == currentSelectCommand) {
			currentSelectCommand = null;
		}
		super.removeCommand(command);
	}

	/**
	 * Only IMPLICIT menus use a select command, and it is added only while the list has items.
	 */
	public final void setSelectCommand(AppCommand cmd) {
		if (choiceType == Choice.IMPLICIT) {
			if (currentSelectCommand != null) {
				super.removeCommand(currentSelectCommand);
			}
			currentSelectCommand = cmd;
			if (choiceList.getChildCount() > 0 && cmd != null) {
				addCommand(cmd);
			}
			choiceList.setSelectAction(cmd);
		}
	}

	protected final String getStyleName() {
		return "list";
	}
}
