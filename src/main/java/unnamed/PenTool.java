/*
 * Lets the pointer draw freehand onto an off-screen image owned by a DrawingSurface. Pointer down
 * marks a dot, each move draws a segment from the last point to the new one and stores that point,
 * and pointer up resets it. The image is created on first layout, in the space left below the
 * toolbar, and is painted as the widget's content. Events with negative coordinates, or before the
 * image exists, are refused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenTool extends Widget {

    private DrawingSurface surface;

    public PenTool(DrawingSurface owner) {
        this.surface = owner;
        this.weight = 3;
    }

    public final boolean tryPointerDown(int x, int y) {
        if ((x < 0) || (y < 0) || (surface.drawing == null)) {
            return false;
        }
        surface.lastX = x;
        surface.lastY = y;
        // Thickness penSize - 1 gives dots penSize pixels wide; for penSize 5, drawThick uses a
        // diameter of 5.
        if (surface.penSize == 1) {
            surface.graphics.drawLine(x, y, x, y);
        } else {
            GraphicsUtil.drawThick(surface.graphics, x, y, x, y, surface.penSize - 1);
        }
        relayout();
        return true;
    }

    public final boolean tryPointerMove(int x, int y) {
        if ((x < 0) || (y < 0) || (surface.drawing == null)) {
            return false;
        }
        // Here the thin path is chosen by the size list's first entry being selected, not by
        // penSize.
        if (DrawingSurface.getSizeList(surface).getSelectedIndex() == 0) {
            surface.graphics.drawLine(surface.lastX, surface.lastY, x, y);
        } else {
            GraphicsUtil.drawThick(surface.graphics, surface.lastX, surface.lastY, x, y, surface.penSize - 1);
        }
        surface.lastX = x;
        surface.lastY = y;
        relayout();
        return true;
    }

    public final boolean tryPointerUp(int x, int y) {
        if ((x < 0) || (y < 0) || (surface.drawing == null)) {
            return false;
        }

        surface.lastX = 0;
        surface.lastY = 0;

        relayout();

        return true;
    }

    protected final void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (surface.drawing == null) {
            return;
        }
        g.drawImage(surface.drawing, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected final void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
        // The drawing's height depends on the toolbar's height, so layout waits until the toolbar
        // is laid out.
        if (!DrawingSurface.getToolbar(surface).isLaidOut()) {
            setLaidOut(false);
            return;
        }

        layoutHeight = availableHeight - DrawingSurface.getToolbar(surface).getLayoutHeight();
        layoutWidth = lineWidth;

        // The image is created once; later layouts at a different size keep the first image.
        if (surface.drawing == null) {
            surface.drawing = Image.createImage(layoutWidth, layoutHeight);
            surface.graphics = surface.drawing.getGraphics();
        }
    }

    protected final String getStyleName() {
        return "drawing";
    }

}
