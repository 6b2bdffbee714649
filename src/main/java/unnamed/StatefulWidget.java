/*
 * Keeps a widget's state as bit flags in one int that subclasses test and change. Any of the low
 * three bits (0x7) makes the widget non-idle, and getState keeps only bits 256, 32 and 8 (0x128).
 * New instances start with flag 256 set.
 */
package unnamed;

import pl.ctsms.pacman.PacmanMidlet;

public abstract class StatefulWidget extends Widget
{
    private int flags;

    public final boolean isIdle() {
        return 0 == (0x7 & this.flags);
    }

    public final boolean hasFlags(final int value) {
        // True only when every bit of value is set, unlike hasAnyFlag, which needs just one.
        return value == (this.flags & value);
    }

    public final boolean hasAnyFlag(final int value) {
        return 0 != (this.flags & value);
    }

    public final int getState() {
        return 0x128 & this.flags;
    }

    public final void addFlags(final int value) {
        this.flags |= value;
    }

    public final void setFlag(final int flag, final boolean set) {
        if (set) {
            this.flags |= flag;
        }
        else {
            this.flags &= ~flag;
        }
    }

    public StatefulWidget(final PacmanMidlet app, final int x, final int y, final int width, final int height) {
        super(app.canvas, x, y, width, height);
        this.addFlags(256);
    }

    @Override
	public boolean handleKey(final int type, final int keyCode) {
        // Keys pass only for an idle widget with flag 8, and never for type 1, a release.
        if (this.isIdle() && this.hasFlags(8) && type != 1) {
            return true;
        }
        return false;
    }
}
