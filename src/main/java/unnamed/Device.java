package unnamed;

/**
 * The phone's display as the canvas sees it.
 */
public interface Device {

	void show(MainCanvas screen);

	void show(Displayable2 view);

	int getHeight();

	boolean vibrate(int duration);

	int getColor(int colorSpecifier);

	int getColorCount();
}
