/*
 * Base for screens that keep an array of MenuItem buttons, where selection is flag 8 on one item,
 * an optional background picture with a colour fallback, a popup ScrollMenu and a dialog overlay.
 * Keys go to the popup menu while it exists and otherwise to StatefulWidget. A confirmed menu
 * entry or a dialog answer becomes an action id passed to the subclass's runAction. closeMenu
 * blocks its caller in await until notifyWaiter has been called twice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public abstract class Screen extends StatefulWidget
{
    public final PacmanMidlet app;
    public MenuItem[] items;
    public Image background;
    private final Object waitLock = new Object();
    private int waitCount;
    private int defaultAction;
    public ScrollMenu menu;
    public Dialog activeDialog;
    public int dialogState;
    long startTime;

    public Screen(final PacmanMidlet app, final int width, final int height) {
        super(app, 0, 0, width, height);
        this.app = app;
        // Flag 8 lets the screen's own StatefulWidget.handleKey accept keys.
        this.setFlag(8, true);
    }

    @Override
	public void release() {
        this.disposeMenu();
        this.clearItems();
        this.background = null;
        super.release();
    }

    public final void setItems(final MenuItem[] items) {
        // Old items are released before the new array is stored, and the screen later releases the
        // new ones.
        this.clearItems();
        this.items = items;
    }

    private void clearItems() {
        if (this.items != null) {
            for (int count = this.items.length, idx = 0; idx < count; ++idx) {
                this.items[idx].release();
                this.items[idx] = null;
            }
            this.items = null;
        }
    }

    public final void disableLastItem() {
        if (this.items != null) {
            // Starting at max(0, count - 1) reaches only the last item, and an empty array runs no
            // pass. Flag 32 keeps an item out of moveSelection and stops selectItem from setting
            // flag 8 on it.
            for (int count = this.items.length, i = Math.max(0, count - 1); i < count; ++i) {
                this.items[i].setFlag(32, true);
            }
        }
    }

    @Override
	public final void onAction(final Object payload) {
        super.onAction(payload);
        // The action id is the dialog type plus the chosen option, so type 5 with option 1 runs
        // action 6.
        if (this.activeDialog != null && this.host.hasOverlay()) {
            this.runAction(this.activeDialog.type + this.activeDialog.getSelectedOption());
        }
    }

    public boolean handleKey(final int type, final int keyCode) {
        boolean handled = false;
        if (this.menu != null) {
            if (this.menu.handleKey(type, keyCode) && -5 == keyCode) {
                // With no itemIds the id is defaultAction plus the row, for example 20 + 2 = 22;
                // otherwise it is the id listed for that row.
                final int index = (null == this.menu.itemIds) ? (this.defaultAction + this.menu.getSelectedIndex()) : this.menu.itemIds[this.menu.getSelectedIndex()];
                this.runAction(index);
            }
            else if (type == 0 && (keyCode == -6 || keyCode == -7)) {
                // Key -6 or -7 closes the menu and blocks in await. While a menu exists, handleKey
                // returns false.
                this.closeMenu();
            }
        }
        else {
            // Without a menu, the key time is stored and flag 512 is set before the base class
            // decides whether to accept the key.
            this.startTime = this.getElapsed(this.app.currentTime());
            this.addFlags(512);
            handled = super.handleKey(type, keyCode);
        }
        return handled;
    }

    public abstract boolean runAction(final int actionId);

    public final int getSelectedIndex() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                // The first item that holds flag 8 and is idle counts. The result is -1 when there
                // is none or no items at all.
                if (this.items[i].hasFlags(8) && this.items[i].isIdle()) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public final int selectItem(final int target) {
        int selected = -1;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                // Target -2 picks the first idle item. A non-idle target loses flag 8 and is not
                // returned, while an idle target with flag 32 is returned without gaining flag 8.
                if (i == target || (-2 == target && -1 == selected)) {
                    if (!this.items[i].isIdle()) {
                        this.items[i].setFlag(8, false);
                    }
                    else {
                        if (!this.items[i].hasFlags(32)) {
                            this.items[i].setFlag(8, true);
                        }
                        selected = i;
                    }
                }
                else {
                    this.items[i].setFlag(8, false);
                }
            }
        }
        return selected;
    }

    public final int moveSelection(final int direction) {
        int index = 0;
        final int original = this.getSelectedIndex() + 1;
        // slot 0 stands for "no selection", slots 1..length for the items
        final int count = this.items.length + 1;
        int next = original;
        // With two items and item 1 selected, original is 2 and count is 3. Moving +1 reaches slot
        // 0, which is skipped, then slot 1, which picks item 0 if it is idle and lacks flag 32. A
        // full loop with no eligible item returns -1 and changes nothing. items must not be null.
        do {
            next = (count + next + direction) % count;
            if (next > 0 && this.items[next - 1].isIdle() && !this.items[next - 1].hasFlags(32)) {
                index = next;
                break;
            }
        } while (original != next);
        if (index > 0) {
            this.selectItem(index - 1);
        }
        return index - 1;
    }

    public final Image loadImage(final String name) {
        this.background = PacmanMidlet.tryLoadImage(name);
        return this.background;
    }

    public final void paintBackground() {
        // Without a background, the whole area is filled with the default colour.
        this.drawRegionOrFill(this.x, this.y, this.width, this.height, this.x, this.y, 6693444);
    }

    public final void drawRegionOrFill(final int srcX, final int srcY, final int width, final int height, final int dstX, final int dstY, final int fillColor) {
        if (this.background == null) {
            this.graphics.setColor(fillColor);
            this.graphics.fillRect(dstX, dstY, width, height);
        }
        else {
            // Copies the same-size area from (srcX, srcY) of the background to (dstX, dstY).
            this.graphics.drawRegion(this.background, srcX, srcY, width, height, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void await() {
        synchronized (this.waitLock) {
            // The count of 2 is set under the lock before waiting, so the caller wakes only after
            // notifyWaiter has been called twice. An interrupt ends the wait silently.
            this.waitCount = 2;
            try {
                this.waitLock.wait();
            }
            catch (InterruptedException ex) {}
        }
    }

    public final boolean notifyWaiter(boolean keepWaiting) {
        // Each call while a wait is set counts down once. The first call forces the result true,
        // and the one that reaches zero wakes the waiters and returns the value passed in.
        if (this.waitCount > 0) {
            synchronized (this.waitLock) {
                if (0 < --this.waitCount) {
                    keepWaiting = true;
                }
                else {
                    this.waitLock.notifyAll();
                }
            }
        }
        return keepWaiting;
    }

    public boolean handleMessage(final Object payload) {
        super.handleMessage(payload);
        if (payload == PacmanMidlet.pauseLock) {
            this.app.releasePauseLock();
            return true;
        }
        return false;
    }

    public final ScrollMenu createMenu(final int defaultAction, final String[] items, final int[] itemIds, final int titleRows, final int selectedIndex) {
        final ScrollMenu scrollMenu = new ScrollMenu(this.app, items, itemIds, titleRows);
        // Centres the menu on a 240 by 320 area, so a 160 pixel wide menu gets x (240 - 160) / 2 =
        // 40.
        scrollMenu.x = 240 - scrollMenu.width >> 1;
        scrollMenu.y = 320 - scrollMenu.height >> 1;
        scrollMenu.showFullSize();
        scrollMenu.selectItem(selectedIndex);
        this.menu = scrollMenu;
        // handleKey uses defaultAction only when itemIds is null.
        this.defaultAction = defaultAction;
        return scrollMenu;
    }

    public final void closeMenu() {
        if (this.menu != null) {
            this.disposeMenu();
            this.await();
        }
    }

    private void disposeMenu() {
        if (this.menu != null) {
            this.menu.release();
            this.menu = null;
        }
    }

    public final void showMessage(final int type, final String message, final String[] options) {
        this.showDialog(type, null, null, message, options);
    }

    public final void showImageDialog(final int type, final Image image, final String title, final String message, final String[] options) {
        ImageWidget imageWidget = null;
        if (image != null) {
            // The image widget is as wide as a dialog message and one font line taller than the
            // image.
            imageWidget = new ImageWidget(this.host, Dialog.messageWidth(), image.getHeight() + this.app.font.height, image);
        }
        this.showDialog(type, imageWidget, title, message, options);
    }

    public final void showDialog(final int type, final Widget content, final String title, final String message, final String[] options) {
        this.host.setOverlay(this.activeDialog = buildDialog(this.host, type, content, title, message, this.app.bodyFont, this.app.font, options));
    }

    public static Dialog buildDialog(final GameView host, final int dialogType, final Widget extraWidget, final String title, final String message, final BitmapFont titleFont, final BitmapFont messageFont, final String[] actions) {
        // Title, extra widget and message, in that order and each only when present, fill up to
        // three slots.
        final Widget[] buffer = new Widget[3];
        int count = 0;
        if (title != null && titleFont != null) {
            buffer[count++] = new TextWidget(host, title, titleFont);
        }
        if (extraWidget != null) {
            buffer[count++] = extraWidget;
        }
        if (message != null && messageFont != null) {
            final int widgetWidth = Dialog.messageWidth();
            // multi-line or too wide messages get wrapped
            if (widgetWidth <= ((message.indexOf(10) < 0) ? messageFont.textWidth(message) : widgetWidth)) {
                buffer[count++] = new WrappedTextView(host, 0, 0, widgetWidth, message, messageFont);
            }
            else {
                buffer[count++] = new TextWidget(host, message, messageFont);
            }
        }
        // Copied into an array of exact length, so Dialog gets no empty slots.
        final Widget[] widgets = new Widget[count];
        for (int i = 0; i < count; ++i) {
            widgets[i] = buffer[i];
        }
        return Dialog.create(host, dialogType, -1, -1, widgets, actions, 0);
    }

    public final void closeActiveDialog() {
        // activeDialog is cleared and the screen invalidated even when no overlay was shown.
        if (this.host.hasOverlay()) {
            this.host.setOverlay(null);
        }
        this.activeDialog = null;
        this.invalidate();
    }

    public final boolean isActive() {
        return 1 == this.dialogState;
    }

    public final void invalidate() {
        // A new object gives the signal a fresh identity, so the next frame repaints the screen.
        this.signal = new Object();
    }
}
