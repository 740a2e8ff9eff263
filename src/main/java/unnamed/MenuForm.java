package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuForm extends ContainerScreen {

	public static final AppCommand selectCommand = new AppCommand("Select", 8, 3);
	private AppCommand currentSelectCommand = selectCommand;

	private int choiceType;
	private ChoiceGroup choiceList;

	/**
	 * The n argument is ignored; menus built here always use choice type 3 and start empty.
	 */
	public MenuForm(String title, int n, PropertyMap attributes) {
		this(title, 3, new String[0], new Image[0], attributes);
	}

	private MenuForm(String title, int n, String[] items, Image[] images, PropertyMap map) {
		this(title, n, ChoiceGroup.createItems(items, images, n, map), map);
	}

	private MenuForm(String title, int n, CheckBoxItem[] e, PropertyMap attributes) {
		super(title, attributes, false);
		// Only choice types 1, 2 and 3 are accepted.
		if (n != 1 && n != 2 && n != 3) {
			throw new IllegalArgumentException();
		}
		choiceType = n;
		choiceList = new ChoiceGroup(null, choiceType, e, attributes, true);
		choiceList.pendingSelect = true;
		choiceList.screen = this;
		choiceList.attached = true;
		menu = choiceList;
	}

	public final CheckBoxItem getItem(int n) {
		return (CheckBoxItem) choiceList.getChild(n);
	}

	public final int addItem(CheckBoxItem e) {
		int n;
		// Commands are attached only when the first item goes in (append returned 0). Type 3 with
		// a select command uses that command; otherwise the list's own commands are used.
		if ((n = choiceList.append(e)) == 0) {
			if (choiceType == 3 && currentSelectCommand != null) {
				addCommand(currentSelectCommand);
			} else {
				setCommandList(choiceList.commands, choiceList);
			}
		}
		return n;
	}

	public final void reload() {
		choiceList.initSelection();
		if (choiceType == 3 && currentSelectCommand != null) {
			super.removeCommand(currentSelectCommand);
		} else {
			clearPendingCommands((Widget) choiceList);
		}
	}

	public final int getBackgroundColor() {
		return choiceList.getSelectedIndex();
	}

	/**
	 * Removing the current select command also clears it, so later appends and reloads no longer
	 * add it.
	 */
	public final void removeCommand(AppCommand a) {
		if (a == currentSelectCommand) {
			currentSelectCommand = null;
		}
		super.removeCommand(a);
	}

	/**
	 * Only type 3 menus use a select command, and it is added only while the list has items.
	 */
	public final void setSelectCommand(AppCommand cmd) {
		if (choiceType == 3) {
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

	protected final String getTitleText() {
		return "list";
	}
}
