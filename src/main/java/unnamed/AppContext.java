package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static holder of the app-wide state: the canvas, the repaint thread, the active screen, the two
 * standard commands and the built-in styles, which are also looked up by name.
 */
public final class AppContext {

	public static MainCanvas canvas;
	public static RepaintThread repaintThread;
	public static ContainerScreen activeScreen;

	public static final AppCommand okCommand = new AppCommand("OK", Command.OK, 1);
	public static final AppCommand cancelCommand = new AppCommand("Cancel", Command.CANCEL, 1);

	public static PropertyMap defaultStyle;
	public static PropertyMap inheritedStyle;
	public static PropertyMap defaultLabelStyle;
	public static PropertyMap errorAttributes;
	public static PropertyMap textStyle;
	public static PropertyMap titleStyle;
	public static PropertyMap subtitleStyle;
	public static PropertyMap NOTIFY_STYLE;
	public static PropertyMap dialogStyle;
	public static PropertyMap formStyle;
	public static PropertyMap headerStyle;
	public static PropertyMap contentStyle;
	public static PropertyMap TAB_STYLE;
	public static PropertyMap tabStyle;
	public static PropertyMap LIST_STYLE;
	public static PropertyMap scrollStyle;
	public static PropertyMap commandBarStyle;
	public static PropertyMap defaultCommandStyle;
	public static PropertyMap menuStyle;
	public static PropertyMap listItemStyle;
	public static PropertyMap buttonStyle;
	public static PropertyMap choiceStyle;
	public static PropertyMap optionStyle;
	public static PropertyMap gaugeStyle;
	public static PropertyMap warningStyle;
	public static PropertyMap choiceItemStyle;
	public static PropertyMap colorChoiceStyle;
	public static PropertyMap sizeChoiceStyle;
	public static PropertyMap toolbarStyle;
	public static PropertyMap canvasStyle;
	public static PropertyMap inputModeStyle;

	/**
	 * Named styles: the screen and widget kinds (their getStyleName) and the classes a
	 * page names.
	 */
	private static Hashtable styles;

	/**
	 * Images loaded with the cache flag, by name.
	 */
	private static final Hashtable images = new Hashtable();

	/**
	 * Screens and widgets are built before the canvas is first shown (startApp, error), so the
	 * styles exist as soon as the class is loaded.
	 */
	static {
		initialize();
	}

	private AppContext() {
	}

