/*
 * Defines the abstract base for on-screen items. Each widget holds a style, an optional text
 * label, a command list, an optional ItemLayout helper and a parent link, and it computes its own
 * size and insets before painting. Styles are applied lazily: setStyle copies alignment,
 * background, border, label style and size rules, and layout, onShow and getEffectiveStyle call it
 * while styleApplied is still false. layout turns the available widths and height into margins,
 * gaps, insets, content size and label placement, and caches the result behind laidOut until
 * relayout, invalidate or a different available size forces another pass. paint then draws the
 * label, background, border and content at the offsets layout stored; when alpha is below 255 it
 * goes through a cached offscreen pixel copy. Key and pointer input drive a press state that swaps
 * in a pressed style and fires the default or cancel command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget implements Callback, ScriptObject {
	/**
	 * One list shared by every widget: notifyChanged clears and refills it on each call and hands
	 * the same instance to the screen.
	 */
	private static final CommandList sharedCommands = new CommandList();

	/**
	 * Style bits as read in this class: 0x3 selects horizontal alignment, 0x30 vertical alignment,
	 * 0x800 stretch, 0x100 puts the label above, and 0x1000 marks the widget hidden. destroy sets
	 * it to Integer.MIN_VALUE.
	 */
	protected int flags;
	protected CommandListener2 commandHandler;
	protected AppCommand defaultCommand;
	protected Attachment widthRule;
	protected Attachment heightRule;
	private Attachment maxWidthRule;
	private Attachment maxHeightRule;
	/**
	 * Set once layout has stored sizes for the current maxWidth and maxHeight. While it stays set,
	 * measure and paint calls reuse the stored sizes.
	 */
	boolean laidOut;
	public Shape background;
	protected Drawable border;
	protected PropertyMap style;
	public int width;
	public int height;
	/**
	 * Gaps lie between the background or border inset and the content. Margins lie outside the
	 * background, so the order from the edge inward is margin, inset, gap.
	 */
	protected int gapLeft;
	protected int gapTop;
	protected int gapRight;
	protected int gapBottom;
	protected int defaultGapY;
	protected int defaultGapX;
	protected int marginLeft;
	protected int marginTop;
	protected int marginRight;
	protected int marginBottom;
	/**
	 * Content size produced by layoutContent or the ItemLayout helper, excluding label, gaps,
	 * insets and margins.
	 */
	protected int layoutWidth;
	protected int layoutHeight;
	/**
	 * Content height left after the vertical insets in the last layout pass.
	 */
	protected int contentMaxHeight;
	/**
	 * Size of the background area: the full width and height minus the margins, and minus the
	 * label when it sits beside or above.
	 */
	protected int contentLeft;
	protected int contentTop;
	/**
	 * A nonzero weight makes the widget react to select keys in handleKeyPress and
	 * handleKeyRelease; addCommand raises 0 to 1.
	 */
	public int weight;
	/**
	 * Set only on widgets that hold their own screen link; getScreen searches upward from here.
	 */
	protected ContainerScreen screen;
	protected String styleName;
	protected boolean styleApplied;
	protected Widget parent;
	protected CommandList commands;
	protected boolean centered;
	protected boolean stretch;
	protected boolean rightAligned;
	public int x;
	public int y;
	/**
	 * Offset of the content from the widget origin, covering margin, inset, gap and any label.
	 * getAbsoluteX and getAbsoluteY add the parent's values for children.
	 */
	protected int innerX;
	protected int innerY;
	protected int keepVisibleX = -9999;
	protected int keepVisibleY;
	protected int keepVisibleWidth;
	protected int keepVisibleHeight;
	public boolean attached;
	/**
	 * Style handed to the label item; setStyle replaces it with the style's key 3 entry when
	 * present.
	 */
	protected PropertyMap labelStyle = AppContext.defaultLabelStyle;
	protected TextItem textBlock;
	/**
	 * Set by layout when the label sits to the left of the content rather than above it.
	 */
	protected boolean labelBeside;
	protected PropertyMap overrideStyle;
	protected boolean pressed;
	/**
	 * Style in force before startPress swapped in pressedStyle; endPress restores it.
	 */
	private PropertyMap savedStyle;
	private PropertyMap pressedStyle;
	protected ItemLayout layout;
	protected boolean applyingStyle;
	protected boolean shown;
	private AttributeMap properties;
	/**
	 * 0 skips painting, 255 paints directly, and any value in between paints through cachedPixels.
	 */
	protected int alpha = 255;
	/**
	 * Offscreen ARGB copy of the widget. It is rebuilt when null or when cachedAlpha differs from
	 * alpha, and layout clears it.
	 */
	protected int[] cachedPixels;

	/**
	 * Guards the recursive paint into the offscreen image so it takes the direct path.
	 */
	private boolean renderingCache;
	private int cachedAlpha;
	private ScriptListener listener;
	/**
	 * Line width and height passed to the last layout. Measure calls compare against them, and
	 * zero in paint means no size has been supplied yet.
	 */
	protected int maxWidth;
	protected int maxHeight;
	/**
	 * First own style recorded by resolveStyleOrDefault; setAppearanceFrom returns to it in place
	 * of its argument.
	 */
	public PropertyMap originalStyle;
	
	public Widget() {
		this(null, 0, 0, null);
	}
	
	protected Widget(final PropertyMap style) {
		this(null, 0, 0, style);
	}
	
	/**
	 * The style is only stored here. styleApplied stays false, so the first layout, onShow or
	 * getEffectiveStyle applies it.
	 */
	protected Widget(final String text, final int flags, final int weight,
			final PropertyMap style) {
		this.style = style;
		this.flags = flags;
		this.weight = weight;
		// Null or empty text creates no label item.
		if ((text != null) && (text.length() != 0)) {
			setText(text);
		}
		if (style == null) {
			this.flags = flags;
			return;
		}
		this.style = style;
		styleApplied = false;
	}
	
	public final void setText(final String s) {
		// The first text creates the label with this widget as parent, and shows it at once if the
		// widget is already shown.
		if (textBlock == null) {
			(textBlock = new TextItem(null, s, labelStyle)).parent = this;
			if (shown) {
				textBlock.onShow();
			}
		} else if (((s != null) || (textBlock.getShownText() != null))
				&& ((s == null) || (!s.equals(textBlock.getShownText())))) {
			textBlock.setShownText(s);
		} else {
			return;
		}
		// laidOut is cleared before relayout, so relayout takes its repaint-request branch rather
		// than repainting the old rectangle.
		if (laidOut) {
			laidOut = false;
			relayout();
		}
	}

	public final String getText() {
		if (textBlock == null) {
			return null;
		}
		return textBlock.getShownText();
	}

	public final int getFlags() {
		return flags;
	}

	public final int getWeight() {
		return weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public final PropertyMap getStyle() {
		return style;
	}

	/**
	 * Applying a style updates alignment flags, background, border, text style, override and pressed
	 * styles, layout helper and size rules, then marks the widget for relayout.
	 */
	public void setStyle(final PropertyMap style) {
		// Set before anything else, so the lazy-apply checks elsewhere see the style as applied
		// during this call.
		styleApplied = true;
		this.style = style;
		// The default style leaves flags and alignment untouched.
		if (style != AppContext.defaultStyle) {
			final int flagsValue = style.flags;
			if (flagsValue != flags || !laidOut) {
				flags = flagsValue;
				// Both low bits set means centred, while 0x2 alone means right-aligned. For
				// example, 0x3 centres, 0x2 right-aligns, and 0x1 or 0x0 leaves it left-aligned.
				if ((flagsValue & 0x3) == 0x3) {
					centered = true;
					rightAligned = false;
				} else {
					centered = false;
					rightAligned = (flagsValue & 0x2) == 0x2;
				}
				// Bit 0x800 makes layout widen the widget to the full content line.
				stretch = (flagsValue & 0x800) == 0x800;

				// A cached layout is dropped so the new alignment takes effect on the next pass.
				if (laidOut) {
					laidOut = false;
					relayout();
				} else if (!styleApplied && (this.style != null)) {
					this.setStyle(this.style);
					flags = flagsValue;
				}
			}
		}
		// Background and border are replaced unconditionally, so a style without them removes the
		// previous ones.
		background = style.background;
		border = style.border;
		PropertyMap textStyle;
		// Key 3 gives the label style. Without it, the default label style is used when none is
		// set yet or the widget is already attached.
		if ((textStyle = (PropertyMap) style.getValue(3)) != null) {
			labelStyle = textStyle;
		} else if ((labelStyle == null) || (attached)) {
			labelStyle = AppContext.defaultLabelStyle;
		}
		if (textBlock != null) {
			textBlock.setStyle(labelStyle);
		}
		PropertyMap focusStyle;
		// Keys 1 and 292 give the override and pressed styles; when absent, earlier values are
		// kept.
		if ((focusStyle = (PropertyMap) style.getValue(1)) != null) {
			overrideStyle = focusStyle;
		}
		PropertyMap pressStyle;
		if ((pressStyle = (PropertyMap) style.getValue(292)) != null) {
			pressedStyle = pressStyle;
		}
		ItemLayout styleLayout;
		// Key 39 names a layout helper template, used only if it accepts this widget. ensureLayout
		// keeps the current helper when its class matches.
		if (((styleLayout = (ItemLayout) style.getValue(39)) != null)
				&& (styleLayout.accepts(this))) {
			layout = this.ensureLayout(styleLayout, style);
		}
		// An existing helper receives the style's attributes even when the style names no layout.
		if (layout != null) {
			layout.applyAttributes(style);
		}
		// Passing true skips the margin and gap overrides; laidOut is then cleared so the next
		// layout uses the new style.
		this.applyStyle(style, true);
		laidOut = false;
	}

	protected ItemLayout ensureLayout(ItemLayout template, final PropertyMap style) {
		// Creates a fresh instance of the template's class by reflection, which needs an
		// accessible no-argument constructor. The instance is shown at once if the widget is
		// shown, and any failure keeps the current helper, which may be null.
		if ((layout == null) || (layout.getClass() != template.getClass())) {
			try {
				final ItemLayout created = (ItemLayout) template.getClass().newInstance();
				created.parent = this;
				if (shown) {
					created.show();
				}
				return created;
			} catch (Exception e) {
				return layout;
			}
		}
		return layout;
	}

	public void applyStyle(final PropertyMap style, final boolean initial) {
		Attachment allRule = null;
		// Only a later call, after a layout pass, resolves margin and gap overrides against
		// maxWidth. The all-sides key 32712 runs first so the per-side keys -2 to -5 can override
		// it.
		if (!initial && laidOut) {
			if ((allRule = (Attachment) style.getValue(32712)) != null) {
				final int allValue = allRule.resolve(maxWidth);
				marginLeft = allValue;
				marginRight = allValue;
				marginTop = allValue;
				marginBottom = allValue;
			}
			Attachment leftRule;
			if ((leftRule = (Attachment) style.getValue(-2)) != null) {
				marginLeft = leftRule.resolve(maxWidth);
			}
			Attachment rightRule;
			if ((rightRule = (Attachment) style.getValue(-3)) != null) {
				marginRight = rightRule.resolve(maxWidth);
			}
			Attachment topRule;
			if ((topRule = (Attachment) style.getValue(-4)) != null) {
				marginTop = topRule.resolve(maxWidth);
			}
			Attachment bottomRule;
			if ((bottomRule = (Attachment) style.getValue(-5)) != null) {
				marginBottom = bottomRule.resolve(maxWidth);
			}
			Attachment gapAllRule;
			// Gap keys -6 to -10 follow the same order: the shared value first, then single sides.
			if ((gapAllRule = (Attachment) style.getValue(-6)) != null) {
				final int gapValue = gapAllRule.resolve(maxWidth);
				gapLeft = gapValue;
				gapRight = gapValue;
				gapTop = gapValue;
				defaultGapX = gapValue;
				defaultGapY = gapValue;
			}
			Attachment gapLeftRule;
			if ((gapLeftRule = (Attachment) style.getValue(-7)) != null) {
				gapLeft = gapLeftRule.resolve(maxWidth);
			}
			Attachment gapRightRule;
			if ((gapRightRule = (Attachment) style.getValue(-8)) != null) {
				gapRight = gapRightRule.resolve(maxWidth);
			}
			Attachment gapTopRule;
			if ((gapTopRule = (Attachment) style.getValue(-9)) != null) {
				gapTop = gapTopRule.resolve(maxWidth);
			}
			Attachment gapBottomRule;
			if ((gapBottomRule = (Attachment) style.getValue(-10)) != null) {
				gapBottom = gapBottomRule.resolve(maxWidth);
			}
		}
		Attachment widthAttach;
		// Keys 58, 59, 144 and 145 set the min and max width and height rules. Once set, they stay
		// until another style supplies them.
		if ((widthAttach = (Attachment) style.getValue(58)) != null) {
			widthRule = widthAttach;
		}
		Attachment maxWidthAttach;
		if ((maxWidthAttach = (Attachment) style.getValue(59)) != null) {
			maxWidthRule = maxWidthAttach;
		}
		Attachment heightAttach;
		if ((heightAttach = (Attachment) style.getValue(144)) != null) {
			heightRule = heightAttach;
		}
		Attachment maxHeightAttach;
		if ((maxHeightAttach = (Attachment) style.getValue(145)) != null) {
			maxHeightRule = maxHeightAttach;
		}
		Attachment alphaAttach;
		// The alpha rule is resolved with 255 as the base, and finding it ends the method here.
		if ((alphaAttach = (Attachment) style.getValue(31)) != null) {
			alpha = alphaAttach.resolve(255);
			return;
		}
		// On a later apply with partial alpha, cachedAlpha is made to differ so the next paint
		// rebuilds cachedPixels. For example, alpha 128 gives cachedAlpha 129.
		if ((!initial) && (alpha != 255) && (alpha != 0)) {
			cachedAlpha = alpha + 1;
		}
	}
	
	/**
	 * Lays out again only when nothing is cached or the line width or available height differs
	 * from the last pass. The first-line width is not compared.
	 */
	public final int measureWidth(final int firstLineWidth, final int lineWidth, final int availableHeight) {
		if ((!laidOut) || (this.maxWidth != lineWidth)
				|| (this.maxHeight != availableHeight)) {
			layout(firstLineWidth, lineWidth, availableHeight);
		}
		return this.width;
	}
	
	public final int measureHeight(final int firstLineWidth,
			final int lineWidth, final int availableHeight) {
		// Same cache rule as measureWidth, returning the stored height.
		if ((!laidOut) || (this.maxWidth != lineWidth)
				|| (this.maxHeight != availableHeight)) {
			layout(firstLineWidth, lineWidth, availableHeight);
		}
		return height;
	}

	public void addCommand(final AppCommand command) {
		addCommand(command, null);
	}

	/**
	 * Duplicates are ignored. A new command raises weight 0 to 1, so the widget starts reacting to
	 * select keys; if attached, the screen's command list is rebuilt.
	 */
	public void addCommand(final AppCommand command, final PropertyMap commandStyle) {
		if (commands == null) {
			commands = new CommandList();
		}
		if (!commands.contains(command)) {
			commands.add(command);
			if (weight == 0) {
				weight = 1;
			}
			if (attached) {
				notifyChanged();
			}
			if (laidOut) {
				relayout();
			}
		}
	}
	
	public void removeCommand(final AppCommand command) {
		if (commands != null) {
			// defaultCommand is cleared on a match even when the list does not hold it. Only a
			// successful remove updates the screen and repaints.
			if (command == defaultCommand) {
				defaultCommand = null;
			}
			if (commands.remove(command)) {
				ContainerScreen guiScreen;
				if ((attached) && ((guiScreen = getScreen()) != null)) {
					guiScreen.removeCommand(command);
				}
				if (laidOut) {
					relayout();
				}
			}
		}
	}

	/**
	 * Performs no layout. A laid-out widget repaints its own rectangle, while an unlaid one asks
	 * the active screen for a repaint.
	 */
	public final void relayout() {
		ContainerScreen guiScreen;
		if (laidOut) {
			// The rectangle starts this far left and up of the absolute position: gap 2, margin 3
			// and inset 1 give dx -6. The height gets one extra row.
			final int dx = -(gapLeft + marginLeft + getLeftInset());
			final int dy = -(gapTop + marginTop + getTopInset());
			if ((guiScreen = getScreen()) != null) {
				guiScreen.repaintRegion(dx + getAbsoluteX(),
						dy + getAbsoluteY(), width, height + 1);
			}
			return;
		}
		if (((guiScreen = getScreen()) != null)
				&& (guiScreen == AppContext.activeScreen)) {
			guiScreen.requestRepaint();
		}
	}

	/**
	 * Border insets take precedence; with only a background, its order value serves as the inset on
	 * every side.
	 */
	protected final int getLeftInset() {
		if (border != null) {
			return border.left;
		}
		if (background != null) {
			return background.order;
		}
		return 0;
	}

	protected final int getRightInset() {
		if (border != null) {
			return border.right;
		}
		if (background != null) {
			return background.order;
		}
		return 0;
	}

	protected final int getTopInset() {
		if (border != null) {
			return border.top;
		}
		if (background != null) {
			return background.order;
		}
		return 0;
	}

	protected final int getBottomInset() {
		if (border != null) {
			return border.bottom;
		}
		if (background != null) {
			return background.order;
		}
		return 0;
	}

	public final void invalidate() {
		// Acts only on a laid-out widget. It clears laidOut up the whole parent chain so every
		// ancestor lays out again, tells the screen, and requests a repaint if shown.
		if (laidOut) {
			laidOut = false;
			Widget item;
			for (item = parent; item != null; item = item.parent) {
				item.laidOut = false;
			}
			ContainerScreen gui;
			if ((gui = getScreen()) != null) {
				gui.invalidate();
			}
			if (shown) {
				relayout();
			}
		}
	}
	
	public final ContainerScreen getScreen() {
		Widget item;
		// Returns the nearest screen link, checking this widget first and then each ancestor.
		for (item = this; item != null; item = item.parent) {
			if (item.screen != null) {
				return item.screen;
			}
		}
		return null;
	}
	
	public void setListener(final ScriptListener listener) {
		this.listener = listener;
	}

	public void setCommandHandler(final CommandListener2 listener) {
		commandHandler = listener;
	}
	
	public final int getMinWidth() {
		// Both limits resolve their rule against 100 as the base.
		return widthRule.resolve(100);
	}

	public final int getMaxWidth() {
		return maxWidthRule.resolve(100);
	}
	
	public void setDefaultCommand(final AppCommand command) {
		// A replaced default stays in the list as an ordinary command, and the new one is added
		// too, so hasCommands and weight follow it.
		if ((defaultCommand != null) && (command != defaultCommand)) {
			addCommand(defaultCommand);
		}
		defaultCommand = command;
		if (command != null) {
			addCommand(command);
		}
	}

	public void notifyAction() {
		if (listener != null) {
			// Exceptions from the listener are swallowed.
			try {
				listener.handle(this);
				return;
			} catch (Exception e) {
			}
		}
	}
	
	public void paint(int x, int y, int leftBorder, int rightBorder,
			final Graphics graphics) {
		// Lays out on demand at paint time, and maxWidth 0 means no size was ever supplied.
		if (!laidOut) {
			if (maxWidth == 0) {
				// take the available size from the enclosing widgets or the screen
				int availWidth = rightBorder - leftBorder;
				int availHeight = 0;
				Widget item;
				if ((item = parent) != null) {
					// Walks up until both limits are positive. An ancestor with content uses the
					// smaller of its content size and its own limit, so layoutWidth 120 with
					// maxWidth 100 gives 100.
					for (; (item != null)
							&& ((availWidth <= 0) || (availHeight <= 0)); item = item.parent) {
						if (item.layoutWidth != 0) {
							if (availHeight <= 0) {
								availHeight = Math.min(item.layoutHeight,
										item.maxHeight);
							}
							if (availWidth <= 0) {
								availWidth = Math.min(item.layoutWidth,
										item.maxWidth);
							}
						} else {
							if (availHeight <= 0) {
								availHeight = item.maxHeight;
							}
							if (availWidth <= 0) {
								availWidth = item.maxWidth;
							}
						}
					}
				} else {
					ContainerScreen guiScreen;
					// A root widget takes the screen's view height and, when the borders give no
					// width, the screen width.
					if ((guiScreen = getScreen()) != null) {
						availHeight = guiScreen.viewHeight;
						if (availWidth <= 0) {
							availWidth = guiScreen.width;
						}
					}
				}
				maxWidth = availWidth;
				maxHeight = availHeight;
			}
			final int oldWidth = width;
			final int oldHeight = height;
			layout(maxWidth, maxWidth, maxHeight);
			// A changed size no longer fits the parent's cached layout, so the parent is
			// invalidated.
			if ((oldWidth != this.width || oldHeight != height)
					&& (parent != null)) {
				this.parent.invalidate();
			}
		}

		// Partial alpha paints through the offscreen copy. renderingCache makes the nested paint
		// into that copy skip this branch.
		if ((alpha != 255) && (!renderingCache)) {
			if (alpha == 0) {
				return;
			}
			int[] pixels;
			if (((pixels = cachedPixels) == null) || (alpha != cachedAlpha)) {
				renderingCache = true;
				final int alphaValue = alpha;
				if ((width > 0) && (height > 0)) {
					// render offscreen, then clear the key colour and apply the alpha value
					final Image image = Image.createImage(width, height);
					final Graphics offscreen = image.getGraphics();
					// The filled pixel is read back so the comparison below uses the exact value
					// the device stores for the fill colour.
					offscreen.setColor(0x12345678);
					offscreen.fillRect(0, 0, this.width, height);
					final int[] rgb = new int[1];
					image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
					final int keyColor = rgb[0];
					// The nested paint at origin 0,0 draws label, background and content into the
					// image.
					this.paint(0, 0, 0, this.width, offscreen);
					final int[] argb = new int[this.width * height];
					image.getRGB(argb, 0, this.width, 0, 0, this.width, height);
					final boolean translucent = alphaValue != 255;
					// Each pixel is ANDed with the mask to cap its alpha byte: with alpha 128 the
					// mask is 0x80FFFFFF, so an opaque pixel gets 0x80. Pixels still holding the
					// fill colour become fully transparent.
					final int mask = alphaValue << 24 | 0xffffff;
					for (int index = 0; index < argb.length; ++index) {
						final int pixel;
						if ((pixel = argb[index]) == keyColor) {
							argb[index] = 0;
						} else if (translucent) {
							argb[index] = (pixel & mask);
						}
					}
					pixels = argb;
				} else {
					// A zero-sized widget caches an empty array and draws nothing.
					pixels = new int[0];
				}
				cachedPixels = pixels;
				renderingCache = false;
				cachedAlpha = alpha;
			}
			GraphicsUtil.drawClipped(pixels, x, y, this.width,
					height, true, graphics);
			return;
		}
		if (textBlock != null) {
			// A beside label is limited to the room left of the content, which then starts after
			// the label width. A label above pushes the content down by its height.
			if (labelBeside) {
				textBlock.paint(x, y, leftBorder, rightBorder
						- (layoutWidth + defaultGapX), graphics);
				leftBorder += textBlock.width;
			} else {
				textBlock.paint(x, y, leftBorder, rightBorder, graphics);
				y += textBlock.height;
			}
		}
		// The content borders sit inside margin, inset and gap on each side.
		int contentLeftBorder = leftBorder + (marginLeft + getLeftInset() + gapLeft);
		int contentRightBorder = rightBorder - (marginRight + getRightInset() + gapRight);
		final int left = x + marginLeft;
		final int top = y + marginTop;
		int backgroundX = left;
		if (textBlock != null) {
			// This skips the label: margin 2, inset 1, gap 3 and label 40 give innerX 46 and
			// backgroundX x+42, just past the label. Centred content also narrows the borders to
			// the background area.
			backgroundX += innerX - gapLeft - marginLeft - getLeftInset();
			if (centered) {
				contentRightBorder = backgroundX + contentLeft - gapRight - marginRight
						- getRightInset();
				contentLeftBorder = left + innerX;
			}
		}
		this.paintBackground(backgroundX, top, contentLeft, contentTop, graphics);
		final int contentX = left + (innerX - marginLeft);
		int contentY = top + (innerY - marginTop);
		// innerY already includes the label height, and y was moved down by it too, so it is taken
		// off once.
		if ((textBlock != null) && (!this.labelBeside)) {
			contentY -= textBlock.height;
		}
		// A layout helper paints the content in place of the subclass's paintContent.
		if (layout != null) {
			layout.paintContent(contentX, contentY, contentLeftBorder, contentRightBorder, graphics);
			return;
		}
		this.paintContent(contentX, contentY, contentLeftBorder, contentRightBorder, graphics);
	}

	/**
	 * With a border, the background is drawn inside the border insets, and the area is restored
	 * before the border is drawn over the full area.
	 */
	protected void paintBackground(int x, int y, int areaWidth, int areaHeight,
			final Graphics graphics) {
		if (background != null) {
			final int left = getLeftInset();
			final int right = getRightInset();
			final int top = getTopInset();
			final int bottom = getBottomInset();
			if (border != null) {
				x += left;
				y += top;
				areaWidth -= left + right;
				areaHeight -= top + bottom;
			}
			// A layout helper draws the background and border itself when present.
			if (layout != null) {
				layout.draw(background, x, y, areaWidth, areaHeight, graphics);
			} else {
				background.draw(x, y, areaWidth, areaHeight, graphics);
			}
			if (border != null) {
				x -= left;
				y -= top;
				areaWidth += left + right;
				areaHeight += top + bottom;
			}
		}
		if (border != null) {
			if (layout != null) {
				layout.paint(border, x, y, areaWidth, areaHeight, graphics);
				return;
			}
			border.paint(x, y, areaWidth, areaHeight, graphics);
		}
	}
	
	/**
	 * Records the available size and applies a pending style, or finds one with initStyle. It then
	 * resolves gaps and margins against the line width, and measures the label and content. From
	 * these it derives width, height, label placement, background size and content offset. The
	 * subclass's layoutContent supplies layoutWidth and layoutHeight, which are read afterwards.
	 */
	protected void layout(final int firstLineWidth, final int lineWidth, final int availableHeight) {
		this.maxWidth = lineWidth;
		this.maxHeight = availableHeight;
		if ((style != null) && (!this.styleApplied)) {
			this.setStyle(style);
		} else if (style == null) {
			initStyle();
		}
		final PropertyMap currentStyle;
		if ((currentStyle = this.style) != null) {
			gapLeft = currentStyle.getGapLeft(lineWidth);
			gapRight = currentStyle.getGapRight(lineWidth);
			gapTop = currentStyle.getGapTop(lineWidth);
			gapBottom = currentStyle.getGapBottom(lineWidth);
			defaultGapY = currentStyle.getDefaultGapY(lineWidth);
			defaultGapX = currentStyle.getDefaultGapX(lineWidth);
			marginLeft = this.getMarginLeft(lineWidth);
			marginRight = this.getMarginRight(lineWidth);
			marginTop = this.getMarginTop(lineWidth);
			marginBottom = this.getMarginBottom(lineWidth);
		}
		int labelWidth = 0;
		int labelHeight = 0;
		if (textBlock != null) {
			// The label is measured against the full widths, before insets are taken off.
			labelWidth = textBlock.measureWidth(firstLineWidth, lineWidth,
					availableHeight);
			labelHeight = textBlock.height;
		}
		// Total horizontal space around the content on both sides: the outer style insets, the
		// background or border insets and the gaps.
		final int horizontalInsets = marginLeft + getLeftInset() + gapLeft + gapRight
				+ getRightInset() + marginRight;
		int firstLine = firstLineWidth;
		int line = lineWidth;
		if (maxWidthRule != null) {
			if (firstLineWidth > maxWidthRule.resolve(firstLineWidth)) {
				firstLine = maxWidthRule.resolve(firstLineWidth);
			}
			if (lineWidth > maxWidthRule.resolve(lineWidth)) {
				line = maxWidthRule.resolve(lineWidth);
			}
		}
		final int contentFirstLineWidth = firstLine - horizontalInsets;
		final int contentLineWidth = line - horizontalInsets;
		innerX = marginLeft + getLeftInset() + gapLeft;
		final int topInsets = marginTop + getTopInset() + gapTop;
		innerY = topInsets;
		final int verticalInsets = topInsets + (gapBottom + getBottomInset() + marginBottom);
		final int contentAvailableHeight = availableHeight - verticalInsets;
		// contentMaxHeight holds the content height left after the vertical insets.
		contentMaxHeight = contentAvailableHeight;
		if (layout != null) {
			layout.parent = this;
			// The helper's contentWidth and contentHeight become this widget's content size.
			layout.attach(this, contentFirstLineWidth, contentLineWidth, contentAvailableHeight);
			layoutWidth = layout.contentWidth;
			layoutHeight = layout.contentHeight;
		} else {
			this.layoutContent(contentFirstLineWidth, contentLineWidth, contentAvailableHeight);
		}
		int contentWidth = this.layoutWidth;
		int contentHeight = this.layoutHeight;
		// With no content, the size is just the label's and there is no background area.
		if ((contentWidth == 0) && (contentHeight == 0)) {
			width = labelWidth;
			height = labelHeight;
			contentTop = 0;
			contentLeft = 0;
			laidOut = true;
			return;
		}
		if (contentWidth > contentLineWidth) {
			contentWidth = contentLineWidth;
		}
		width = horizontalInsets + contentWidth;
		if ((this.widthRule != null) && (width < this.widthRule.resolve(lineWidth))) {
			int minWidth;
			if ((minWidth = this.widthRule.resolve(lineWidth)) > lineWidth) {
				minWidth = lineWidth;
			}
			final int difference = minWidth - width;
			width += difference;
			setOwnWidth(this.layoutWidth + difference);
			contentWidth = layoutWidth;
		}
		// The max-width rule works the same way with a negative difference.
		if ((this.maxWidthRule != null)
				&& (width > this.maxWidthRule.resolve(lineWidth))) {
			final int difference = this.maxWidthRule.resolve(lineWidth) - width;
			width += difference;
			setOwnWidth(this.layoutWidth + difference);
			contentWidth = layoutWidth;
		}
		if (this.stretch) {
			if (contentWidth < contentLineWidth) {
				if ((width + labelWidth <= lineWidth)
						&& ((textBlock == null) || ((textBlock.flags & 0x200) != 0x200))) {
					width += (contentLineWidth - contentWidth - labelWidth);
				} else {
					width += (contentLineWidth - contentWidth);
				}
			}
		} else if (width > lineWidth) {
			width = lineWidth;
		}
		// The label goes beside only when both fit on the line and neither label flag 0x200 nor
		// widget flag 0x100 is set. Otherwise its height is added and the content moves below it.
		if (width + labelWidth <= lineWidth) {
			labelBeside = true;
			if ((this.textBlock != null)
					&& (((textBlock.flags & 0x200) != 0x0) || ((flags & 0x100) == 0x100))) {
				labelBeside = false;
				contentHeight += labelHeight;
				innerY += labelHeight;
			}
			if ((labelBeside) && (labelWidth > 0)) {
				width += labelWidth;
				innerX += labelWidth;
				// A beside label taller than the content raises the content height to match.
				if (contentHeight + verticalInsets < labelHeight) {
					contentHeight = labelHeight - verticalInsets;
				}
			}
		} else {
			labelBeside = false;
			contentHeight += labelHeight;
			innerY += labelHeight;
		}
		// Height rules include the vertical insets: rule 50 with insets 10 lifts content 30 to 40.
		if ((heightRule != null) && (contentHeight + verticalInsets < heightRule.resolve(lineWidth))) {
			contentHeight = heightRule.resolve(lineWidth) - verticalInsets;
		}
		if ((this.maxHeightRule != null)
				&& (contentHeight + verticalInsets > maxHeightRule.resolve(lineWidth))) {
			contentHeight = maxHeightRule.resolve(lineWidth) - verticalInsets;
		}
		// Spare height positions the content by vertical alignment: middle adds half and bottom
		// all of it. Content height 40 with layoutHeight 20 and middle alignment adds 10 to
		// innerY.
		if (contentHeight > layoutHeight) {
			int extra = contentHeight;
			if (!labelBeside) {
				extra -= labelHeight;
			}
			if (this.isMiddleAligned()) {
				innerY += extra - layoutHeight >> 1;
			} else if (this.isBottomAligned()) {
				innerY += extra - layoutHeight;
			}
		}
		height = contentHeight + verticalInsets;
		if (labelBeside) {
			contentLeft = width - marginLeft - marginRight
					- labelWidth;
			contentTop = contentHeight + verticalInsets - marginTop
					- marginBottom;
		} else {
			contentLeft = width - marginLeft - marginRight;
			contentTop = contentHeight + verticalInsets - marginTop
					- marginBottom - labelHeight;
		}
		if ((labelWidth > 0) && (contentLineWidth > layoutWidth)) {
			int offset = innerX;
			if (centered) {
				offset = (lineWidth - contentLineWidth) / 2;
			} else if (rightAligned) {
				offset = lineWidth - contentLineWidth;
			}
			if (offset > innerX) {
				innerX = offset;
				width = lineWidth;
			}
		}
		// Clearing the cache makes the next translucent paint render the new layout.
		cachedPixels = null;
		laidOut = true;
	}

	/**
	 * Margins are the style's values resolved against the given base, or 0 without a style.
	 */
	protected int getMarginRight(final int base) {
		if (style != null) {
			return this.style.getRight(base);
		}
		return 0;
	}
	
	protected int getMarginLeft(final int base) {
		if (style != null) {
			return this.style.getLeft(base);
		}
		return 0;
	}
	
	protected int getMarginTop(final int base) {
		if (style != null) {
			return this.style.getTop(base);
		}
		return 0;
	}
	
	protected int getMarginBottom(final int base) {
		if (style != null) {
			return style.getBottom(base);
		}
		return 0;
	}
	
	/**
	 * Layout calls this when size rules change the content width; subclasses can override it to
	 * resize their content.
	 */
	protected void setOwnWidth(final int w) {
		layoutWidth = w;
	}
	
	protected final void initStyle() {
		// A screen is taken from the ancestors, or else the active screen. A style is then looked
		// up for this widget, falling back to the default; styleApplied is set in every case.
		if (screen == null) {
			if (this.parent != null) {
				screen = this.getScreen();
			} else {
				screen = AppContext.activeScreen;
			}
		}
		if (style == null) {
			styleName = this.getStyleName();
			PropertyMap found;
			if ((found = AppContext.lookupStyle(this)) == null) {
				found = AppContext.defaultStyle;
			}
			if (found != null) {
				setStyle(found);
			}
		} else {
			styleName = this.style.name;
		}
		styleApplied = true;
	}
	
	protected abstract void layoutContent(int firstLineWidth, int lineWidth,
			int availableHeight);

	protected abstract void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics graphics);
	
	protected abstract String getStyleName();
	
	protected boolean handleKeyPress(final int keyCode, final int gameAction) {
		final ContainerScreen guiScreen = this.getScreen();
		// Only a weighted widget reacts to the select key. It returns startPress's result, which
		// is true only when a pressed style was swapped in.
		if ((weight != 0) && (guiScreen != null)
				&& (guiScreen.isSelectAction(keyCode, gameAction))) {
			return startPress();
		}
		return false;
	}
	
	protected boolean handleKeyRepeat(final int keyCode, final int gameAction) {
		// Repeats count as presses, and startPress ignores them while already pressed.
		return this.handleKeyPress(keyCode, gameAction);
	}
	
	protected boolean handleKeyRelease(final int keyCode, final int gameAction) {
		final ContainerScreen guiScreen = this.getScreen();

		// Releasing select after a press ends it and fires the default command of this widget, or
		// of its parent when this widget has none. The target's handler receives it, else the
		// screen.
		if ((weight != 0) && (pressed) && (guiScreen != null)
				&& (guiScreen.isSelectAction(keyCode, gameAction))) {
			endPress();
			Widget target = this;
			if ((defaultCommand == null) && (parent != null)) {
				target = parent;
			}
			if (target.defaultCommand != null) {
				if (target.commandHandler != null) {
					target.commandHandler.onCommand(target.defaultCommand, this);
				} else {
					guiScreen.dispatchCommand(target.defaultCommand);
				}
				return true;
			}
		}
		// Key code -8 fires the CANCEL command with the lowest priority number; the
		// scan stops at the first empty slot.
		if ((keyCode == -8) && (commands != null)) {
			// fire the CANCEL command with the highest priority
			AppCommand cancelCommand = null;
			final Object[] items = commands.items;
			AppCommand command;
			// Only the leading non-null slots of the items array are scanned.
			for (int index = 0; (index < items.length)
					&& ((command = (AppCommand) items[index]) != null); index++) {
				if ((command.getCommandType() == Command.CANCEL)
						&& ((cancelCommand == null) || (cancelCommand.getPriority() > command
								.getPriority()))) {
					cancelCommand = command;
				}
			}
			if (cancelCommand != null) {
				if (commandHandler != null) {
					commandHandler.onCommand(cancelCommand, this);
				} else if (guiScreen != null) {
					guiScreen.dispatchCommand(cancelCommand);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false when already pressed. Otherwise it saves the current style and applies
	 * pressedStyle, returning true only when the style actually changed.
	 */
	public final boolean startPress() {
		if (pressed) {
			return false;
		}
		pressed = true;
		boolean ret = false;
		
		if ((pressedStyle != null) && (style != pressedStyle)) {
			savedStyle = style;
			setStyle(pressedStyle);
			ret = true;
		}
		return ret;
	}
	
	public final void endPress() {
		if (!pressed) {
			return;
		}
		pressed = false;
		final PropertyMap saved;
		if ((saved = savedStyle) != null) {
			if (style != saved) {
				// setStyle keeps a helper when the restored style has no key 39. A helper brought
				// in by the pressed style is therefore dropped by hand.
				final boolean dropLayout = (style.getValue(39) != null)
						&& (saved.getValue(39) == null);
				setStyle(saved);
				savedStyle = null;
				if (dropLayout) {
					layout = null;
				}
			}
		}
	}

	/**
	 * Tests the content box in widget-local coordinates, edges included.
	 */
	public boolean containsPoint(final int x, final int y) {
		final int top = innerY;
		final int left = innerX;
		if (y < top) {
			return false;
		}
		if (x < left) {
			return false;
		}
		if (y > top + layoutHeight) {
			return false;
		}
		if (x > left + layoutWidth) {
			return false;
		}
		return true;
	}

	public final boolean containsPadded(final int x, final int y) {
		// Content box grown by the gaps: innerX 10, gapLeft 2, layoutWidth 50 and gapRight 2
		// accept x from 8 to 62.
		final int top = innerY - gapTop;
		if (y < top) {
			return false;
		}
		if (y > top + layoutHeight + gapTop + gapBottom) {
			return false;
		}
		final int left = innerX - gapLeft;
		if (x < left) {
			return false;
		}
		if (x > left + layoutWidth + gapLeft + gapRight) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests the whole widget box, from 0 to width and height inclusive.
	 */
	public boolean containsLocal(final int x, final int y) {
		if (y < 0) {
			return false;
		}
		if (y > height) {
			return false;
		}
		if (x < 0) {
			return false;
		}
		if (x > width) {
			return false;
		}
		return true;
	}
	
	public boolean containsInChild(final int x, final int y,
			final Widget child) {
		if (child != null) {
			// The point is converted into the child's coordinates first.
			return child.containsLocal(x - child.x, y - child.y);
		}
		return false;
	}
	
	protected boolean tryPointerDown(final int x, final int y) {
		// The helper gets first chance; otherwise a hit acts as a FIRE key press with key code 0.
		if ((layout != null) && (layout.tryPointerDown(x, y))) {
			return true;
		}
		if (containsLocal(x, y)) {
			return handleKeyPress(0, Canvas.FIRE);
		}
		return false;
	}
	
	protected boolean tryPointerUp(final int x, final int y) {
		if ((layout != null) && (layout.tryPointerUp(x, y))) {
			return true;
		}
		// A release inside acts as a FIRE release. Outside, an active press is ended without
		// firing a command.
		if (containsLocal(x, y)) {
			return this.handleKeyRelease(0, Canvas.FIRE);
		}
		if (pressed) {
			endPress();
			return true;
		}
		return false;
	}
	
	protected boolean tryPointerMove(final int x, final int y) {
		if ((layout != null) && (layout.tryPointerMove(x, y))) {
			return true;
		}
		return false;
	}
	
	/**
	 * The clip is offset to the content origin; dx and dy are not used.
	 */
	public final void repaintRegion(final Clip clip, final int dx, final int dy,
			final int w, final int h) {
		// w and h are used as given from the content origin.
		clip.include(getAbsoluteX() + innerX,
				getAbsoluteY() + innerY, w, h);
	}
	
	public final void repaintBorderRegion(final Clip clip, final int dx,
			final int dy, final int w, final int h) {
		// Covers the gap area plus a one-pixel ring, so w 50 becomes 52.
		clip.include(getAbsoluteX() + (innerX - gapLeft)
				+ dx - 1, getAbsoluteY() + (innerY - gapTop) + dy
				- 1, w + 2, h + 2);
	}
	
	/**
	 * Runs on each timer tick, passing it to the label and helper. It adds the whole widget
	 * rectangle only when isPaintable returns true, which the base class never does.
	 */
	public void handle(final long now, final Clip clip) {
		if (textBlock != null) {
			textBlock.handle(now, clip);
		}
		if (isPaintable()) {
			clip.include(getAbsoluteX(), getAbsoluteY(), this.width, this.height);
		}
		if (layout != null) {
			layout.handle(now, clip);
		}
	}

	public boolean isPaintable() {
		return false;
	}

	public final PropertyMap getEffectiveStyle() {
		// A pending style is applied first. The nearest override style up the chain wins, else
		// AppContext.inheritedStyle.
		if (!styleApplied) {
			if (style != null) {
				this.setStyle(this.style);
			} else {
				initStyle();
			}
		}
		if (overrideStyle != null) {
			return overrideStyle;
		}
		if (parent != null) {
			return parent.getEffectiveStyle();
		}
		return AppContext.inheritedStyle;
	}
	
	protected PropertyMap resolveStyle(final PropertyMap style, final int direction) {
		return resolveStyleOrDefault(style, direction, true);
	}
	
	protected void setAppearanceFrom(final PropertyMap style) {
		// Reverses resolveStyleOrDefault: it ends any press and restores originalStyle when known,
		// otherwise the argument. With neither, it clears background, border and style, then marks
		// the widget detached and clears the screen's pending commands.
		PropertyMap selector = style;
		if (originalStyle != null) {
			selector = originalStyle;
		}
		if (pressed) {
			endPress();
		}
		if (selector != null) {
			setStyle(selector);
		} else {
			background = null;
			border = null;
			this.style = null;
		}
		attached = false;
		ContainerScreen guiScreen;
		if ((commands != null) && ((guiScreen = getScreen()) != null)) {
			guiScreen.clearPendingCommands(this);
		}
		if ((this instanceof ItemList)
				&& hasCommands()) {
			((ItemList) this).setSelection(0, false);
		}
	}
	
	protected final PropertyMap resolveStyleOrDefault(
			final PropertyMap style, final int direction, final boolean select) {
		// Does its work only while not attached. It records the first own style as originalStyle
		// and applies the given style, or the inherited one, with applyingStyle set. It then marks
		// the widget attached and publishes its commands. The return value is the own style, or
		// the default style for a newly attached widget without one.
		PropertyMap ownStyle = this.style;
		if (originalStyle == null) {
			originalStyle = ownStyle;
		}
		if (!attached) {
			if ((!styleApplied) && (ownStyle != null)) {
				this.setStyle(ownStyle);
			}
			PropertyMap effectiveStyle = style;
			if (style == null) {
				effectiveStyle = this.getEffectiveStyle();
			}
			applyingStyle = true;
			setStyle(effectiveStyle);
			applyingStyle = false;
			attached = true;
			if (commands != null) {
				notifyChanged();
			}
			// Selection moves only in lists that are not ChoiceGroup, when select is true and
			// commands exist.
			if ((this instanceof ItemList)
					&& (!(this instanceof ChoiceGroup)) && (select)
					&& (hasCommands())) {
				((ItemList) this).setSelection(direction, true);
			}
			if (ownStyle == null) {
				ownStyle = AppContext.defaultStyle;
			}
		}
		return ownStyle;
	}

	public void notifyChanged() {
		// Commands from this widget up to the root are gathered into the shared list and handed to
		// the screen with this widget as source.
		sharedCommands.clear();
		collectCommands(sharedCommands);
		final ContainerScreen guiScreen;
		if ((guiScreen = this.getScreen()) != null) {
			guiScreen.setCommandList(sharedCommands, this);
		}
	}

	protected final void collectCommands(final CommandList target) {
		Widget item = this;
		// Appends each level's first size entries, this widget first and the root last.
		while (true) {
			if (item.commands != null) {
				final CommandList itemCommands = item.commands;
				target.addAll(itemCommands.items, 0, itemCommands.size);
			}
			if (item.parent == null) {
				return;
			}
			item = item.parent;
		}
	}
	
	protected boolean dispatchCommand(final AppCommand command) {
		// Only commands this widget holds go to its own handler, and an exception from the handler
		// yields false.
		if ((commands != null) && (commandHandler != null)
				&& commands.contains(command)) {
			try {
				commandHandler.onCommand(command, this);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	protected void onShow() {
		// The pending style is applied before showing, so the label and helper see it.
		if ((!styleApplied) && (style != null)) {
			this.setStyle(style);
		}
		shown = true;
		if (textBlock != null) {
			textBlock.onShow();
		}
		if (layout != null) {
			layout.show();
		}
	}
	
	protected void onHide() {
		shown = false;
		if (textBlock != null) {
			textBlock.onHide();
		}
		// Hiding ends any press so the pressed style is not left in place.
		if (pressed) {
			endPress();
		}
	}

	public void detach() {
		// Resets the background and hides the helper, but keeps both references.
		if (background != null) {
			background.reset();
		}
		if (layout != null) {
			layout.hide();
		}
	}
	
	public void destroy() {
		// Detaches, unregisters from RepaintThread, drops all links, and destroys the label.
		detach();
		RepaintThread.removeListener(this);
		if (commandHandler != null) {
			commandHandler = null;
		}
		if (listener != null) {
			listener = null;
		}
		if (parent != null) {
			parent = null;
		}
		if (screen != null) {
			screen = null;
		}
		if (layout != null) {
			layout.detach();
			layout = null;
		}
		if (properties != null) {
			properties.reset();
		}
		properties = null;
		commands = null;
		if (textBlock != null) {
			textBlock.destroy();
		}
		textBlock = null;
		flags = Integer.MIN_VALUE;
	}

	public final void setProperty(final Object key, final Object value) {
		// The map is created on the first put.
		if (properties == null) {
			properties = new AttributeMap();
		}
		properties.put(key, value);
	}
	
	public final Object getProperty(final Object key) {
		if (properties == null) {
			return null;
		}
		return properties.get(key);
	}
	
	/**
	 * Removes the entry and returns the removed value.
	 */
	public final Object removeProperty(final Object key) {
		if (properties == null) {
			return null;
		}
		return properties.remove(key);
	}
	
	public int getAbsoluteX() {
		// Adds each ancestor's position and content offset. A label item first takes off its
		// parent's innerX, because the label is painted at the parent's origin, not at its content
		// offset.
		int x = this.x;
		Widget p;
		if (((p = this.parent) != null) && (p.textBlock == this)) {
			x -= p.innerX;
		}
		for (; p != null; p = p.parent) {
			x += p.x + p.innerX;
		}
		return x;
	}
	
	public int getAbsoluteY() {
		// Same walk as getAbsoluteX, applied vertically.
		int y = this.y;
		Widget p;
		if (((p = this.parent) != null) && (p.textBlock == this)) {
			y -= p.innerY;
		}
		for (; p != null; p = p.parent) {
			y += p.y + p.innerY;
			// Containers also add their scroll offset to children's vertical position.
			if (p instanceof ItemList) {
				y += ((ItemList) p).scrollOffset;
			}
		}
		return y;
	}
	
	public final int getLayoutWidth() {
		return layoutWidth;
	}
	
	public final int getLayoutHeight() {
		return layoutHeight;
	}
	
	public final int getContentMaxHeight() {
		return contentMaxHeight;
	}
	
	public int getPreferredHeight() {
		// The larger of the stored height and the background height plus margins.
		return Math.max(height, marginTop + contentTop + marginBottom);
	}
	
	public final int getContentLeft() {
		return contentLeft;
	}
	
	public final int getContentTop() {
		return contentTop;
	}
	
	public Widget getParent() {
		return parent;
	}
	
	public void setParent(final Widget parent) {
		this.parent = parent;
	}

	public final void setLaidOut(final boolean laidout) {
		laidOut = laidout;
	}
	
	public final boolean isLaidOut() {
		return laidOut;
	}
	
	public final void setHeight(final int newHeight) {
		// Sets a height from outside layout. The background height moves by the difference, and
		// innerY follows by alignment: 40 to 60 middle-aligned adds 10.
		final int difference = newHeight - height;
		height = newHeight;
		contentTop += difference;
		if (this.isMiddleAligned()) {
			innerY += difference / 2;
			return;
		}
		if (this.isBottomAligned()) {
			innerY += difference;
		}
	}
	
	public final boolean isRightAligned() {
		return rightAligned;
	}

	public final boolean isLeftAligned() {
		// Left-aligned means neither right-aligned nor centred.
		if (!(rightAligned | centered)) {
			return true;
		}
		return false;
	}
	
	public final boolean isCentered() {
		return centered;
	}
	
	public final boolean isBottomAligned() {
		// Of the two bits in 0x30, 0x20 alone means bottom and both together mean middle.
		if ((flags & 0x30) == 0x20) {
			return true;
		}
		return false;
	}
	
	public final boolean isMiddleAligned() {
		if ((flags & 0x30) == 0x30) {
			return true;
		}
		return false;
	}
	
	public final boolean isHidden() {
		if ((flags & 0x1000) == 0x1000) {
			return true;
		}
		return false;
	}
	
	public boolean hasCommands() {
		// A default command alone counts, even with an empty list.
		if ((defaultCommand != null) || (commands != null) && (commands.size > 0)) {
			return true;
		}
		return false;
	}

	public ExprValue value() {
		return new ExprValue("item");
	}
	
	public ScriptObject call(final String name, final ScriptObject argument) {
		// Only "remove" is handled, and only under an ItemList parent; the result is always null.
		if ("remove".equals(name) && (parent instanceof ItemList)) {
			((ItemList) parent).removeChild(this);
		}
		return null;
	}
}
