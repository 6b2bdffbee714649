/*
 * Draws a block of text wrapped to a fixed width in a widget whose height fits all the lines. The
 * constructor wraps the string using the font's per-character widths and sizes the widget at 130%
 * of the font height per line. update() redraws when dirty and draws only the lines that meet the
 * clip rectangle.
 */
package unnamed;

import java.util.Vector;

public final class WrappedTextView extends Widget {
    private BitmapFont font;
    private BitmapFont baseFont;
    private final int lineHeight;
    private final int lineOffset;
    private final String[] lines;
    /**
     * A negative value skips the background fill.
     */
    private int backgroundColor = -1;

    private WrappedTextView(GameView canvas, int x, int y, int width, String[] lines, BitmapFont baseFont) {
        // Line height uses integer division: a font height of 10 gives 13 per line, so 4 lines
        // give 52; a height of 7 gives 9.
        super(canvas, x, y, width, baseFont.height * 130 / 100 * lines.length);
        this.baseFont = baseFont;
        font = baseFont;
        lineHeight = font.height * 130 / 100;
        // Subtraction binds before the shift, so the glyphs are centred in the line: (13-10)>>1 =
        // 1.
        lineOffset = lineHeight - font.height >> 1;
        this.lines = lines;
    }

    public WrappedTextView(GameView canvas, int x, int y, int width, String text, BitmapFont font) {
        this(canvas, x, y, width, wrapText(width, text, font), font);
    }

    public final boolean update() {
        if (font != baseFont) {
            font = baseFont;
            dirty = true;
        }

        if (dirty) {
            int clipY, clipHeight;
            int index, lineY;

            if (backgroundColor >= 0) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, width, height);
            }

            clipY = graphics.getClipY();
            clipHeight = graphics.getClipHeight();
            index = 0;
            lineY = 0;
            while (index < lines.length) {
                // Lines ending above the clip and empty lines are skipped. Drawing stops at the
                // first line that starts below the clip.
                if (lineY + lineHeight >= clipY && lines[index].length() != 0) {
                    if (lineY > clipY + clipHeight) {
                        return false;
                    }
                    font.drawText(graphics, lines[index], 0, lineY + lineOffset, 0);
                }
                index++;
                lineY += lineHeight;
            }
        }
        return false;
    }

    // Splits the text into lines narrower than maxWidth, breaking at spaces where possible.
    private static String[] wrapText(int maxWidth, String text, BitmapFont font) {
        char ch = 0;
        StringBuffer buffer;
        Vector lines;
        int lineWidth;
        int lastSpaceIndex;
        int charIndex;
        int advance;

        buffer = new StringBuffer("");
        lines = new Vector();
        lineWidth = 0;
        lastSpaceIndex = -1;
        charIndex = 0;
        while (charIndex < text.length()) {
            advance = 1;
            // Remembers the last space on the current line so a break can move back to it.
            if ((ch = text.charAt(charIndex)) == ' ') {
                lastSpaceIndex = charIndex;
            } else if (ch == '\r') {
                // Carriage returns are dropped.
                charIndex++;
                continue;
            }

            // Using >= keeps every line strictly narrower than maxWidth. Without a space on the
            // line, the word is split and the current character starts the new line.
            if (ch == '\n' || lineWidth + font.charWidth(ch) >= maxWidth) {
                if (lastSpaceIndex != -1 && ch != '\n') {
                    // Moves back to the last space. With char width 6, maxWidth 30 and "ab cd",
                    // 'd' would reach 30, so " c" is cut, the line "ab" is emitted and scanning
                    // resumes after the space.
                    buffer.delete(buffer.length() - (charIndex - lastSpaceIndex), buffer.length());
                    charIndex = lastSpaceIndex;
                    ch = text.charAt(charIndex);
                }

                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                lineWidth = 0;
                // The breaking newline or space is not carried onto the new line.
                if (ch == '\n' || ch == ' ') {
                    advance = 0;
                }
                lastSpaceIndex = -1;
            }

            if (advance != 0) {
                lineWidth += font.charWidth(ch);
                buffer.append(ch);
            }

            charIndex++;
        }

        // Any text left over becomes the last line; text ending in a newline adds no empty line.
        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }
}
