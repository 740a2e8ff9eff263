package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Builds what each markup tag stands for, for the element stack of a PageParser:
 * <ul>
 * <li>html, head, body and unknown tags: nothing, so their children go to the current parent;
 * script: skipped with its content;</li>
 * <li>p, div (blocks on a row of their own), span, a (inline): a ContainerItem whose children flow
 * in rows; br: an empty list as wide as the row; form: a block like div whose "target" property is
 * the post URL (target, else action);</li>
 * <li>input by type: text, password (and any other type): TextInput2; submit: a TextItem styled
 * "button" showing value, else label; checkbox: CheckBoxItem; radio: RadioButton; date, time,
 * datetime: DateItem; hidden: an ItemGroup that only carries a value. textarea: TextInput2;</li>
 * <li>select: ChoiceGroup, popup unless type="radio" (exclusive) or multiple (many); option: an
 * item of its group's kind;</li>
 * <li>img: ImageElement; media: PlaybackController; upload: MediaPicker, which posts its form when
 * a file is picked; autocomplete: AutoCompleteChoice; group: ItemGroup; gauge: GaugeItem; goto:
 * GotoScreen;</li>
 * <li>link: a PageLoader, run only by script; update: a list that replaces the page item with its
 * id once the page is parsed; dialog: a LinkTask, registered by id, or shown at once without one;
 * text, title: a TextBuffer for the named item, title for the screen title (":page").</li>
 * </ul>
 * Styles come from the page's style element, then the app styles, by class, then by tag.
 */
public final class ElementFactory {

	private PageParser parser;

	/**
	 * The element create made last when it must stay out of its parent (an update's list).
	 */
	private Object detached;

	/**
	 * Styles made from a base style for a tag, by tag and then by base style.
	 */
	private Hashtable derived = new Hashtable();

	/**
	 * The page styles the derived styles were made under; new page styles drop them.
	 */
	private Hashtable derivedFor;

	public ElementFactory(PageParser parser) {
		this.parser = parser;
	}

	/**
	 * Whether the tag and everything inside it is skipped.
	 */
	public final boolean skipsContent(String tag, AttributeMap attrs) {
		return "script".equals(tag);
	}

	/**
	 * The Widget, PageLoader or TextBuffer for the tag, or null when the tag stands for nothing.
	 */
	public final Object create(String tag, AttributeMap attrs) {
		BaseScreen screen = parser.screen;
		String cls = (String) attrs.get("class");
		String type = (String) attrs.get("type");
		if ("p".equals(tag) || "div".equals(tag)) {
			return new ContainerItem(screen, derive(resolveStyle(null, tag, cls), tag, cls, true, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND));
		}
		if ("span".equals(tag) || "a".equals(tag)) {
			return new ContainerItem(screen, derive(resolveStyle(null, tag, cls), tag, cls, true, 0));
		}
		if ("br".equals(tag)) {
			return new ItemList(false, derive(resolveStyle(null, tag, cls), tag, cls, false, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND));
		}
		if ("form".equals(tag)) {
			ItemList form = new ItemList(false, derive(resolveStyle(null, tag, cls), tag, cls, true, Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND));
			Object target = attrs.containsKey("target") ? attrs.get("target") : attrs.get("action");
			if (target != null) {
				form.setProperty("target", target);
			}
			return form;
		}
		if ("textarea".equals(tag)) {
			return new TextInput2((String) attrs.get("label"), null, number(attrs, "maxlength", 1024), TextField.ANY,
					resolveStyle(null, "textfield", cls));
		}
		if ("input".equals(tag)) {
			if ("submit".equals(type)) {
				// the label is the button's text here, not a label beside it
				String text = (String) attrs.remove("label");
				if (attrs.containsKey("value")) {
					text = (String) attrs.get("value");
				}
				return new TextItem(null, text != null ? text : "Submit", resolveStyle(null, "button", cls));
			}
			if ("checkbox".equals(type)) {
				return new CheckBoxItem("", null, Choice.MULTIPLE, resolveStyle(null, type, cls));
			}
			if ("radio".equals(type)) {
				return new RadioButton("", resolveStyle(null, type, cls));
			}
			if ("date".equals(type) || "time".equals(type) || "datetime".equals(type)) {
				return new DateItem((String) attrs.get("label"),
						"date".equals(type) ? DateField.DATE : "time".equals(type) ? DateField.TIME : DateField.DATE_TIME, resolveStyle(null, "datefield", cls));
			}
			if ("hidden".equals(type)) {
				return new ItemGroup();
			}
			return new TextInput2((String) attrs.get("label"), null, number(attrs, "maxlength", 1024),
					"password".equals(type) ? TextField.PASSWORD : TextField.ANY, resolveStyle(null, "textfield", cls));
		}
		if ("select".equals(tag)) {
			return new ChoiceGroup((String) attrs.get("label"),
					attrs.containsKey("multiple") ? Choice.MULTIPLE : "radio".equals(type) ? Choice.EXCLUSIVE : Choice.POPUP, resolveStyle(null, "choice", cls));
		}
		if ("option".equals(tag)) {
			int kind = parser.stack.current instanceof ChoiceGroup ? ((ChoiceGroup) parser.stack.current).getChoiceType() : Choice.MULTIPLE;
			return new CheckBoxItem("", null, kind, resolveStyle(null, "option", cls));
		}
		if ("img".equals(tag)) {
			return new ImageElement(null, null, 0, null, resolveStyle(null, tag, cls));
		}
		if ("media".equals(tag)) {
			return new PlaybackController();
		}
		if ("upload".equals(tag)) {
			MediaPicker picker = new MediaPicker(type, screen, (String) attrs.get("label"));
			PageLoader post = new PageLoader(screen, parser.currentTarget);
			post.owner = picker;
			parser.binder.applyLinkAttributes(post, attrs);
			if (post.url == null) {
				// like a submit button: post the nearest enclosing form
				for (int i = parser.stack.elements.size() - 1; i >= 0 && post.url == null; --i) {
					Object o = parser.stack.elements.elementAt(i);
					if (o instanceof Widget && ((Widget) o).getProperty("target") != null) {
						post.url = (String) ((Widget) o).getProperty("target");
						if (post.title == null) {
							post.title = (String) ((Widget) o).getProperty("id");
						}
					}
				}
			}
			picker.onSelected = post;
			return picker;
		}
		if ("autocomplete".equals(tag)) {
			String choices = (String) attrs.get("choices");
			return new AutoCompleteChoice((String) attrs.get("label"), null, 1024, TextField.ANY,
					choices == null ? null : MarkupBinder.splitTrimmed(choices, ','), true, resolveStyle(null, "textfield", cls));
		}
		if ("group".equals(tag)) {
			return new ItemGroup();
		}
		if ("gauge".equals(tag)) {
			return new GaugeItem((String) attrs.get("label"), true, number(attrs, "max", 100), number(attrs, "value", 0),
					resolveStyle(null, tag, cls));
		}
		if ("goto".equals(tag)) {
			return new GotoScreen(resolveStyle(null, tag, cls));
		}
		if ("link".equals(tag)) {
			return new PageLoader(screen, parser.currentTarget);
		}
		if ("update".equals(tag)) {
			ItemList content = new ContainerItem(screen, resolveStyle(null, "div", cls));
			BaseScreen.show(new ComponentUpdateTask(screen, (String) attrs.get("id"), content));
			detached = content;
			return content;
		}
		if ("dialog".equals(tag)) {
			if (type == null) {
				attrs.put("type", "dialog");
			}
			Object parent = parser.stack.current;
			LinkTask dialog = new LinkTask(screen, false, attrs, parent instanceof ItemList ? (ItemList) parent : null,
					resolveStyle(null, tag, cls));
			if (parent instanceof Widget) {
				dialog.target = (Widget) parent;
			}
			if (dialog.elementId != null) {
				screen.childItems.put(dialog.elementId, dialog);
			} else {
				BaseScreen.show(dialog);
			}
			return dialog;
		}
		if ("text".equals(tag)) {
			return new TextBuffer((String) attrs.get("name"));
		}
		if ("title".equals(tag)) {
			return new TextBuffer(":page");
		}
		return null;
	}

