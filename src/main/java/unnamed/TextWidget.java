/*
 * Widget as wide as a dialog message and 1.5 font heights tall, for example 18 for a 12 pixel
 * font, that draws one string on its top row with alignment 2.
 */
package unnamed;

final class TextWidget extends Widget
{
    private final String text;
    private final BitmapFont font;

    public TextWidget(final GameView host, final String text, final BitmapFont font) {
        super(host, Dialog.messageWidth(), font.height * 3 / 2);
        this.text = text;
        this.font = font;
    }

    @Override
	public final boolean update() {
        this.font.drawText(this.graphics, this.text, this.width >> 1, 0, 2);
        return false;
    }
}
