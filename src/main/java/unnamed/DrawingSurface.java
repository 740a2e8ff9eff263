/*
 * Freehand drawing screen. build assembles a form with a toolbar of color and pen-size popups
 * above a PenTool canvas. A change in either popup updates the pen color and size. OK queues this
 * object as a task whose run saves the image to a file and hands it to the listener. Cancel, close
 * and back report null instead. reset releases the form and the image.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.OutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawingSurface extends BaseScreen implements ContextRunnable, ScriptListener {

	/**
	 * Pen widths in pixels, in the same order as the entries of the size popup.
	 */
	private static int[] penSizes = {
			1, 2, 3, 5, 8
	};
	/**
	 * Colors as 0xRRGGBB ints, e.g. red is 255 << 16 = 0xFF0000. An entry's position here matches
	 * its index in the color popup, which handle relies on.
	 */
	private static NamedValue[] colors = {
			new NamedValue(0, "black"), new NamedValue(255 << 16, "red"), new NamedValue(255 << 8, "green"), new NamedValue(255, "blue"), new NamedValue(255 << 16 | 255 << 8, "yellow"),
			new NamedValue(255 << 8 | 255, "aqua"), new NamedValue(255 << 16 | 255, "magenta")
	};
	protected Form2 form;
	protected Image drawing;
	protected int lastX;
	protected int lastY;
	private ResourceListener listener;
	private ChoiceGroup colorList;
	private ChoiceGroup sizeList;
	private PenTool toolHandler;
	public Graphics graphics;
	public int penSize;
	private ItemList toolbar;

	public DrawingSurface(ResourceListener listener) {
		this.listener = listener;
	}

	public final ScriptObject call(String name, ScriptObject args) {
		if ("close".equals(name) || "back".equals(name)) {
			listener.onResult(null);
			return null;
		}
		return super.call(name, args);
	}

	public final void build() {
		active = false;
		form = new Form2("Drawing", AppContext.formStyle);
		toolbar = new ItemList(false, AppContext.toolbarStyle);
		form.addItem(toolbar, null);
		colorList = new ChoiceGroup(null, Choice.POPUP, AppContext.colorChoiceStyle);
		for (int n = colors.length, i = 0; i < n; i++) {
			NamedValue color = colors[i];
			PropertyMap style;
			(style = AppContext.getResource("choice").copy(true)).background = new SolidFill(new IndexRef(color.kind));
			colorList.append(new CheckBoxItem(color.text, null, Choice.POPUP), style);
		}
		colorList.setListener(this);
		toolbar.addChild(colorList);
		sizeList = new ChoiceGroup(null, Choice.POPUP, AppContext.sizeChoiceStyle);
		for (int count = penSizes.length, j = 0; j < count; j++) {
			int size = penSizes[j];
			sizeList.append(new CheckBoxItem(new StringBuffer().append(size).append(" px").toString(), null, Choice.POPUP), AppContext.choiceItemStyle);
		}
		sizeList.setListener(this);
		toolbar.addChild(sizeList);
		form.scrollEnabled = false;
		form.scrollBar.visible = false;
		form.scrollBar.enabled = false;
		toolHandler = new PenTool(this);
		form.addItem(toolHandler, AppContext.canvasStyle);
		BaseScreen.activate(this);
		form.focusItem(toolHandler, true);
		form.menu.shown = false;
		toolbar.shown = false;
		colorList.shown = false;
		sizeList.shown = false;
		form.addCommand(SocioCell.COMM_OK);
		form.addCommand(SocioCell.COMM_CANCEL);
		form.setCommandHandler(this);
	}

	public final void reset() {
		form.disposeResources();
		form = null;
		drawing = null;
	}

	public final void commandAction(AppCommand command, Displayable2 displayable) {
		if (command == SocioCell.COMM_CANCEL) {
			listener.onResult(null);
		} else if (command == SocioCell.COMM_OK) {
			// This screen is handed to show as the task, and its run method does the save.
			show((ContextRunnable) this);
		}
	}

	public final BaseScreen getView() {
		return this;
	}

	public final void run() {
		try {
			// The output file is named from a push id built from "drawing".
			Result file = SocioCell.get().mediaManager.openFile(OptionsManager.createPushId("drawing"));
			// width and height first, then every pixel as little-endian ARGB
			int[] argb = new int[drawing.getWidth() * drawing.getHeight() + 2];
			// Pixels are copied starting at offset 2, leaving the first two ints for width and
			// height. A 100 x 80 image gives 8002 ints and 32008 bytes.
			drawing.getRGB(argb, 2, drawing.getWidth(), 0, 0, drawing.getWidth(), drawing.getHeight());
			byte[] data = new byte[argb.length << 2];
			int k = 0;
			argb[0] = drawing.getWidth();
			argb[1] = drawing.getHeight();
			for (int i = 0; i < argb.length; ++i) {
				int pixel = argb[i];
				// The shift keeps the sign bits, but the byte cast keeps only the low 8 bits, so
				// alpha is stored correctly.
				int a = pixel >> 24;
				int r = pixel >> 16 & 255;
				int g = pixel >> 8 & 255;
				int b = pixel & 255;
				data[k] = (byte) b;
				data[k + 1] = (byte) g;
				data[k + 2] = (byte) r;
				data[k + 3] = (byte) a;
				k += 4;
			}
			OutputStream out;
			(out = file.openOutputStream()).write(data);
			out.flush();
			out.close();
			file.close();
			file.commit();
			// The saved file's name and the type "drawing" are recorded as options once the file
			// is committed.
			SocioCell.get().optionsManager.setOption("failedPost", file.name);
			SocioCell.get().optionsManager.setOption("failedType", "drawing");
			listener.onResult(file);
		} catch (Exception e) {
			SocioCell.get().appManager.error("save drawing", e);
		}
	}

	/**
	 * Both popups are read on every change, and focus returns to the canvas so drawing can
	 * continue.
	 */
	public final void handle(Widget source) {
		graphics.setColor(colors[colorList.getSelectedIndex()].kind);
		penSize = penSizes[sizeList.getSelectedIndex()];
		form.focusItem(toolHandler, true);
	}

	/**
	 * Static accessors give other classes in the package the popup and toolbar fields.
	 */
	static ChoiceGroup getSizeList(DrawingSurface surface) {
		return surface.sizeList;
	}

	static ItemList getToolbar(DrawingSurface surface) {
		return surface.toolbar;
	}

	public final ContainerScreen createModel() {
		return form;
	}
}
