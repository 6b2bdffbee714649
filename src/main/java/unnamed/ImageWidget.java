/*
 * Widget that draws one image at its top, centred across its width. For example, width 200 and a
 * 120 pixel image give x (200 - 120) >> 1 = 40.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageWidget extends Widget
{
    private final Image image;

    ImageWidget(final GameView host, final int width, final int height, final Image image) {
        super(host, width, height);
        this.image = image;
    }

    @Override
	public final boolean update() {
        this.graphics.drawImage(this.image, this.width - this.image.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
        return false;
    }
}
