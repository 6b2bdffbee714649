/*
 * Base of every screen and overlay. paint takes the clock time and a Graphics, sets the frame's
 * times, translates to the widget's origin and calls update, whose result becomes dirty. Each
 * widget keeps its own pause clock on top of the MIDlet's elapsed time, so between pause and
 * resume its elapsedTime stands still. saveClip and restoreClip keep a growable stack of clip and
 * translation, used in pairs inside update while graphics is set. The event handlers do nothing by
 * default, except handleMessage, which answers resumeToken by asking for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public final GameView host;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Sum of finished pauses on the app clock. pauseStart is 0 while running, and isPaused tests
     * exactly that.
     */
    private long pausedTotal;
    private long pauseStart = 0L;
    public boolean dirty;
    public volatile Object signal;
    private Object lastSignal; // Last signal seen, to detect changes
    public long currentTime;
    public long elapsedTime;
    public Graphics graphics;
    private int[][] clipStack;
    private int clipDepth;
    public static final Object resumeToken = new Object();
    public boolean needsRepaint;

    public Widget(GameView canvas, int width, int height) {
        this(canvas, 0, 0, width, height);
    }

    public Widget(GameView host, int x, int y, int width, int height) {
        this.host = host;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        dirty = true;
        needsRepaint = true;
    }

    public final void pause() {
        pauseStart = host.midlet.elapsedTime();
    }

    public final void resume() {
        pausedTotal += host.midlet.elapsedTime() - pauseStart;
        pauseStart = 0L;
    }

    public final boolean isPaused() {
        if (pauseStart != 0L) {
            return true;
        }

        return false;
    }

    /**
     * The same time paint computes, frozen at pauseStart while paused. Example: current 5000 and
     * pausedTotal 1200 give 3800.
     */
    public final long getElapsed(long current) {
        return (pauseStart == 0L ? current : pauseStart) - pausedTotal;
    }

    public final void paint(long current, Graphics pendingContext) {
        Object lastSignalCopy;

        currentTime = current;
        elapsedTime = (pauseStart == 0L ? current : pauseStart) - pausedTotal;
        graphics = pendingContext;
        // With needsRepaint false, dirty is forced on every frame; otherwise only a signal changed
        // by identity sets it. update sees that value, then its own result overwrites it.
        if (!needsRepaint) {
            dirty = true;
        } else if ((lastSignalCopy = signal) != lastSignal) {
            lastSignal = lastSignalCopy;
            dirty = true;
        }
        graphics.translate(x, y);
        dirty = update();
        graphics.translate(-x, -y);
        graphics = null;
    }



    public final void saveClip() {
        int[] slot;

        if (clipStack == null) {
            clipStack = new int[3][6];
        } else if (clipDepth >= clipStack.length) {
            int[][] grown;
            int i;

            grown = new int[clipStack.length + 3][];
            i = 0;
            while (i < grown.length) {
                grown[i] = i < clipStack.length ? clipStack[i] : new int[6];
                i++;
            }
            clipStack = grown;
        }

        slot = clipStack[clipDepth++];
        slot[0] = graphics.getClipX();
        slot[1] = graphics.getClipY();
        slot[2] = graphics.getClipWidth();
        slot[3] = graphics.getClipHeight();
        slot[4] = graphics.getTranslateX();
        slot[5] = graphics.getTranslateY();
    }

    public final void restoreClip() {
        clipDepth--;
        int[] slot = clipStack[clipDepth];
        graphics.translate(slot[4] - graphics.getTranslateX(), slot[5] - graphics.getTranslateY());
        graphics.setClip(slot[0], slot[1], slot[2], slot[3]);
    }

    /**
     * Resets graphics to the top saved state without popping it; saveClip must have been called
     * first.
     */
    protected final void reapplyClip() {
        int[] slot;

        slot = clipStack[clipDepth - 1];
        graphics.translate(slot[4] - graphics.getTranslateX(), slot[5] - graphics.getTranslateY());
        graphics.setClip(slot[0], slot[1], slot[2], slot[3]);
    }

    public abstract boolean update();

    public boolean handleKey(int type, int keyCode) {
        return true;
    }

    public void onEvent(int eventCode, boolean payload) {
    }

    public void onResult(boolean payload) {
    }

    public void onData(byte[] data) {
    }

    public void onCommand(Command cmd) {
    }

    public boolean handleMessage(Object payload) {
        if (payload == resumeToken) {
            needsRepaint = true;
            return true;
        }

        return false;
    }

    public void onAction(Object action) {
    }

    /**
     * Drops the clip stack only when not in the middle of a paint.
     */
    public void release() {
        if (graphics == null) {
            clipStack = null;
        }
    }
}
