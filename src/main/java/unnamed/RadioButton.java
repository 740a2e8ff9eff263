package unnamed;

import javax.microedition.lcdui.Choice;

/**
 * A radio item (choiceType Choice.EXCLUSIVE). It is a class of its own so form values can tell a radio from a
 * check box: a checked radio posts its value.
 */
public final class RadioButton extends CheckBoxItem {

	public RadioButton(String label, PropertyMap style) {
		// A radio has no image.
		super(label, null, Choice.EXCLUSIVE, style);
	}
}
