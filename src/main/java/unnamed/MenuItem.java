/*
 * Draws one menu entry either as a shaded box with centred text or as an image, choosing its look
 * from the flags kept by StatefulWidget. Flag 16 marks a press, flag 64 a transparent item with no
 * box, and any of the low three bits a non-idle item. Image items build a 75% dimmed and a 140%
 * brightened copy on first need and keep them. Callers may also set those copies directly through
 * the public fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public final class MenuItem extends StatefulWidget
{
    public String text;
    private BitmapFont font;
    private BitmapFont altFont;
    public Image image;
    public Image dimmedImage;
    public Image brightImage;
    private int textX;
    private int textY;
    private int textAlign;

    /**
     * Text button of height 34 that uses the body font for both normal and alternate text.
     */
    public MenuItem(final PacmanMidlet app, final int x, final int y, final int width, final String text) {
        this(app, x, y, width, 34, text, null, null, null);
    }

    /**
     * Size starts at zero and is taken from the image when one is given.
     */
    public MenuItem(final PacmanMidlet app, final int x, final int y, final String text, final BitmapFont font, final BitmapFont altFont, final Image image) {
        this(app, x, y, 0, 0, text, font, altFont, image);
    }

    public MenuItem(final PacmanMidlet app, final int x, final int y, final int width, final int height, final String text, final BitmapFont font, final BitmapFont altFont, final Image image) {
        super(app, x, y, width, height);
        this.text = text;
        this.image = image;
        this.font = font;
        this.altFont = altFont;
        // Fonts are defaulted only for items with text: font falls back to the body font, and
        // altFont falls back to font.
        if (text != null) {
            if (this.font == null) {
                this.font = app.bodyFont;
            }
            if (this.altFont == null) {
                this.altFont = this.font;
            }
        }
        // An image makes the item transparent, so no box is drawn, and fixes its size to the
        // image.
        if (image != null) {
            this.setTransparent(true);
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
        this.textAlign = 2;
        if (this.font != null) {
            // Centres the text vertically: height 34 with a 14 pixel font gives textY 10. textX is
            // the horizontal middle, used with alignment 2.
            this.textY = this.height - this.font.height >> 1;
        }
        this.textX = this.width >> 1;
    }

    @Override
	public final void release() {
        this.text = null;
        this.altFont = null;
        this.font = null;
        this.brightImage = null;
        this.dimmedImage = null;
        this.image = null;
        super.release();
    }

    public final MenuItem setTransparent(final boolean transparent) {
        this.setFlag(64, transparent);
        return this;
    }

    @Override
	public final boolean update() {
        // Flag 2 skips all drawing but still reports true.
        if (this.hasFlags(2)) {
            return true;
        }
        final boolean pressed = this.hasFlags(16);
        final boolean enabled = this.isIdle();
        int drawX = 0;
        int drawY = 0;
        if (this.image == null) {
            int fillColor = 0;
            if (!this.hasFlags(64)) {
                this.graphics.setColor(0);
                if (!pressed) {
                    // A black shadow offset by 2 pixels is drawn only when not pressed. A press
                    // instead moves the box and text down and right by 1 pixel.
                    this.graphics.fillRect(2, 2, this.width, this.height);
                }
                if (enabled) {
                    if (pressed) {
                        fillColor = PacmanMidlet.scaleColor(8921668, 75);
                    }
                    else {
                        // State 264 means flags 256 and 8 are set and 32 is clear, and it shows
                        // the same 75% shade as a press.
                        fillColor = ((this.getState() == 264) ? PacmanMidlet.scaleColor(8921668, 75) : 8921668);
                    }
                }
                else {
                    fillColor = 4460834;
                }
                if (pressed) {
                    drawX = 1;
                    drawY = 1;
                }
                // Draws a gradient from the fill colour down to half of it, framed by a bevel
                // toward a quarter of it.
                PacmanMidlet.fillGradientRect(this.graphics, drawX + 1, drawY + 1, this.width - 2, this.height - 2, fillColor, PacmanMidlet.scaleColor(fillColor, 50));
                PacmanMidlet.drawBevelRect(this.graphics, drawX, drawY, this.width, this.height, fillColor, PacmanMidlet.scaleColor(fillColor, 25));
            }
            if (this.text != null) {
                BitmapFont activeFont;
                // 81 is 64 | 16 | 1, so transparent, pressed or flag 1 items use altFont.
                if (!this.hasAnyFlag(81)) {
                    activeFont = this.font;
                }
                else {
                    activeFont = this.altFont;
                }
                activeFont.drawText(this.graphics, this.text, drawX + this.textX, drawY + this.textY, this.textAlign);
            }
        }
        else {
            // 17 is 16 | 1, so pressed or flag 1 items show the dimmed copy with altFont text.
            if (this.hasAnyFlag(17)) {
                if (this.dimmedImage == null) {
                    this.dimmedImage = scaleBrightness(this.image, 75);
                }
                this.graphics.drawImage(this.dimmedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (this.text != null) {
                    this.altFont.drawText(this.graphics, this.text, this.textX, this.textY, this.textAlign);
                }
            }
            else if (this.getState() == 264) {
                if (this.brightImage == null) {
                    this.brightImage = scaleBrightness(this.image, 140);
                }
                this.graphics.drawImage(this.brightImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else {
                this.graphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // After the dimmed branch, dimmedImage is set and the item is either pressed or not
            // idle, so the text is never drawn a second time.
            if (this.text != null && (this.dimmedImage == null || (!pressed && enabled))) {
                final BitmapFont activeFont = this.hasAnyFlag(17) ? this.altFont : this.font;
                activeFont.drawText(this.graphics, this.text, drawX + this.textX, drawY + this.textY, this.textAlign);
            }
        }
        return true;
    }

    /**
     * Scales each pixel's red, green and blue by scale / 100, capped at 255, and keeps its alpha.
     * At 140, a channel of 100 becomes 140 and one of 200 becomes 255.
     */
    private static Image scaleBrightness(final Image source, final int scale) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int[] argb = new int[width * height];
        source.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0, count = height * width; i < count; i += width) {
            for (int j = 0; j < width; ++j) {
                final int p = argb[j + i];
                final int r = Math.min((p >> 16 & 0xFF) * scale / 100, 255);
                final int g = Math.min((p >> 8 & 0xFF) * scale / 100, 255);
                final int b = Math.min((p & 0xFF) * scale / 100, 255);
                argb[j + i] = ((r << 16) | (g << 8) | b | (p & 0xFF000000));
            }
        }
        final Image result = Image.createRGBImage(argb, width, height, true);
        System.gc();
        return result;
    }

    @Override
	public final boolean handleKey(final int type, final int keyCode) {
        // Accepts only key -5, and only when the base class takes the key.
        if (super.handleKey(type, keyCode) && keyCode == -5) {
            return true;
        }
        return false;
    }
}
