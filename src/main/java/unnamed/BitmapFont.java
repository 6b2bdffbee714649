/*
 * Draws text from a single horizontal strip image of glyphs. Glyph widths come from a packed
 * string or from a uniform cell width, and running sums of those widths give each glyph's x
 * position in the strip. charIndex maps a character to a glyph slot, and charWidth and textWidth
 * measure with it. drawText clips to one glyph at a time while drawing the whole strip shifted so
 * that only that glyph shows. In ranged mode the digits '0' to '9' share a minimum width, so
 * numbers stay aligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public final class BitmapFont {

	private final Image		image;
	private final int[]		advances;
	private final int		cellWidth;
	public final int		height;
	/**
	 * Left edge of each glyph in the strip; e.g. advances {5, 7, 6} give {0, 5, 12}.
	 */
	private int[]			offsets;
	/**
	 * Minimum advance for characters from rangeStart to rangeEnd, or Integer.MIN_VALUE when the
	 * font is not ranged.
	 */
	private int				fixedWidth;
	private final char		rangeStart;
	private final char		rangeEnd;
	/**
	 * Caller's clip, saved by drawText so it can be restored after each glyph.
	 */
	private int				clipX;
	private int				clipY;
	private int				clipWidth;
	private int				clipHeight;

	private BitmapFont (Image image, int[] widths, int cellWidth, boolean ranged) {
		this.image = image;
		if (widths != null) {
			advances = widths;
		} else {
			// Without widths, the strip is cut into equal cells of cellWidth.
			advances = new int[image.getWidth() / cellWidth];
			for (int i = 0; i < advances.length; i++) {
				advances[i] = cellWidth;
			}
		}
		this.cellWidth = cellWidth;
		height = image.getHeight();
		offsets = new int[advances.length];
		offsets[0] = 0;
		for (int i = 0; i < advances.length - 1; i++) {
			offsets[i + 1] = offsets[i] + advances[i];
		}
		if (ranged) {
			// Digits take the width of the '0' glyph, slot 15, as their minimum.
			fixedWidth = advances[charIndex('0')];
			rangeStart = '0';
			rangeEnd = '9';
		} else {
			fixedWidth = Integer.MIN_VALUE;
			rangeEnd = rangeStart = ' ';
		}
	}

	/**
	 * Each char carries two 8-bit widths, high byte first. A final low byte of 255 marks an odd
	 * count and is dropped, so chars 0x0506 and 0x07FF give {5, 6, 7}.
	 */
	private static int[] unpackWidths (String packed) {
		if (packed != null) {
			int length = packed.length();
			boolean trimTail = (packed.charAt(length - 1) & 0xff) == 255;
			int[] widths = new int[(length << 1) - (trimTail ? 1 : 0)];
			int j = 0;
			for (int i = 0; i < length; i++) {
				char c = packed.charAt(i);
				widths[j] = (c >>> 8) & 0xff;
				if (j < widths.length - 1) {
					widths[j + 1] = c & 0xff;
				}
				j += 2;
			}
			return widths;
		}
		return null;
	}

	/**
	 * This constructor always builds a ranged font; null widths fall back to cellWidth for every
	 * glyph.
	 */
	public BitmapFont (Image image, String packedWidths, int cellWidth) {
		this(image, unpackWidths(packedWidths), cellWidth, true);
	}

	/**
	 * Builds a new font on the image that recolorImage returns for the color's HSV values, keeping
	 * the same widths and ranged mode.
	 */
	public final BitmapFont recolor (int color) {
		int[] hsv = PacmanMidlet.rgbToHsv(color);
		return new BitmapFont(PacmanMidlet.recolorImage(image, 1, hsv[0], hsv[1], hsv[2]), advances, cellWidth,
				fixedWidth != Integer.MIN_VALUE);
	}

	/**
	 * Space (slot -1) measures cellWidth, characters without a glyph measure 0, and digits in a
	 * ranged font are widened to fixedWidth.
	 */
	public final int charWidth (int ch) {
		int index = charIndex(ch);
		if (index == -1) {
			return cellWidth;
		}
		if (index >= 0 && index < 112) {
			if (fixedWidth != Integer.MIN_VALUE && rangeStart <= ch && ch <= rangeEnd) {
				return Math.max(fixedWidth, advances[index]);
			}
			return advances[index];
		}
		return 0;
	}

	public final int textWidth (String text) {
		int total = 0;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			total += charWidth(text.charAt(i));
		}
		return total;
	}

	/**
	 * Characters 33 to 126 map to slots 0 to 93 ('A', 65, gives 32), and space gives -1. The
	 * listed code points above 126 map to slots 94 to 111, and everything else gives
	 * Integer.MIN_VALUE.
	 */
	private static int charIndex (int ch) {
		int idx;
		if (ch >= 127) {
			switch (ch) {
				case 211:
					idx = 108;
					break;
				case 243:
					idx = 99;
					break;
				case 260:
					idx = 103;
					break;
				case 261:
					idx = 94;
					break;
				case 262:
					idx = 104;
					break;
				case 263:
					idx = 95;
					break;
				case 280:
					idx = 105;
					break;
				case 281:
					idx = 96;
					break;
				case 321:
					idx = 106;
					break;
				case 322:
					idx = 97;
					break;
				case 323:
					idx = 107;
					break;
				case 324:
					idx = 98;
					break;
				case 346:
					idx = 109;
					break;
				case 347:
					idx = 100;
					break;
				case 377:
					idx = 110;
					break;
				case 378:
					idx = 101;
					break;
				case 379:
					idx = 111;
					break;
				case 380:
					idx = 102;
					break;
				default:
					return Integer.MIN_VALUE;
			}
		} else if ((idx = ch - 33) < -1 || idx >= 112) {
			return Integer.MIN_VALUE;
		}
		return idx;
	}

	/**
	 * Align 2 centers the text on x, 1 right-aligns it at x, and any other value left-aligns it.
	 */
	public final void drawText (Graphics graphics, String text, int x, int y, int align) {
		if (text == null || text.length() == 0) {
			return;
		}
		int length = text.length();
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		int offset = 0;
		if (align == 2) {
			offset = -(textWidth(text) >> 1);
		} else if (align == 1) {
			offset = -textWidth(text);
		}
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			int glyphIndex;
			// Characters without a glyph are skipped and take no space.
			if ((glyphIndex = charIndex(ch)) < -1) {
				continue;
			}
			if (glyphIndex == -1) {
				x += cellWidth;
				continue;
			}
			int glyphWidth = advances[glyphIndex];
			boolean centerGlyph = fixedWidth != Integer.MIN_VALUE
					&& rangeStart <= ch && ch <= rangeEnd
					&& glyphWidth < fixedWidth;
			// A narrow digit is centered in its fixed cell: with fixedWidth 8 and a 4-pixel glyph
			// it shifts right by 2 and advances 8.
			int extraLeft = centerGlyph ? fixedWidth - glyphWidth >> 1 : 0;
			graphics.clipRect(x + offset + extraLeft, y, glyphWidth, height);
			// The strip is moved left by the glyph's offset so the clip shows just that glyph.
			graphics.drawImage(image, x + offset - offsets[glyphIndex] + extraLeft, y, Graphics.TOP | Graphics.LEFT);
			x += centerGlyph ? fixedWidth : glyphWidth;
			// The caller's clip must be restored because clipRect can only narrow it.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}
}
