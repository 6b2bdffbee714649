/*
 * Runs a full-screen canvas whose own render thread draws a 240x320 play area centred on the
 * screen, limiting it to one frame per frameDelay milliseconds. Other threads call requestState
 * and setOverlay, which store a pending value and then block on a lock until the render loop
 * applies it and calls notifyAll. Key presses and releases are forwarded to the midlet as codes 0
 * and 1, and the loop itself sends code 2 repeats while a key is held. sizeChanged stores a fresh
 * Boolean in landscape, and the loop compares it by reference to resize the frame or show a rotate
 * message. When the canvas is hidden the loop pauses the current screen and waits on this object
 * until showNotify or resume wake it.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

import pl.ctsms.pacman.PacmanMidlet;

public final class GameView extends GameCanvas implements Runnable, CommandListener {
    
    // Core fields
    public final PacmanMidlet midlet;
    /**
     * Used by resume to make this canvas the current displayable.
     */
    public final Display display;
    
    // Display dimensions  
    private int canvasWidth;
    /**
     * Size of the area the frame is centred in. It is swapped relative to screenWidth and
     * screenHeight while the view is rotated.
     */
    private int canvasHeight;
    /**
     * Screen size in the order the 240x320 play area expects. The constructor swaps these values
     * when the screen is too small in its reported order.
     */
    private int screenWidth;
    private int screenHeight;
    
    // State
    volatile boolean visible;
    /**
     * Starts true and is cleared by resume. While it is true, keys are neither forwarded nor
     * repeated. A rotation that does not fit sets it again.
     */
    public volatile boolean paused;
    private Graphics graphics;
    /**
     * Translation that centres the 240x320 area on the canvas. clearFrame computes it, and the
     * rotate message undoes it while drawing.
     */
    private int offsetX;
    private int offsetY;
    
    // Orientation
    private volatile Boolean landscape;
    /**
     * Last Boolean instance the loop handled. It starts null, so the first frame always runs the
     * orientation code.
     */
    private Boolean lastLandscape;
    private boolean rotated;
    private boolean fitsSquare;
    
    // Game state
    private int state = 1;
    /**
     * Target state asked for by requestState; -1 means there is no request.
     */
    private volatile int pendingState = -1;
    private final Object stateLock = new Object();
    
    // Screen management
    public volatile Widget currentScreen;
    
    // Animation state
    public long nextAnimTime;
    
    // Transition state
    public int transitionFlags = -1;
    /**
     * Target state held while a state 2 slide runs. transitionFlags, when it is not -1, makes the
     * next request for a non-zero state slide instead of switching at once, and the loop resets it
     * after one use.
     */
    private int pendingTransition = -1;
    private long transitionEnd;
    private int slideDirection;
    private int slideX;
    private int slideY;
    /**
     * Entries are multiplied by the slide distance and shifted right by 10, so 1024 means the
     * whole distance. It must be set before any slide starts.
     */
    public int[] easeTable;
    
    // UI elements
    public Command command;
    public TextBox textBox;
    
    // Constants
    private static final String[] spinnerChars = new String[]{
        "-",
        "\\", 
        "|",
        "/"
    };
    
    // Minimum time per frame in milliseconds
    public int frameDelay = 30;
    
    /**
     * Colours of the eight spinner dots. Each dot takes the entry offset by its position, so
     * stepping animFrame moves the colour pattern round the ring.
     */
    private final int[] animColors = new int[]{
        16738816, 15031040, 13520640, 12011008, 10828288, 9318656, 8005632, 5511680
    };
    private int animFrame;
    /**
     * Time in elapsedTime units when animFrame next advances.
     */
    private long nextAnimStep;
    
    /**
     * Built on the first drawStripes call and shared by all instances.
     */
    private static int[] stripePattern;
    private static int stripeSize;
    
    /**
     * setOverlay waits on this lock, and the render loop notifies it once pendingOverlay has been
     * applied.
     */
    private Object overlayLock = new Object();
    /**
     * Overlay the loop is showing now. pendingOverlay is the requested one, and the loop copies it
     * across when no slide is running.
     */
    volatile Dialog currentOverlay;
    public volatile Dialog pendingOverlay;
    
    public static final Dialog NO_OVERLAY = Dialog.create(null, 0, 0, 0, null, null, 0);
    
    /**
     * Records that the overlay itself paused the screen, so only in that case is the screen
     * resumed when the overlay goes.
     */
    boolean pausedForOverlay;
    
    /**
     * Guards keyPressTime, keyRepeatDelay and heldKey, which the key callbacks and the render loop
     * both change.
     */
    private Object keyLock = new Object();
    /**
     * Zero means no key is held. Otherwise it holds the time of the press or of the last repeat.
     */
    private long keyPressTime;
    private long keyRepeatDelay;
    private int heldKey;
    
    /**
     * Counts sizeChanged calls; only the second call is ignored.
     */
    static int vservDisplaybleSet;
    

    /**
     * Passing false to GameCanvas keeps normal key events coming to keyPressed and keyReleased.
     * The render thread starts last, once all fields are set.
     */
    public GameView(PacmanMidlet midlet) {
        super(false);
        this.keyPressTime = 0L;
        
        // Full-screen mode is set before reading the size, so the sizes cover the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        setCanvasSize(screenWidth, screenHeight);
        
        // On a 320x240 screen the first test fails, so screenWidth becomes 240, screenHeight
        // becomes 320 and landscape is true. The first frame then rotates to 320x240, and because
        // fitsSquare is false it shows the rotate message.
        if (240 <= canvasWidth && 320 <= canvasHeight) {
            landscape = new Boolean(false);
            // True only when both sides are at least 320, so the play area fits in either
            // orientation.
            fitsSquare = 240 <= canvasHeight && 320 <= canvasWidth;
        } else {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
            landscape = new Boolean(true);
        }
        
        // visible is still false, so the new thread draws once and then waits until showNotify or
        // resume.
        paused = true;
        new Thread(this).start();
    }
    
    /** Clears the 240x320 play area black. */
    public static void clear(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Resets the translation to the canvas origin, blacks out the whole canvas, then translates
     * and clips to the play area. A 360x640 canvas gives offsets of 60 and 160. A 320x240 canvas
     * gives 40 and -40, so the area overhangs the top and bottom.
     */
    private void clearFrame(Graphics g) {
        offsetX = (canvasWidth - 240) >> 1;
        offsetY = (canvasHeight - 320) >> 1;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, 240, 320);
    }
    
    private final void setCanvasSize(int w, int h) {
        this.canvasWidth = w;
        this.canvasHeight = h;
    }
    
    /**
     * Sizes that match the screen in neither order are ignored. A match stores a new Boolean even
     * when the orientation is unchanged, and the loop filters that case out.
     */
    public final void sizeChangedMainApp(int w, int h) {
        boolean swapped = w == screenHeight && h == screenWidth;
        if ((w == screenWidth && h == screenHeight) || swapped) {
            landscape = new Boolean(swapped);
        }
    }
    
    /**
     * Blocks the caller until the render loop switches state, or until a slide to that state ends.
     * The loop handles requests only while the canvas is visible, so the caller stays blocked
     * until then.
     */
    public final void requestState(int state) {
        synchronized (stateLock) {
            pendingState = state;
            try {
                stateLock.wait();
            } catch (InterruptedException e) {}
        }
    }
    
    /**
     * The notifyAll wakes the render thread waiting for visibility. Each requestState call then
     * blocks until the loop has applied the current state again, by the same path as any other
     * request.
     */
    public final void resume() {
        display.setCurrent(this);
        setFullScreenMode(true);
        paused = false;
        visible = true;
        synchronized (this) {
            notifyAll();
        }
        requestState(this.state);
        requestState(state);
    }
    
    /**
     * Forwards the command and its displayable to the midlet as event 16.
     */
    public final void commandAction(Command c, Displayable d) {
        midlet.postEvent(16, new Object[]{c, d});
    }
    
    /**
     * Clearing keyPressTime stops a key held before hiding from repeating when the canvas comes
     * back. The notifyAll ends the render thread's wait.
     */
    public final void showNotify() {
        if (!visible) {
            visible = true;
            synchronized (keyLock) {
                this.keyPressTime = 0;
            }
            synchronized (this) {
                notifyAll();
            }
        }
    }
    
    /**
     * Clearing visible ends the inner render loop after the current frame.
     */
    public final void hideNotify() {
        visible = false;
        synchronized (keyLock) {
            if (0 < this.keyPressTime) {
                this.keyPressTime = 0;
            }
        }
    }
    
    public final void run() {
        long lastUpdateTime = PacmanMidlet.currentTime();
        try {
            while (true) {
                graphics = this.getGraphics();
                clearFrame(graphics);
                
                // Draw initial screen
                drawScreen(midlet.elapsedTime(), currentScreen);
                
                // Main loop
                while (visible) {
                    // Frames closer together than frameDelay sleep off the rest. With frameDelay
                    // 30 and delta 12 the thread sleeps 18 ms. A negative delta, from a clock that
                    // went back, is treated as a late frame and draws at once.
                    long now = PacmanMidlet.currentTime();
                    long delta = now - lastUpdateTime;
                    
                    // Frame rate limiting
                    if (0 <= delta && delta < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - now + lastUpdateTime);
                        } catch (InterruptedException ignored) {}
                        
                        now = PacmanMidlet.currentTime();
                        lastUpdateTime = now;
                        
                        if (!visible) {
                            break;
                        }
                    } else {
                        lastUpdateTime = now;
                    }
                    
                    long elapsedTime = midlet.elapsedTime();
                    // Read once, so every use in this frame sees the same screen even if another
                    // thread replaces it.
                    Widget currentScreen = this.currentScreen;
                    
                    // Draw current state
                    if (rotated && !fitsSquare) {
                        // Skip drawing when rotated unless fitsSquare
                    } else {
                        // State 0 draws the spinner, state 1 draws the normal content and state 2
                        // draws the slide.
                        switch (state) {
                            case 0: // spinning dots animation
                                if (elapsedTime >= nextAnimTime) {
                                    if (elapsedTime >= nextAnimStep) {
                                        // The frame steps every 150 ms and wraps after 8 steps.
                                        nextAnimStep = elapsedTime + 150L;
                                        animFrame++;
                                        if (animFrame >= 8) {
                                            animFrame %= 8;
                                        }
                                    }
                                    
                                    // Eight dots are drawn round the point (120, 299) with no
                                    // background clear, so each frame paints over the last.
                                    graphics.translate(120, 299);
                                    graphics.setColor(animColors[(animFrame + 1) % 8]);
                                    graphics.fillRoundRect(0, -10, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 2) % 8]);
                                    graphics.fillRoundRect(7, -7, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 3) % 8]);
                                    graphics.fillRoundRect(10, 0, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 4) % 8]);
                                    graphics.fillRoundRect(7, 7, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 5) % 8]);
                                    graphics.fillRoundRect(0, 10, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 6) % 8]);
                                    graphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 7) % 8]);
                                    graphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
                                    graphics.setColor(animColors[(animFrame + 8) % 8]);
                                    graphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
                                    graphics.translate(-120, -299);
                                }
                                break;
                                
                            case 1:
                                // midlet.state 1 shows the wait text and 2 lets the midlet paint.
                                // Any other value paints the overlay when there is one, and
                                // otherwise the screen.
                                switch (midlet.state) {
                                    case 1:
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 240, 320);
                                        graphics.setColor(0xFFFFFF);
                                        // The text sits just above the spinner character.
                                        graphics.drawString("Please wait", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                                        // tickCount selects one of four spinner characters.
                                        graphics.drawString(spinnerChars[midlet.tickCount % spinnerChars.length], 120, 160, Graphics.HCENTER | Graphics.TOP);
                                        break;
                                        
                                    case 2:
                                        midlet.paintScreen(graphics);
                                        break;
                                        
                                    default:
                                        if (currentOverlay != null) {
                                            currentOverlay.paint(elapsedTime, graphics);
                                        } else if (currentScreen != null) {
                                            currentScreen.paint(elapsedTime, graphics);
                                        }
                                        break;
                                }
                                break;
                                
                            case 2: // slide transition
                                // Clamped at zero, so progress never goes past 800 once the
                                // slide's time is up.
                                int timeLeft = (int)(transitionEnd - elapsedTime);
                                if (timeLeft < 0) {
                                    timeLeft = 0;
                                }
                                
                                // progress runs from 0 to 800, matching the 800 ms slide. With an
                                // 11-entry table and 200 ms left, progress is 600 and the index is
                                // 10*600/800 = 7, so the offset is easeTable[7]*240>>10 for a
                                // horizontal slide.
                                int progress = 800 - timeLeft;
                                int offsetX = (slideX != 0) ? 
                                    easeTable[(easeTable.length - 1) * progress / 800] * slideX >> 10 : 0;
                                int offsetY = (slideY != 0) ? 
                                    easeTable[(easeTable.length - 1) * progress / 800] * slideY >> 10 : 0;
                                
                                if (currentScreen != null) {
                                    // The screen starts slideX or slideY away from its place and
                                    // moves back as the offset grows. The translation is undone
                                    // afterwards so later drawing keeps the frame origin.
                                    graphics.translate(slideDirection * (slideX - offsetX), 
                                                      slideDirection * (slideY - offsetY));
                                    currentScreen.paint(elapsedTime, graphics);
                                    graphics.translate(slideDirection * (offsetX - slideX), 
                                                      slideDirection * (offsetY - slideY));
                                }
                                break;
                        }
                    }
                    
                    flushGraphics();
                    
                    try {
                        // Called every frame to keep the backlight on. Throwable is caught so that
                        // a phone without this Nokia API, or one where the call fails, does not
                        // end the loop.
                        DeviceControl.setLights(0, 100);
                    } catch (Throwable t) {}
                    
                    // Handle key repeat
                    if (0L < this.keyPressTime && 
                        this.keyRepeatDelay <= now - this.keyPressTime) {
                        // The check outside the lock avoids taking it every frame. It is repeated
                        // under the lock because a key callback may have cleared keyPressTime in
                        // between. The first repeat comes after 750 ms, and later ones every 90
                        // ms.
                        synchronized (this.keyLock) {
                            if (0L < this.keyPressTime && 
                                this.keyRepeatDelay <= now - this.keyPressTime) {
                                // While paused or hidden the held key does not repeat.
                                if (!this.paused && isShown()) {
                                    midlet.sendKeyCode(2, this.heldKey);
                                    this.keyPressTime = now;
                                    this.keyRepeatDelay = 90L;
                                }
                            }
                        }
                    }
                    
                    // State transitions
                    if (pendingState != -1) {
                        synchronized (stateLock) {
                            if (pendingState != -1) {
                                // A slide is used only for a non-zero target while transitionFlags
                                // is set. The requester stays blocked until the slide ends.
                                if (pendingState != 0 && transitionFlags != -1) {
                                    // Start transition
                                    state = 2;
                                    pendingTransition = pendingState;
                                    pendingState = -1;
                                    
                                    // Bit 0 set gives a direction of 1, clear gives -1. Bit 1
                                    // clear slides 240 across, set slides 320 down. Flags of 3
                                    // start the screen 320 below its place and move it up.
                                    slideDirection = (transitionFlags & 1) == 0 ? -1 : 1;
                                    slideX = ((transitionFlags & 2) == 0) ? 240 : 0;
                                    slideY = ((transitionFlags & 2) == 2) ? 320 : 0;
                                    
                                    transitionEnd = midlet.elapsedTime() + 800L;
                                    transitionFlags = -1;
                                } else {
                                    // Immediate transition
                                    state = pendingState;
                                    pendingState = -1;
                                    if (state != 0) {
                                        midlet.postEvent(17, Screen.resumeToken);
                                    }
                                    stateLock.notifyAll();
                                }
                            }
                        }
                    }
                    
                    // Check transition end
                    if (pendingTransition != -1 && midlet.elapsedTime() >= transitionEnd) {
                        synchronized (stateLock) {
                            // The slide is over, so the held state takes effect. The waiting
                            // requester is woken, and the screen gets a new signal object.
                            state = pendingTransition;
                            pendingTransition = -1;
                            midlet.postEvent(17, Screen.resumeToken);
                            currentScreen.signal = new Object();
                            stateLock.notifyAll();
                        }
                    }
                    
                    // Overlay transitions
                    if (currentOverlay != pendingOverlay && state != 2) {
                        // Overlay changes wait while a slide runs, which also keeps setOverlay
                        // callers blocked.
                        synchronized (overlayLock) {
                            if (currentOverlay != pendingOverlay) {
                                if (currentScreen != null) {
                                    // There are three cases. Removing the overlay lets the screen
                                    // redraw and resume if it was paused for the overlay. Swapping
                                    // one overlay for another repaints the screen beneath. Adding
                                    // the first overlay pauses a running screen, and
                                    // pausedForOverlay records that it must be resumed later.
                                    if (pendingOverlay == null) {
                                        currentScreen.dirty = true;
                                        if (pausedForOverlay) {
                                            currentScreen.resume();
                                        }
                                    } else if (currentOverlay != null) {
                                        currentScreen.dirty = true;
                                        currentScreen.paint(midlet.elapsedTime(), graphics);
                                    } else {
                                        pausedForOverlay = !currentScreen.isPaused();
                                        if (pausedForOverlay) {
                                            currentScreen.pause();
                                        }
                                    }
                                }
                                
                                // Stripes are drawn in all three cases over whatever the frame
                                // holds, before the new overlay is stored.
                                drawStripes(graphics);
                                currentOverlay = pendingOverlay;
                                if (currentOverlay != null) {
                                    midlet.postEvent(17, Screen.resumeToken);
                                }
                                // Wakes the thread blocked in setOverlay.
                                overlayLock.notifyAll();
                            }
                        }
                    }
                    
                    // Handle orientation changes
                    Boolean currentOrientation = landscape;
                    // landscape is compared by reference, and every sizeChangedMainApp call stores
                    // a new Boolean. The XOR below filters out calls that did not actually flip
                    // the orientation.
                    if (lastLandscape != currentOrientation) {
                        lastLandscape = currentOrientation;
                        boolean wasRotated = rotated;
                        rotated = lastLandscape;
                        
                        // Only a real flip resizes the frame. A new Boolean carrying the same
                        // value changes nothing.
                        if (wasRotated ^ rotated) {
                            if (rotated) {
                                setCanvasSize(screenHeight, screenWidth);
                            } else {
                                setCanvasSize(screenWidth, screenHeight);
                            }
                            
                            // If the area fits both ways it is simply re-centred. Otherwise
                            // turning sideways pauses the game and records the pause time, and
                            // turning back redraws, restarts the midlet clock and unpauses.
                            if (fitsSquare) {
                                clearFrame(graphics);
                                drawScreen(midlet.elapsedTime(), currentScreen);
                            } else if (rotated) {
                                paused = true;
                                midlet.pausedAt = System.currentTimeMillis();
                                
                                int w = getWidth();
                                int h = getHeight();
                                // The message is drawn on the whole canvas, so the 240x320 offset
                                // is undone first and put back afterwards.
                                graphics.translate(-offsetX, -offsetY);
                                graphics.setClip(0, 0, w, h);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, w, h);
                                graphics.setColor(0xFFFFFF);
                                graphics.drawString("Rotate your phone", w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);
                                graphics.translate(offsetX, offsetY);
                            } else {
                                clearFrame(graphics);
                                drawScreen(midlet.elapsedTime(), currentScreen);
                                midlet.resumeClock();
                                paused = false;
                            }
                        }
                    }
                    
                    Thread.yield();
                }
                
                // Wait until shown again
                Widget screen;
                // Records whether the screen was already paused, so that after the wait only a
                // screen this loop paused is resumed, and only if it is still the current one.
                boolean wasPaused = false;
                if ((screen = this.currentScreen) != null) {
                    if (!(wasPaused = screen.isPaused())) {
                        screen.pause();
                    }
                }
                
                // showNotify and resume set visible and call notifyAll on this object to end this
                // wait; one that came before it is not waited for.
                synchronized (this) {
                    try {
                        if (!visible) {
                            wait();
                        }
                    } catch (InterruptedException e) {}
                }
                
                Widget currentScreen = this.currentScreen;
                if (!wasPaused && screen != null && screen == currentScreen) {
                    screen.resume();
                }
            }
        } catch (Exception e) {
            // Any error ends the render thread
            return;
        }
    }
    
    /**
     * Marks the screen dirty so its next paint redraws it fully. With an overlay open, the screen
     * is painted now with stripes over it, and the overlay is marked dirty to draw on top.
     */
    private void drawScreen(long elapsedTime, Widget screen) {
        if (screen != null) {
            screen.dirty = true;
            if (currentOverlay != null) {
                screen.paint(elapsedTime, graphics);
                drawStripes(graphics);
            }
        }
        if (currentOverlay != null) {
            currentOverlay.dirty = true;
        }
    }
    
    /**
     * stripeSize is 125*240/1000 = 30, already a multiple of 3. The pattern makes every third
     * diagonal opaque black and leaves the rest transparent, so it lines up across 30-pixel tile
     * edges.
     */
    public static void drawStripes(Graphics g) {
        if (stripePattern == null) {
            stripeSize = 125 * Math.min(240, 320) / 1000;
            while (stripeSize % 3 != 0) {
                stripeSize++;
            }
            
            stripePattern = new int[stripeSize * stripeSize];
            int idx = 0;
            for (int y = 0; y < stripeSize; y++) {
                for (int x = 0; x < stripeSize; x++) {
                    stripePattern[idx++] = (x + y) % 3 == 0 ? -16777216 : 0;
                }
            }
        }
        
        // This draws 8 columns by 11 rows of 30-pixel tiles. The last row is cut at 320, since
        // not every phone clips drawRGB.
        for (int x = 0; x < 240; x += stripeSize) {
            for (int y = 0; y < 320; y += stripeSize) {
                // The last row is 320-300 = 20 pixels tall.
                g.drawRGB(stripePattern, 0, stripeSize, x, y, stripeSize, Math.min(stripeSize, 320 - y), true);
            }
        }
    }
    
    /**
     * Blocks until the render loop shows the overlay, or removes it when null is passed. That
     * cannot happen during a slide or while the canvas is hidden.
     */
    public final void setOverlay(Dialog overlay) {
        synchronized (overlayLock) {
            pendingOverlay = overlay;
            try {
                overlayLock.wait();
            } catch (InterruptedException e) {}
        }
    }
    
    public final boolean hasOverlay() {
        return currentOverlay != null;
    }
    
    /**
     * Only the first key held starts the repeat timer. A second key pressed meanwhile is forwarded
     * once but does not repeat.
     */
    public final void keyPressed(int keyCode) {
        if (!paused && isShown()) {
            synchronized (keyLock) {
                if (0L == this.keyPressTime) {
                    this.keyPressTime = PacmanMidlet.currentTime();
                    this.keyRepeatDelay = 750L;
                    this.heldKey = keyCode;
                }
            }
            midlet.sendKeyCode(0, keyCode);
        }
    }
    
    /**
     * Any release stops the repeat, even of a different key. The release is forwarded only when
     * not paused and shown.
     */
    public final void keyReleased(int keyCode) {
        synchronized (keyLock) {
            if (0L < this.keyPressTime) {
                this.keyPressTime = 0;
            }
        }
        if (!paused && isShown()) {
            midlet.sendKeyCode(1, keyCode);
        }
    }
    
    /**
     * Lets callers stop key repeat without a key release.
     */
    public final void clearKeyPress() {
        synchronized (this.keyLock) {
            if (0L < this.keyPressTime) {
                this.keyPressTime = 0;
            }
        }
    }
    
    /**
     * Only the second call is skipped. The counter keeps growing, so every later call goes through
     * to sizeChangedMainApp.
     */
    public final void sizeChanged(int w, int h) {
        vservDisplaybleSet++;
        if (vservDisplaybleSet == 2) {
            return;
        }
        sizeChangedMainApp(w, h);
    }
}