	/**
	 * Puts a new element into its parent: an option is queued on its ChoiceGroup (refreshItems
	 * adds it when the group ends), a widget is added to a list. An update's list and a dialog stay
	 * out, and so does anything that is not a widget.
	 */
	public final void attach(Object element, Object parent) {
		if (element == detached || element instanceof LinkTask || !(element instanceof Widget)) {
			return;
		}
		if (parent instanceof ChoiceGroup && element instanceof CheckBoxItem) {
			((ChoiceGroup) parent).addItem((CheckBoxItem) element);
		} else if (parent instanceof ItemList) {
			((ItemList) parent).addChild((Widget) element);
		}
	}

	/**
	 * The style for a tag with an optional class: the page's style for the class, the app's style
	 * for the class, then the same two for the tag, and defaultStyle when none exists.
	 */
	public final PropertyMap resolveStyle(Object element, String tag, String cls) {
		PropertyMap style = null;
		if (cls != null) {
			style = pageStyle(cls);
			if (style == null) {
				style = AppContext.lookup(cls);
			}
		}
		if (style == null) {
			style = pageStyle(tag);
		}
		if (style == null) {
			style = AppContext.lookup(tag);
		}
		if (style == null) {
			style = AppContext.defaultStyle;
		}
		return style;
	}

	private PropertyMap pageStyle(String name) {
		return parser.styles == null ? null : (PropertyMap) parser.styles.get(name);
	}

	/**
	 * A copy of base with the given flags added and, with flow set, a FlowLayout when base has no
	 * layout (key 39). Without a class the copy is named by the tag. Copies are made once per tag
	 * and base while the page styles stay the same.
	 */
	private PropertyMap derive(PropertyMap base, String tag, String cls, boolean flow, int flags) {
		if (derivedFor != parser.styles) {
			derived = new Hashtable();
			derivedFor = parser.styles;
		}
		Hashtable byBase = (Hashtable) derived.get(tag);
		if (byBase == null) {
			byBase = new Hashtable();
			derived.put(tag, byBase);
		}
		PropertyMap style = (PropertyMap) byBase.get(base);
		if (style == null) {
			style = base.copy(true);
			style.flags |= flags;
			if (flow && base.getValue(39) == null) {
				style.put(39, new FlowLayout());
			}
			if (cls == null) {
				style.name = tag;
			}
			byBase.put(base, style);
		}
		return style;
	}

	private static int number(AttributeMap attrs, String name, int otherwise) {
		try {
			return Integer.parseInt((String) attrs.get(name));
		} catch (Exception e) {
			return otherwise;
		}
	}
}
