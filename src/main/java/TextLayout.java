/*
 * Breaks a string into lines that fit a given width, with an optional icon placed above the text
 * or beside its first lines, and draws the result with a chosen alignment. The constructor decodes
 * the style bits and the icon size, and prepareLayout fills lineStarts and lineLengths and sets
 * lineCount, maxLineWidth and totalHeight. draw then replays those lines at a given position. A
 * new text or width takes a new instance, as MenuItem.setText builds one.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	public String text;
	public int style;
	public int font;
	public int iconId;
	public int totalHeight;
	public int maxLineWidth;
	public int lineCount;

	public TextLayout (String text, int maxWidth, int font, int style, int iconId) {
		this.style = style;
		this.font = font;
		// Bits 0 and 1 choose the line style passed to Engine.selectFont: 1 gives 2, 2 gives 3,
		// and anything else gives 1.
		switch (this.style & 3) {
			case 1:
				lineStyle = 2;
				break;
			case 2:
				lineStyle = 3;
				break;
			default:
				lineStyle = 1;
				break;
		}

		if (iconId >= 0) {
			this.iconId = iconId;
			// For example, an icon with dimensions 20 and 30 gives iconWidth 25 and iconOffset 30.
			this.iconWidth = Engine.getIconDimension(iconId, 0) + 5;
			this.iconOffset = Engine.getIconDimension(iconId, 1);
		} else {
			this.iconId = -1;
			this.iconWidth = 0;
			this.iconOffset = 0;
		}

		// text flows beside the icon unless it is centered
		wrapAtIcon = maxWidth > this.iconWidth && (this.style & 0x80) == 128
					 && (this.style & 0x30) != 32;
		this.text = text != null ? text : "";
		prepareLayout(maxWidth);
	}

	public final void draw (int x, int y, int clipX, int clipY) {
		drawText(x, y, clipX, clipY, 0, lineCount, true);
	}

	private final void prepareLayout (int maxWidth) {
		lineCount = 0;
		iconLineCount = 0;
		contentWidth = iconWidth;
		int maxLine = 0;
		int len = text.length();
		int pos = 0;

		while (pos < len) {
			// lines next to the icon are narrower
			boolean isIcon = wrapAtIcon && Engine.getLineHeight(font) * lineCount < iconOffset;
			int lineMaxWidth;
			if (isIcon) {
				lineMaxWidth = maxWidth - iconWidth;
				++iconLineCount;
			} else {
				lineMaxWidth = maxWidth;
			}

			int wordCount = 0;
			int lineBegin = pos;
			int lineEnd = len;
			while (pos < len) {
				int wordEnd = len;
				int scan = pos;
				// Finds the next break character; a hyphen stays on the word, while a space or
				// newline ends the word just before itself.
				while (scan < len) {
					int j;
					for (j = 0; j < wordBreaks.length && text.charAt(scan) != wordBreaks[j]; ++j) {
					}
					if (j >= wordBreaks.length) {
						++scan;
						continue;
					}
					wordEnd = scan;
					if (text.charAt(wordEnd) == '-') {
						++wordEnd;
					}
					break;
				}

				// A word is taken only if the line up to its end is strictly narrower than
				// lineMaxWidth; a newline right after it ends the line.
				if (Engine.substringWidth(font, text, lineBegin, wordEnd - lineBegin) < lineMaxWidth) {
					lineEnd = wordEnd;
					pos = wordEnd;
					++wordCount;
					if (lineEnd < len && text.charAt(lineEnd) == '\n') {
						break;
					}

					// skip the spaces that follow the word
					for (; pos < len; ++pos) {
						int j;
						for (j = 0; j < wordBreaks.length && text.charAt(pos) != wordBreaks[j]; ++j) {
						}
						if (j >= wordBreaks.length || text.charAt(pos) == '-' || text.charAt(pos) == '\n') {
							break;
						}
					}
					continue;
				}

				// a first word wider than the line is cut where it stops fitting
				if (wordCount == 0) {
					int cut;
					// Grows the cut one character at a time until the next character would reach
					// lineMaxWidth; a line narrower than one character still takes that character.
					for (cut = lineBegin; Engine.substringWidth(font, text, lineBegin, cut - lineBegin + 1) < lineMaxWidth; ++cut) {
					}
					lineEnd = Math.max(cut, lineBegin + 1);
					pos = lineEnd;
				}
				// A word that does not fit ends the line, and pos stays at it so it starts the
				// next line, unless it was cut above.
				break;
			}

			int lineWidth = Engine.substringWidth(font, text, lineBegin, lineEnd - lineBegin);
			if (isIcon) {
				contentWidth = Math.max(contentWidth, lineWidth + iconWidth);
				maxLine = Math.max(maxLine, lineWidth + iconWidth);
			} else {
				maxLine = Math.max(maxLine, lineWidth);
			}

			lineStarts = ensureIntArrayCapacity(lineStarts, lineCount, lineBegin);
			lineLengths = ensureIntArrayCapacity(lineLengths, lineCount, lineEnd - lineBegin);
			++lineCount;
			// Consumes the newline that ended this line, so the next line does not start empty.
			if (pos < len && text.charAt(pos) == '\n') {
				++pos;
			}

			try {
				Thread.sleep(1L);
			} catch (InterruptedException exception) {
			}
		}

		// Style bit 8 shrinks the reported width to the widest line; otherwise the full maxWidth
		// is kept.
		if ((style & (1 << 8)) == (1 << 8)) {
			maxLineWidth = maxLine;
		} else {
			maxLineWidth = maxWidth;
		}

		// Beside the icon, the height is the larger of text and icon: 2 lines of 12 with offset 30
		// gives 30. Otherwise the icon sits above the text, giving 24 + 30 = 54. Empty text has no
		// lines, so the height is just iconOffset.
		if (wrapAtIcon) {
			totalHeight = Math.max(lineCount * Engine.getLineHeight(font), iconOffset);
		} else {
			totalHeight = lineCount * Engine.getLineHeight(font) + iconOffset;
		}
	}

	private final void drawText (int x, int y, int clipX, int clipY, int startLine, int endLine, boolean includeIcon) {
		Engine.selectFont(font, lineStyle);
		Engine.setDrawParam(0, clipX);
		Engine.setDrawParam(1, clipY);
		if (startLine < 0) {
			startLine = 0;
		}

		if (endLine > lineCount) {
			endLine = lineCount;
		}

		int textX;
		int iconAnchor;
		// Style 0x30 equal to 32 centers the icon on maxLineWidth / 2, 0 places it on the left
		// plus any centering offset, and other values place it on the right.
		if ((style & 0x30) == 32) {
			textX = maxLineWidth / 2;
			iconAnchor = Graphics.TOP | Graphics.HCENTER;
		} else {
			int centerOffset;
			if ((style & 0xc) == 8) {
				centerOffset = (maxLineWidth - contentWidth) / 2;
			} else {
				centerOffset = 0;
			}

			if ((style & 0x30) == 0) {
				textX = centerOffset;
				iconAnchor = Graphics.TOP | Graphics.LEFT;
			} else {
				textX = maxLineWidth - centerOffset;
				iconAnchor = Graphics.TOP | Graphics.RIGHT;
			}
		}

		boolean iconOnLeft = (style & 0x30) == 0;
		int textAnchor = 0;
		int wrapAnchor = 0;
		int textAlignX = 0;
		int iconAlignX = 0;
		// Bits 2 and 3 set the text alignment, and lines beside the icon use iconAlignX, which
		// clears the icon when it is on the left. Values other than 0, 4 and 8 leave all anchors
		// and offsets at 0.
		switch (style & 0xc) {
			case 0:
				textAnchor = Graphics.TOP | Graphics.LEFT;
				textAlignX = 0;
				wrapAnchor = Graphics.TOP | Graphics.LEFT;
				if (iconOnLeft) {
					iconAlignX = iconWidth;
				} else {
					iconAlignX = 0;
				}
				break;
			case 4:
				textAnchor = Graphics.TOP | Graphics.RIGHT;
				textAlignX = maxLineWidth;
				wrapAnchor = Graphics.TOP | Graphics.RIGHT;
				if (iconOnLeft) {
					iconAlignX = maxLineWidth;
				} else {
					iconAlignX = maxLineWidth - iconWidth;
				}
				break;
			case 8:
				textAnchor = Graphics.TOP | Graphics.HCENTER;
				textAlignX = maxLineWidth / 2;
				if (iconOnLeft) {
					wrapAnchor = Graphics.TOP | Graphics.LEFT;
					iconAlignX = (maxLineWidth - contentWidth) / 2 + iconWidth;
				} else {
					wrapAnchor = Graphics.TOP | Graphics.RIGHT;
					iconAlignX = maxLineWidth - (maxLineWidth - contentWidth) / 2 - iconWidth;
				}
				break;
			default:
				break;
		}

		if (includeIcon && iconId >= 0) {
			Engine.drawSpriteAligned(x + textX, y, iconAnchor, iconId);
		}

		// Without wrapping, the text starts below the icon, matching the height prepareLayout
		// added.
		if (!wrapAtIcon) {
			y += iconOffset;
		}

		int heightOffset = startLine * Engine.getLineHeight(font);
		for (int i = startLine; i < endLine; ++i) {
			if (i < iconLineCount) { // line beside the icon
				Engine.drawSubstring(text, lineStarts[i], lineLengths[i], x + iconAlignX, y + heightOffset, wrapAnchor);
			} else {
				Engine.drawSubstring(text, lineStarts[i], lineLengths[i], x + textAlignX, y + heightOffset, textAnchor);
			}

			heightOffset += Engine.getLineHeight(font);
		}
	}

	private static final char[] wordBreaks = {
		'\n',
		' ',
		'-'
	};
	private static final int TEXT_BUFFER_GROWTH_STEP = 5;
	private int lineStyle;
	private int iconWidth;
	private int iconOffset;
	private boolean wrapAtIcon;
	private int[] lineStarts = new int[TEXT_BUFFER_GROWTH_STEP];
	private int[] lineLengths = new int[TEXT_BUFFER_GROWTH_STEP];
	private int contentWidth;
	private int iconLineCount = 0;

	/**
	 * Grows by 5 only when index reaches the length, e.g. length 5 and index 5 give length 10; one
	 * step is enough because prepareLayout writes indexes in order.
	 */
	private static int[] ensureIntArrayCapacity (int[] array, int index, int value) {
		if (array.length <= index) {
			int[] grown = new int[array.length + TEXT_BUFFER_GROWTH_STEP];
			System.arraycopy(array, 0, grown, 0, array.length);
			array = grown;
		}

		array[index] = value;
		return array;
	}

}
