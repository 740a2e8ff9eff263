/*
 * Widget that lays out and paints a text string in either multi-line or single-line mode. In
 * multi-line mode the style's painter or MarkupBinder wraps the text, limited by maxLines and
 * skipLines. In single-line mode (wrapped true), text wider than the line scrolls back and forth
 * through handle. layoutContent caches its size and recomputes only when text or style changes set
 * dirty or the line width changes. paintContent draws the lines it produced.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget {
	public TextItem(String title, String text, PropertyMap style) {
		this(title, text, 0, style);
	}

	public TextItem(String title, String text, int weight, PropertyMap style) {
		super(title, 0, weight, style);
		this.text = text;
	}

	protected boolean visible = true;

	protected int clipWidth;
	/**
	 * Marquee direction: true while scrolling back toward offset 0.
	 */
	private boolean scrollReverse;

	/**
	 * Full text width, which handle uses to tell when the text's end has come into view.
	 */
	private int scrollWidth;
	protected int scrollOffset;
	private boolean marquee;

	protected ItemPainter painter;

	// Line computation
	protected boolean dirty;
	/**
	 * Zero or negative values from the style are stored as Integer.MAX_VALUE, meaning no limit.
	 */
	private int maxLines = Integer.MAX_VALUE;
	private int skipLines = 0;
	private String ellipsis = "...";
	protected String text;
	protected String[] lines;
	protected Font font;
	private int alignment;
	protected int color;

	private int cachedWidth;
	private int cachedHeight;
	private int wrapWidth;

	protected boolean wrapped;

	public final String getShownText() {
		return this.text;
	}

	public final void setShownText(String text) {
		// Compared by reference, so an equal but distinct string still marks the layout dirty.
		if (text != this.text) {
			this.text = text;

			if (text == null) {
				lines = null;
			}

			dirty = true;
			invalidate();
		}
	}

	private Font getFont() {
		// Resolved lazily: the style's font first, then the platform default.
		if (font == null) {
			if (style != null) {
				font = style.getFont();
			}

			if (font == null) {
				this.font = Font.getDefaultFont();
			}
		}

		return this.font;
	}

	// +--------------------------------------------------------------------+
	// | Item Implementation                                                |
	// +--------------------------------------------------------------------+
	public void paintContent(int left, int top, int leftBorder, int rightBorder, Graphics g) {
		if (lines == null) {
			return;
		}

		int oldClipWidth = 0;
		int oldClipHeight = 0;
		int oldClipTop = 0;
		int oldClipLeft = 0;

		// Marquee text is clipped to the line width, and the caller's clip is restored at the end.
		if (wrapped && marquee) {
			oldClipLeft = g.getClipX();
			oldClipTop = g.getClipY();
			oldClipWidth = g.getClipWidth();
			oldClipHeight = g.getClipHeight();
			g.clipRect(left, top, clipWidth, layoutHeight);
		}

		// Lines are drawn with a BOTTOM anchor, so the first baseline sits one line height below
		// top.
		top += getLineHeight();

		g.setFont(font);
		g.setColor(this.color);

		int lh = getLineHeight() + defaultGapY;

		if (this.painter != null) {
			if (wrapped && marquee) {
				left += this.scrollOffset;
			}

			// Keeps the horizontal alignment bits and forces BOTTOM vertical anchoring.
			int flags = (this.alignment & ~(Graphics.TOP | Graphics.BOTTOM)) | Graphics.BOTTOM;
			this.painter.drawLines(lines, color, left, top, leftBorder, rightBorder, lh, layoutWidth, flags, g);
		} else {
			int clipCenter = 0;
			int alignment = this.alignment;
			// Low alignment bits 3 mean centred between the borders, and 2 means right aligned;
			// anything else is left aligned.
			boolean isCenter = ((alignment & 3) == 3);
			boolean isRight = ((alignment & 3) == 2);

			if (isCenter) {
				clipCenter = leftBorder + (rightBorder - leftBorder) / 2;
			}

			int startX = left;
			int startY = top;
			int anchor;

			if (isRight) {
				startX += width - gapRight - marginRight;
				anchor = Graphics.RIGHT;
			} else if (isCenter) {
				startX = clipCenter;
				anchor = Graphics.HCENTER;
			} else {
				anchor = Graphics.LEFT;
			}

			// A marquee overrides alignment: the text is left anchored and shifted by
			// scrollOffset.
			if (marquee) {
				startX = left + this.scrollOffset;
				anchor = Graphics.LEFT;
			}

			anchor |= Graphics.BOTTOM;

			for (int i = 0; i < lines.length; ++i) {
				g.drawString(lines[i], startX, startY, anchor);
				startY += lh;
			}
		}

		if (wrapped && marquee) {
			g.setClip(oldClipLeft, oldClipTop, oldClipWidth, oldClipHeight);
		}
	} 


	public final int stringWidth(String text) {
		if (painter != null) {
			return this.painter.getTextWidth(text);
		}

		return this.getFont().stringWidth(text);
	}

	public final int charWidth(char character) {
		return this.font.charWidth(character);
	}

	public final int getLineHeight() {
		if (this.painter != null) {
			return this.painter.getTextHeight();
		}

		return this.getFont().getHeight();
	}

	protected void layoutContent(int firstLineWidth, int lineWidth, int availableHeight) {
		if ((this.text != null) && (this.font == null)) {
			this.font = Font.getDefaultFont();
		}

		if (this.text == null) {
			layoutWidth = this.layoutHeight = 0;
			lines = null;

			return;
		}

		// Recomputed only when dirty or when the width changed; otherwise the cached size is
		// reused.
		if (dirty || (lineWidth != wrapWidth)) {
			dirty = false;

			wrapWidth = lineWidth;

			// Single-line mode keeps the whole text as one line, and a marquee starts only when
			// that line is wider than lineWidth.
			if (wrapped) {
				clipWidth = lineWidth;
				lines = new String[] { this.text };

				int trueWidth = stringWidth(this.text);

				if (trueWidth > lineWidth) {
					marquee = true;
					scrollWidth = trueWidth;
					scrollReverse = false;
					layoutWidth = lineWidth;
				} else {
					marquee = false;
					layoutWidth = trueWidth;
				}

				this.layoutHeight = getLineHeight();
			} else {
				if (this.painter != null) {
					lines = this.painter.wrapTextWith(this.text, color, font,
							firstLineWidth, lineWidth, maxLines, ellipsis, skipLines);
				} else {
					lines = MarkupBinder.wrapText(this.text, font, firstLineWidth,
							lineWidth, maxLines, ellipsis, skipLines);
				}

				int height = getLineHeight();

				// Gaps fall only between lines, so 3 lines of height 12 with gap 2 give 3*14-2 =
				// 40.
				this.layoutHeight = (lines.length * (height + defaultGapY)) - defaultGapY;

				int maxWidth = 0;

				if (this.painter != null) {
					maxWidth = this.painter.maxWidth(this, lines);
				} else {
					for (int i = 0; i < lines.length; ++i) {
						int delta = stringWidth(lines[i]);

						if (delta > maxWidth) {
							maxWidth = delta;
						}
					}
				}

				layoutWidth = maxWidth;
			}

			cachedWidth = layoutWidth;
			cachedHeight = this.layoutHeight;
		} else {
			layoutWidth = cachedWidth;
			this.layoutHeight = cachedHeight;
		}

		return;
	}

	protected void setOwnWidth(int width) {
		// A narrower width lays the text out again so it wraps to fit before the base class stores
		// the width.
		if (width < layoutWidth) {
			this.layoutContent(width, width, contentMaxHeight);
		}

		super.setOwnWidth(width);
	}

	public void setStyle(PropertyMap style) {
		ItemPainter fx = (ItemPainter) style.getValue(88);

		if (fx != null) {
			// A painter of the same class keeps the existing instance. An interactive painter gets
			// its own new instance, falling back to the shared one if instantiation fails. Other
			// painters are shared.
			if ((this.painter != null) &&
					(this.painter.getClass() == fx.getClass())) {
				fx = this.painter;
			} else if (fx.interactive) {
				try {
					fx = (ItemPainter) fx.getClass().newInstance();
				} catch (Exception ex) {
				}

				this.painter = fx;
			} else {
				this.painter = fx;
			}

			fx.setStyle(style);

			dirty = true;
		} else if (this.painter != null) {
			this.painter = null;
			dirty = true;
		}

		Integer align = style.getInt(388);

		if (align != null) {
			this.alignment = align.intValue();
		} else {
			this.alignment = style.flags;
		}

		super.setStyle(style);
	}

	public void applyStyle(
			PropertyMap style, boolean initial) {
		super.applyStyle(style, initial);

		if (initial) {
			this.color = style.getColor();
			this.font = style.getFont();
		}

		IndexRef color = style.getLazyInt(-17);

		if (color != null) {
			this.color = color.resolve();
		}

		Boolean wrap = style.getBoolean(150);

		if (wrap != null) {
			if (wrap.booleanValue() == this.wrapped) {
				this.wrapped = !wrap;

				dirty = true;
			}
		} else if (initial && this.wrapped) {
			this.wrapped = false;

			dirty = true;
		}

		Integer maxLines = style.getInt(369);

		if ((maxLines != null) &&
				(maxLines.intValue() != this.maxLines)) {
			this.maxLines = maxLines.intValue();

			if (this.maxLines <= 0) {
				this.maxLines = Integer.MAX_VALUE;
			}

			dirty = true;
		}

		Integer skip = style.getInt(412);

		if (skip != null) {
			this.skipLines = skip.intValue();
		}
	}

	protected String getStyleName() {
		// Style name chosen by weight: 2 gives button, 1 gives a, and any other value gives p.
		if (this.weight == 2) {
			return "button";
		} else if (this.weight == 1) {
			return "a";
		}

		return "p";
	}

	public void handle(long clock, Clip event) {
		super.handle(clock, event);

		// Ping-pong scroll: moves left by one per tick until the text's end passes inside
		// clipWidth, then right until the offset reaches 0. For example, scrollWidth 150 with
		// clipWidth 100 turns back at -51.
		if (this.visible && this.wrapped && this.marquee) {
			if (scrollReverse) {
				++this.scrollOffset;

				if (this.scrollOffset >= 0) {
					scrollReverse = false;
				}
			} else {
				--this.scrollOffset;

				if ((this.scrollOffset + this.scrollWidth) < clipWidth) {
					scrollReverse = true;
				}
			}

			repaintRegion(event, 0, 0, layoutWidth, layoutHeight);
		}
	}

	protected void setAppearanceFrom(PropertyMap style) {
		super.setAppearanceFrom(style);

		// A style change restarts a running marquee from its start position.
		if (marquee) {
			scrollOffset = 0;
		}
	}

	public void detach() {
		super.detach();

		if (this.painter != null) {
			this.painter.reset();
		}
	}

	// +--------------------------------------------------------------------+
	// | Memory Management                                                  |
	// +--------------------------------------------------------------------+
	protected void onHide() {
		super.onHide();
	}

	protected void onShow() {
		super.onShow();
	}

	public final void destroy() {
		super.destroy();

		// Dropping lines makes any later paintContent call draw nothing.
		painter = null;
		lines = null;
	}
}
