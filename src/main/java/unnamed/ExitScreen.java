/*
 * Shows a screen with an Exit and a Back button along its bottom edge, with Back selected at
 * first. Keys the base class accepts either run an action directly (-6 for Exit, -7 for Back, -5
 * for the selected button) or move the selection, and every accepted key then invalidates the
 * screen. update repaints only while the screen is dirty.
 */
package unnamed;

import pl.ctsms.pacman.PacmanMidlet;

public final class ExitScreen extends Screen
{
    public ExitScreen(final PacmanMidlet app) {
        super(app, 240, 320);
        // Each button is half the width less 2. With width 240 that is 118, so Exit sits at x 1
        // and Back at 240 - 118 - 2 = 120, both with their 34 pixel height ending 1 pixel above
        // the bottom.
        final int buttonWidth = (this.width >> 1) - 2;
        this.setItems(new MenuItem[]{ new MenuItem(app, this.x + 1, this.y + this.height - 34 - 1, buttonWidth, "Exit"), new MenuItem(app, this.width - buttonWidth - 2, this.y + this.height - 34 - 1, buttonWidth, "Back") });
        this.selectItem(1);
    }

    @Override
	public final boolean update() {
        if (this.dirty) {
            this.graphics.setColor(6693444);
            this.graphics.fillRect(0, 0, this.width, this.height);
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].paint(0L, this.graphics);
            }
            this.app.font.drawText(this.graphics, "Empty", this.width >> 1, this.height >> 1, 2);
        }
        return false;
    }

    @Override
	public final boolean handleKey(final int type, final int keyCode) {
        if (super.handleKey(type, keyCode)) {
            switch (keyCode) {
                case -7: {
                    this.runAction(1);
                    break;
                }
                case -6: {
                    this.runAction(0);
                    break;
                }
                case -5: {
                    // With nothing selected, getSelectedIndex gives -1, which matches no case in
                    // runAction, so nothing runs.
                    this.runAction(this.getSelectedIndex());
                    break;
                }
                // Keys -4 and -2 step the selection forward and -3 and -1 step it back, wrapping
                // past either end.
                case -4:
                case -2: {
                    super.moveSelection(1);
                    break;
                }
                case -3:
                case -1: {
                    super.moveSelection(-1);
                    break;
                }
            }
            this.invalidate();
        }
        return false;
    }

    @Override
	public final boolean runAction(final int actionId) {
        boolean handled = false;
        switch (actionId) {
            case 0: {
                this.app.postEvent(10, null);
                handled = true;
                break;
            }
            case 1: {
                // Action 1 returns to the previous screen with transition flags 2, and action 0
                // posts event 10.
                this.host.transitionFlags = 2;
                this.app.showScreen(this.app.previousScreen);
                handled = true;
                break;
            }
        }
        return handled;
    }
}
