package unnamed;

import com.sc.mobile.app.SocioCell;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;

/**
 * A selectable list loaded from a menu resource. Picking an entry runs its script when its type is
 * "script", otherwise opens its URL as a markup page.
 */
public final class MenuScreen extends PageScreen {
	private MenuForm menu;
	private MenuData data;

	public MenuScreen(BaseScreen back, Result page) {
		super(back, page);
	}

	/**
	 * A resource that is not a menu sends the screen back.
	 */
	public final void onPageReady(Result file) {
		// The menu data must be loaded before any item is built, because data is kept and later
		// read by commandAction.
		data = file.load();
		if (data == null) {
			call("back", null);
			return;
		}
		menu = new MenuForm(data.name, Choice.IMPLICIT, AppContext.menuStyle);
		for (int i = 0; i < data.entryLabels.length; i++) {
			Image image = null;
			// An entry whose bytes are missing or cannot be decoded still gets its item, with a
			// null image. A null entryData[i] throws a NullPointerException here, and the catch
			// takes it too.
			try {
				image = Image.createImage(data.entryData[i], 0, data.entryData[i].length);
			} catch (Exception e) {
			}
			menu.addItem(new CheckBoxItem(data.entryLabels[i], image, Choice.IMPLICIT, AppContext.listItemStyle));
		}
		menu.setSelectCommand(SocioCell.COMM_GOTO);
		// Back is offered only when there is a screen to go back to.
		if (backScreen != null) {
			menu.addCommand(SocioCell.COMM_BACK);
		}
		menu.addCommand(SocioCell.COMM_HOME);
		menu.addCommand(SocioCell.COMM_EXIT);
		menu.addCommand(SocioCell.COMM_REFRESH);
		menu.setCommandHandler(this);
		BaseScreen.activate(this);
	}

	public final void commandAction(AppCommand command, Displayable2 displayable) {
		if (command == SocioCell.COMM_GOTO) {
			// Items are added in entry order, so the selected index also indexes entryTypes and
			// entryNames.
			int i = menu.getSelectedIndex();
			if ("script".equals(data.entryTypes[i])) {
				new ScriptRunner(data.entryNames[i], this).parseExpression();
			} else {
				BaseScreen.show(new ResourceScreen(this, SocioCell.get().mediaManager.openFile(data.entryNames[i])));
			}
		} else {
			super.commandAction(command, displayable);
		}
	}

	public final void reset() {
		super.reset();
		if (menu != null) {
			menu.release();
		}
		// Both fields are dropped, so createModel returns null until onPageReady builds the menu
		// again.
		menu = null;
		data = null;
	}

	public final ContainerScreen createModel() {
		return menu;
	}
}
