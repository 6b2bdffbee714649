/*
 * Draws the main menu: five image entries stacked down the screen, each over a shared text plate,
 * with an optional background and a pair of eyes that flash at random. One MenuItem is
 * reconfigured and painted for every entry in turn, so the parallel unfocused and focused arrays
 * decide what each row shows. A key press restarts a 400 ms on, 400 ms off blink of the selected
 * entry and marks the cursor for repaint, and update then redraws only what changed. Each update
 * also counts down pendingWaits, and the call that reaches zero wakes threads waiting on lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public final class MainMenu extends MenuScreen
{
    private Image backgroundImage;
    private Image textImage;
    private Image menuImage0;
    private Image menuImage1;
    private Image moreGamesImage0;
    private Image moreGamesImage1;
    private Image continueImage0;
    private Image continueImage1;
    private Image newGameImage0;
    private Image newGameImage1;
    private Image giftImage0;
    private Image giftImage1;
    private Image exitImage0;
    private Image exitImage1;
    private Image[] unfocusedImages;
    private Image[] focusedImages;
    private final int centerOffsetX;
    private Image eyesImage;
    private final PacmanMidlet app;
    private MenuItem cursorItem;
    private boolean blinkOn;
    private long blinkStart;
    private long eyesBlinkStart;
    private boolean eyesShown;
    private final Object lock = new Object();
    private int pendingWaits;

    public MainMenu(final PacmanMidlet app) {
        super(app.canvas, new int[]{0, 1, 2, 3, 4});
        this.app = app;
        this.textImage = PacmanMidlet.loadImage("mt");
        this.menuImage0 = PacmanMidlet.loadImage("mti0");
        this.menuImage1 = PacmanMidlet.loadImage("mti1");
        this.moreGamesImage0 = PacmanMidlet.loadImage("mto0");
        this.moreGamesImage1 = PacmanMidlet.loadImage("mto1");
        this.continueImage0 = PacmanMidlet.loadImage("mtp0");
        this.continueImage1 = PacmanMidlet.loadImage("mtp1");
        this.newGameImage0 = PacmanMidlet.loadImage("mtn0");
        this.newGameImage1 = PacmanMidlet.loadImage("mtn1");
        this.giftImage0 = PacmanMidlet.loadImage("mts0");
        this.giftImage1 = PacmanMidlet.loadImage("mts1");
        this.exitImage0 = PacmanMidlet.loadImage("mtx0");
        this.exitImage1 = PacmanMidlet.loadImage("mtx1");
        // Entry 0 shows the new game or the continue artwork according to the saved game read here.
        // The arrays are built only in the constructor, so a later change shows only in a new
        // MainMenu.
        this.unfocusedImages = new Image[]{app.saveData.isReady() ? this.newGameImage0 : this.continueImage0, this.menuImage0, this.giftImage0, this.moreGamesImage0, this.exitImage0};
        this.focusedImages = new Image[]{app.saveData.isReady() ? this.newGameImage1 : this.continueImage1, this.menuImage1, this.giftImage1, this.moreGamesImage1, this.exitImage1};
        // Half the width difference between the text plate and an entry image. For example, a
        // plate of 150 and an entry of 110 give 20, so the plate drawn at x 64 - 20 = 44 is
        // centred under each entry at x 64.
        this.centerOffsetX = this.textImage.getWidth() - this.menuImage0.getWidth() >> 1;
        // The MenuItem constructor takes this item's size from menuImage0.
        this.cursorItem = new MenuItem(app, 0, 0, null, null, null, this.menuImage0);
        // Background and eyes are optional: update draws each one only when it is non-null.
        this.backgroundImage = PacmanMidlet.tryLoadImage("menu");
        this.eyesImage = PacmanMidlet.tryLoadImage("meyes");
        this.selectedIndex = 0;
    }

    @Override
	public final void release() {
        // Drops every image reference held here before the base class releases its own state.
        this.backgroundImage = null;
        this.textImage = null;
        this.menuImage1 = null;
        this.menuImage0 = null;
        this.moreGamesImage1 = null;
        this.moreGamesImage0 = null;
        this.continueImage1 = null;
        this.continueImage0 = null;
        this.newGameImage1 = null;
        this.newGameImage0 = null;
        this.giftImage1 = null;
        this.giftImage0 = null;
        this.exitImage0 = null;
        this.exitImage1 = null;
        this.focusedImages = null;
        this.unfocusedImages = null;
        this.eyesImage = null;
        super.release();
    }

    @Override
	public final void startPlay() {
        // The saved game that picks entry 0's artwork also chooses between the level intro of a new
        // game and the game under way, both with slide 3.
        if (this.app.saveData.isReady()) {
            this.app.startGame(3, this.app.saveData.level);
        }
        else {
            this.app.showGame(3);
        }
    }

    public final void showExitConfirm() {
        // Dialog type 5 with No at option index 0 and Yes at index 1. It is shown as the host
        // overlay and kept in currentScreen.
        this.host.setOverlay(this.currentScreen = Screen.buildDialog(this.host, 5, null, null, "Close application?", this.app.bodyFont, this.app.font, new String[]{ "No", "Yes" }));
    }

    @Override
	public final boolean handleMessage(final Object payload) {
        // The pause lock message is answered here without passing it to the base class.
        if (payload == PacmanMidlet.pauseLock) {
            this.app.releasePauseLock();
            return true;
        }
        return super.handleMessage(payload);
    }

    @Override
	public final boolean handleKey(final int type, final int keyCode) {
        // A fresh signal object forces a repaint. Resetting blinkStart puts the selected entry at
        // the start of its visible 400 ms half.
        this.signal = new Object();
        this.blinkStart = this.getElapsed(this.app.currentTime());
        this.blinkOn = true;
        final int previous = this.selectedIndex;
        super.handleKey(type, keyCode);
        // A key that leaves nothing selected keeps the previous entry, so one row always stays
        // selected.
        if (this.selectedIndex == -1) {
            this.selectedIndex = previous;
        }
        // Flag 256 on the cursor lets update repaint the selected row even when the screen is not
        // dirty.
        this.cursorItem.addFlags(256);
        return false;
    }

    @Override
	public final boolean update() {
        super.update();
        boolean handled = false;
        if (this.dirty && this.backgroundImage != null) {
            this.graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        boolean eyesRefreshed = false;
        if (this.eyesImage != null) {
            // The eyes window is the first 100 ms of every 500 ms. Elapsed 1030 gives 30 / 100 = 0
            // and opens it, while elapsed 1150 gives 1 and closes it.
            if (0L == this.elapsedTime % 500L / 100L) {
                // Only the first frame of each window rolls the die, and the eyes are drawn only
                // when randomInt(5) returns 0.
                if (0L == this.eyesBlinkStart) {
                    this.eyesBlinkStart = this.elapsedTime;
                    if (0 == PacmanMidlet.randomInt(5)) {
                        this.graphics.drawImage(this.eyesImage, 196, 94, Graphics.TOP | Graphics.LEFT);
                        this.eyesShown = true;
                    }
                }
            }
            else if (0L < this.eyesBlinkStart) {
                // Leaving the window resets the state for the next one, and the result turns true
                // only if the eyes were drawn during it.
                eyesRefreshed = this.eyesShown;
                this.eyesBlinkStart = 0L;
                this.eyesShown = false;
            }
        }
        if (eyesRefreshed) {
            handled = true;
        }
        // Rows start at y 104 and step 42, giving 104, 146, 188, 230 and 272. The text plate goes
        // 11 pixels above each row.
        int itemY = 104;
        for (int itemIndex = 0, itemCount = this.unfocusedImages.length; itemIndex < itemCount; ++itemIndex) {
            if (this.dirty) {
                this.graphics.drawImage(this.textImage, 64 - this.centerOffsetX, itemY - 11, Graphics.TOP | Graphics.LEFT);
            }
            // Outside a full repaint, only the selected row is redrawn, and only while the cursor
            // has flag 256.
            if (this.dirty || (itemIndex == this.selectedIndex && this.cursorItem.hasFlags(256))) {
                final MenuItem item = this.cursorItem;
                final Image baseImage = this.unfocusedImages[itemIndex];
                final Image highlightImage = this.focusedImages[itemIndex];
                boolean changed = false;
                item.image = baseImage;
                item.brightImage = highlightImage;
                // Both focused slots get the same non-null image, so MenuItem never builds a
                // scaled copy for these rows.
                item.dimmedImage = highlightImage;
                item.x = 64;
                item.y = itemY;
                item.text = null;
                item.setFlag(8, itemIndex == this.selectedIndex);
                item.setFlag(16, false);
                // In phase 2 the selected, unpressed entry blinks. At 900 ms after the last key
                // (900 % 800 = 100) it is lit; at 1300 ms (500) it is dark.
                if (this.phase == 2 && item.hasFlags(8) && !item.hasFlags(16) && item.hasFlags(256)) {
                    final boolean old = this.blinkOn;
                    this.blinkOn = (this.elapsedTime - this.blinkStart) % 800L < 400L;
                    // Paints only when the blink half flips or on a full repaint. Flag 8 follows
                    // the half during the paint and is then restored, so the row stays selected.
                    if (old != this.blinkOn || this.dirty) {
                        item.setFlag(8, this.blinkOn);
                        item.paint(0L, this.graphics);
                        item.setFlag(8, true);
                        // A blink step outside a full repaint makes update return true.
                        if (!this.dirty) {
                            changed = true;
                        }
                    }
                }
                else {
                    item.paint(0L, this.graphics);
                }
                if (changed) {
                    handled = true;
                }
            }
            itemY += 42;
        }
        return this.releaseWaiter(handled);
    }

    /**
     * Counts pendingWaits down once per call while it is above zero. While the count stays above
     * zero the result is forced true; the call that brings it to zero wakes every thread waiting
     * on lock instead.
     */
    private boolean releaseWaiter(boolean handled) {
        if (this.pendingWaits > 0) {
            synchronized (this.lock) {
                if (0 < --this.pendingWaits) {
                    handled = true;
                }
                else {
                    this.lock.notifyAll();
                }
            }
        }
        return handled;
    }
}
