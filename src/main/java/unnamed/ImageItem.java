package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an image beside its text: the image sits left of the text, or right of it
 * when the alignment has Graphics.RIGHT. Both are centred vertically on the taller one.
 */
public class ImageItem extends TextItem {
	public Image image;

	/** Graphics.RIGHT puts the image after the text; anything else puts it before. */
	private int alignment;

	private int textTop;
	private int imageTop;

	public ImageItem(String text, Image image, PropertyMap style) {
		this(null, text, image, style);
	}

	public ImageItem(String label, String text, Image image, PropertyMap style) {
		super(label, text, style);
		this.image = image;
	}

	/**
	 * The alternative text stands in for a missing text.
	 */
	public ImageItem(String text, Image image, int alignment, String alt, PropertyMap style) {
		this(null, (text == null ? alt : text), image, style);
		this.alignment = alignment;
	}

	public final void setImage(Image image) {
		if (image != this.image) {
			this.image = image;
			invalidate();
		}
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	protected void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		if (image == null) {
			super.layoutContent(firstLineWidth, lineWidth, availableHeight);
			return;
		}

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int space = imageWidth + defaultGapX;

		super.layoutContent(firstLineWidth - space, lineWidth - space, availableHeight);

		// Without text there is no gap after the image.
		if (layoutWidth == 0) {
			layoutWidth = imageWidth;
		} else {
			layoutWidth += space;
		}

		if (layoutHeight < imageHeight) {
			textTop = (imageHeight - layoutHeight) / 2;
			imageTop = 0;
			layoutHeight = imageHeight;
		} else {
			textTop = 0;
			imageTop = (layoutHeight - imageHeight) / 2;
		}
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (image == null) {
			super.paintContent(x, y, leftBorder, rightBorder, g);
			return;
		}

		int imageWidth = image.getWidth();

		if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
			g.drawImage(image, x + layoutWidth - imageWidth, y + imageTop, Graphics.TOP | Graphics.LEFT);
			super.paintContent(x, y + textTop, leftBorder, rightBorder, g);
		} else {
			g.drawImage(image, x, y + imageTop, Graphics.TOP | Graphics.LEFT);
			super.paintContent(x + imageWidth + defaultGapX, y + textTop, leftBorder, rightBorder, g);
		}
	}
}
