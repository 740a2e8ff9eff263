package unnamed;

/**
 * A screen MainCanvas can show: an in-app Renderable or a native lcdui screen.
 */
public interface Displayable2 {

	void sizeChanged(int width, int height);
}
