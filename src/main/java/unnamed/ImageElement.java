/*
 * Shows an image that arrives as a loaded resource. onResult uses an image already cached on the
 * Result if there is one; otherwise it decodes the resource's bytes, shrinks the image when either
 * side exceeds maxSize, shows it and caches it back on the Result. The shown text acts as a
 * status: "." before any result, "..." while decoding, nothing once an image is set, and "*" on
 * failure. maxSize starts at the screen width minus 25 and can be replaced from markup.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageElement extends ImageItem implements ResourceListener {

    public int maxSize = SocioCell.get().viewManager.screenWidth - 25;

    public ImageElement() {
        this("", null, 0, "");
    }

    private ImageElement(String text, Image icon, int iconPosition, String alt) {
        // The icon and iconPosition arguments are ignored; the item is built with no image,
        // alignment 0 and no style.
        this(text, null, 0, alt, null);
    }

    public ImageElement(String text, Image image, int alignment, String alt, PropertyMap style) {
        super(text, image, alignment, alt, style);
        setShownText(".");
    }

    public final void onResult(Result r) {
        setShownText("...");
        if (r.cachedImage != null) {
            setImage((Image) r.cachedImage);
            setShownText(null);
        } else {
            InputStream in = null;
            try {
                in = r.openInputStream();

                Image img = Image.createImage(in);

                // A maxSize of 0 or less turns shrinking off. For example, with maxSize 215 a
                // 400x300 image exceeds it and becomes 215x161.
                if ((maxSize > 0) && ((maxSize < img.getWidth()) || (maxSize < img.getHeight()))) {
                    img = resizeImage(img, maxSize);
                }

                setImage(img);
                setShownText(null);
                r.cachedImage = img;
                invalidate();
                relayout();
            } catch (Exception e) {
                // On any decode or read failure the item only shows "*".
                setShownText("*");
            } finally {
                // Runs whether decoding succeeded or failed, after the image has been cached on
                // success.
                r.commit();
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Sets maxSize from the markup "size" attribute, in pixels.
     */
    public final void setMaxSize(String size) {
        // A value that is not a number throws NumberFormatException and leaves maxSize unchanged.
        maxSize = Integer.parseInt(size);
    }

    // scales the image so that its longer side equals size, keeping the aspect ratio
    private static Image resizeImage(Image source, int size) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The longer side becomes size and the shorter side is scaled in proportion. For a 400x300
        // source at size 215, the height is 215*300/400 = 161 (integer division).
        int newWidth = size;
        int newHeight = size;
        if (source.getWidth() > source.getHeight()) {
            newHeight = size * source.getHeight() / source.getWidth();
        } else {
            newWidth = newWidth * source.getWidth() / source.getHeight();
        }
        Image result = Image.createImage(newWidth, newHeight);
        Graphics g = result.getGraphics();
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                g.setClip(x, y, 1, 1);
                // Nearest-neighbour sampling: the one-pixel clip lets only target pixel (x, y)
                // change, and the offset places source pixel x*width/newWidth on it. With width
                // 400 and newWidth 200, at x = 10 the image is drawn at -10, so source pixel 20
                // lands at 10.
                g.drawImage(source, x - x * width / newWidth, y - y * height / newHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        Image.createImage(result);
        return result;
    }
}