	/**
	 * Builds the styles once; showNotify calls it on every show, and later calls keep the same
	 * objects, since widgets compare their style with these by identity.
	 */
	public static void initialize() {
		// styles doubles as the done flag. It is made before any style() call, since style()
		// registers each map in it.
		if (styles != null) {
			return;
		}
		styles = new Hashtable();
		int small = Font.SIZE_SMALL;
		int medium = Font.SIZE_MEDIUM;

		// titleStyle has to exist before defaultStyle, NOTIFY_STYLE, the screens and menuStyle
		// store it under key 2.
		defaultLabelStyle = style("label", 20, null, 0x000000, Font.STYLE_BOLD, small, 1, null);
		textStyle = style("text", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 1, null);
		titleStyle = style("title", 20, new SolidFill(new IndexRef(0x1F4E79)), 0xFFFFFF, Font.STYLE_BOLD, medium, 2, null);
		subtitleStyle = style("subtitle", 20, new SolidFill(new IndexRef(0xDCE6F1)), 0x1F4E79, Font.STYLE_PLAIN, small, 1, null);
		// The focus highlight, which focused widgets and lists without a focus style of their own
		// take; light enough that a whole highlighted list stays readable, and framed so the
		// innermost focused item stands out inside a focused list.
		inheritedStyle = style("focus", 20, new SolidFill(new IndexRef(0xCCE0FF)), 0x000000, Font.STYLE_PLAIN, medium, 1, new RectBorder());
		defaultStyle = style("default", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 1, null);
		defaultStyle.put(2, titleStyle);
		errorAttributes = style("error", 20, null, 0xCC0000, Font.STYLE_BOLD, medium, 1, null);
		warningStyle = style("warning", 20, null, 0xCC0000, Font.STYLE_BOLD, medium, 2, null);
		NOTIFY_STYLE = style("notify", 20, new SolidFill(new IndexRef(0xFFFFE0)), 0x000000, Font.STYLE_PLAIN, medium, 3, new RectBorder(1, 1));
		NOTIFY_STYLE.put(2, titleStyle);

		// screens: background, title style under key 2 and padding
		formStyle = style("form", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		formStyle.put(2, titleStyle);
		dialogStyle = style("dialog", 20, new SolidFill(new IndexRef(0xF0F0F0)), 0x000000, Font.STYLE_PLAIN, medium, 4, null);
		dialogStyle.put(2, titleStyle);
		TAB_STYLE = style("tabs", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 0, null);
		TAB_STYLE.put(2, titleStyle);
		// These three names share the one formStyle object, so a change through any of them
		// reaches all.
		styles.put("list", formStyle);
		styles.put("textbox", formStyle);
		styles.put("snapshotscreen", formStyle);

		// screen parts
		scrollStyle = style("scroll", 20, new SolidFill(new IndexRef(0xE0E0E0)), 0x808080, Font.STYLE_PLAIN, small, 0, null);
		commandBarStyle = style("commandbar", 20, new SolidFill(new IndexRef(0x1F4E79)), 0xFFFFFF, Font.STYLE_BOLD, medium, 2, null);
		defaultCommandStyle = style("command", 20, null, 0xFFFFFF, Font.STYLE_BOLD, medium, 1, null);
		headerStyle = style("header", 20, new SolidFill(new IndexRef(0xDCE6F1)), 0x000000, Font.STYLE_PLAIN, small, 1, null);
		contentStyle = style("content", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		LIST_STYLE = style("tablist", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		tabStyle = style("tab", 20, new SolidFill(new IndexRef(0xDCE6F1)), 0x1F4E79, Font.STYLE_BOLD, small, 2, null);
		inputModeStyle = style("inputmode", 20, new SolidFill(new IndexRef(0xFFFFE0)), 0x000000, Font.STYLE_PLAIN, small, 1, new RectBorder(1, 1));

		// widgets
		menuStyle = style("menu", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		menuStyle.put(2, titleStyle);
		listItemStyle = style("listitem", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		buttonStyle = style("button", 20, new SolidFill(new IndexRef(0xDCE6F1)), 0x000000, Font.STYLE_BOLD, medium, 3, new RectBorder(1, 1));
		choiceStyle = style("choice", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 2, null);
		optionStyle = style("option", 20, null, 0x000000, Font.STYLE_PLAIN, medium, 1, null);
		gaugeStyle = style("gauge", 20, null, 0x3366CC, Font.STYLE_PLAIN, small, 2, new RectBorder(1, 1));
		choiceItemStyle = style("choiceitem", 20, null, 0x000000, Font.STYLE_PLAIN, small, 1, null);
		colorChoiceStyle = style("colorchoice", 20, null, 0x000000, Font.STYLE_PLAIN, small, 1, null);
		sizeChoiceStyle = style("sizechoice", 20, null, 0x000000, Font.STYLE_PLAIN, small, 1, null);
		toolbarStyle = style("toolbar", 20, new SolidFill(new IndexRef(0xDCE6F1)), 0x000000, Font.STYLE_PLAIN, small, 1, null);
		canvasStyle = style("canvas", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 0, new RectBorder(1, 1));
		// "p" is another name for textStyle, not a copy.
		styles.put("p", textStyle);
		styles.put("a", style("a", 20, null, 0x0000CC, Font.STYLE_UNDERLINED, medium, 1, null));
		styles.put("textfield", style("textfield", 20, new SolidFill(new IndexRef(0xFFFFFF)), 0x000000, Font.STYLE_PLAIN, medium, 2, new RectBorder(1, 1)));
		// datefield shares the textfield map object.
		styles.put("datefield", styles.get("textfield"));
		styles.put("drawing", canvasStyle);
	}

	/**
	 * A style with the given flags, background, border, text colour, font style and size, and
	 * margin (keys: -17 colour, -14 font style, -15 size, 32712 all four margins).
	 */
	private static PropertyMap style(String name, int flags, Shape background, int color, int fontStyle, int fontSize, int margin, Drawable border) {
		PropertyMap p = new PropertyMap(name, flags, background, border, null, null);
		p.put(-17, new IndexRef(color));
		p.put(-14, new Integer(fontStyle));
		p.put(-15, new Integer(fontSize));
		p.put(32712, new Attachment(margin, false));
		// A name registered twice keeps the later map.
		styles.put(name, p);
		return p;
	}

	/**
	 * The theme for a screen without one: the style named by its kind, else formStyle.
	 */
	public static PropertyMap themeFor(ContainerScreen screen) {
		// A kind with no style name, or an unknown one, falls back to formStyle.
		PropertyMap p = lookup(screen.getStyleName());
		if (p == null) {
			p = formStyle;
		}
		return p;
	}

	/**
	 * The style named by a widget's kind, or null.
	 */
	public static PropertyMap lookupStyle(Widget widget) {
		return lookup(widget.getStyleName());
	}

	public static PropertyMap lookup(String name) {
		// Hashtable.get throws on a null key, so a null name is answered here.
		if (name == null) {
			return null;
		}
		return (PropertyMap) styles.get(name);
	}

	/**
	 * A named style, loaded first if need be; defaultStyle when there is none by that name.
	 */
	public static PropertyMap getResource(String name) {
		ensureLoaded(name);
		PropertyMap p = lookup(name);
		if (p == null) {
			p = defaultStyle;
		}
		return p;
	}

	/**
	 * Loads the style a page class names from the jar resource "/<cls>.style", a PropertyMap as
	 * DisplayManager.serialize writes it. A class already known, or with no such resource, is left
	 * as it is.
	 */
	public static void ensureLoaded(String cls) {
		// cls must not be null, because Hashtable.get throws on a null key. Once a name is stored,
		// its resource is never read again.
		if (styles.get(cls) != null) {
			return;
		}
		// For example, cls "news" reads "/news.style".
		InputStream in = AppContext.class.getResourceAsStream("/" + cls + ".style");
		if (in == null) {
			return;
		}
		try {
			// A stream that does not hold a PropertyMap throws ClassCastException here. The
			// finally block still closes the stream, and nothing is stored.
			PropertyMap p = (PropertyMap) DisplayManager.deserialize(new DataInputStream(in));
			// The map is renamed to the name it was looked up by.
			p.name = cls;
			styles.put(cls, p);
		} finally {
			try {
				// A failed close is ignored; the style is already stored by then.
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Loads an image from the jar; with cache set the decoded image is kept and shared by later
	 * calls for the same name.
	 */
	public static Image loadImage(String name, boolean cache) throws IOException {
		// A cached image is returned even when cache is false. An uncached name is decoded again
		// on every call. When createImage throws, nothing is stored.
		Image image = (Image) images.get(name);
		if (image == null) {
			image = Image.createImage(name);
			if (cache) {
				images.put(name, image);
			}
		}
		return image;
	}
}
