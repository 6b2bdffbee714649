/*
 * Runs the application: startApp loads fonts, the saved board and the licence record, then starts
 * one event thread that takes queued events from postEvent in order and hands each to the current
 * Widget on canvas, or to a pending Dialog overlay for keys. show builds the next screen from an
 * id and releases the old one, except the shared main menu. Game progress is written from
 * GameBoard to the "save" record store and the licence fields to "licence", and startApp reads
 * both back. SMS sends and HTTP requests run on their own threads through runTask, which sets
 * state to 2 while busy, offers a Yes/No retry through askRetry and then calls back the screen
 * shown at that moment. Static helpers cover colour conversion, image tinting, nine-slice,
 * gradient and scroll-bar drawing, record I/O and date formatting.
 */
package pl.ctsms.pacman;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.BitmapFont;
import unnamed.Dialog;
import unnamed.ExitScreen;
import unnamed.GameBoard;
import unnamed.GameListScreen;
import unnamed.GameScreen;
import unnamed.Widget;
import unnamed.GameView;
import unnamed.HighScoreScreen;
import unnamed.LevelIntroScreen;
import unnamed.MainMenu;

/**
 * The MIDlet: starts the canvas, loads fonts, the saved game and the licence record, and runs one
 * event thread that hands keys, commands, messages and dialog choices to the shown screen.
 */
public final class PacmanMidlet extends MIDlet implements Runnable {
    /**
     * Payload of the type-17 message that pauseApp posts; it carries meaning only through its
     * identity.
     */
    public static final Object HIDE_NOTIFY = new Object();
    /**
     * Payload of the type-17 message that startApp posts when the app is started again after a
     * pause.
     */
    public static final Object SHOW_NOTIFY = new Object();
    /**
     * The monitor pauseApp waits on. It is also posted as a message, so the shown screen can call
     * releasePauseLock once it has handled the pause.
     */
    public static final Object pauseLock = new Object();

    /** The SMS numbers and keywords of the activation steps, in order. */
    public static final int[] categoryValues = { 7155, 7355 };
    /**
     * Index-aligned with categoryValues: buildActivationMessage reads both arrays at the same
     * index.
     */
    public static final String[] categoryNames = { "PACMAN", "PACMAN FULL" };
    /** The code keeps its SMS numbers as (n - decodeBase) / decodeDivisor; none is hidden here. */
    public static final int decodeBase = 0;
    public static final int decodeDivisor = 1;
    /** How long the update check is postponed after each outcome that extendTrial is given. */
    private static final long[] TRIAL_EXTENSIONS = { 86400000L, 2592000000L, 604800000L, 259200000L };
    /**
     * Milliseconds in a day. TRIAL_EXTENSIONS uses the same unit: its first entry equals DAY and
     * index 1 is thirty days, the value initRecord uses.
     */
    private static final long DAY = 86400000L;
    /**
     * Shared generator behind randomInt.
     */
    private static final Random random = new Random();

    /**
     * Null until the first startApp; startApp checks it to tell a restart after a pause from the
     * first start.
     */
    public GameView canvas;
    /**
     * The board that saveGame serializes. startApp builds it from the "save" record, or from null
     * when there is no record.
     */
    public GameBoard saveData;
    public MainMenu mainMenu;
    public BitmapFont font;
    public BitmapFont bodyFont;
    public BitmapFont smallFont;
    public BitmapFont bigFont;
    /**
     * Derived fonts, built on first use; getHighlightFont fills slot 2.
     */
    public final BitmapFont[] fontCache = new BitmapFont[3];
    /** 1 "Please wait", 2 a running SMS or download, 0 the screens. */
    public volatile int state;
    /**
     * Id of the screen shown before the current one, set by show; it starts at 3, the main menu.
     */
    public int previousScreen = 3;
    /**
     * Raised for each font load in startApp and on every paintScreen call; paintScreen takes it
     * mod 4 to pick the spinner character.
     */
    public int tickCount;
    /**
     * Clock time of the last pauseApp, or 0 while running; elapsedTime holds still at it, and
     * resumeClock adds the gap to pausedTotal.
     */
    public long pausedAt;

    // The licence record
    public boolean activated;
    /**
     * True only when there is no licence record but a saved game exists.
     */
    public boolean recordStoreOpen;
    public boolean ready;
    /**
     * The next activation step; isIndexValid holds while it is below categoryValues.length, and
     * advanceIndex moves it on.
     */
    public int currentIndex;
    /**
     * One time per activation step, stored after expiryTime in the licence record.
     */
    public long[] purchaseTimes = new long[categoryValues.length];
    /**
     * When the next prompt is due: 0 after initRecord, now plus DAY after extendDaily.
     */
    public long dailyNextTime;
    /**
     * Set from TRIAL_EXTENSIONS by initRecord and extendTrial.
     */
    public long expiryTime;
    /** Tags a distributor adds to order and activation texts; none in this build. */
    public String activatePrefix = "";
    public String activateSuffix = "";

    /**
     * Clock time of the first start, the zero point of elapsedTime.
     */
    private long startTime;
    /**
     * Sum of all paused spans, subtracted so elapsedTime leaves out time spent paused.
     */
    private long pausedTotal;
    /**
     * Id given to the last show call.
     */
    private int screenId;
    /**
     * FIFO of {Integer type, payload} pairs, and the monitor that run waits on and postEvent
     * notifies.
     */
    private final Vector events = new Vector();
    /**
     * Set by releasePauseLock while it holds pauseLock; pauseApp checks it before waiting.
     */
    private boolean pauseAnswered;
    /**
     * Text paintScreen draws above the spinner; runTask sets it to the task's title.
     */
    private String busyTitle = "";
    /**
     * The Yes/No dialog askRetry is waiting on, guarded by this object. dispatch clears it when a
     * type-18 event arrives, which wakes askRetry.
     */
    private Dialog retryDialog;

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since the first start, without paused time. While paused it uses pausedAt, so
     * the value stands still. Example: started at 1000, paused 500 ms in all, now 5000 gives 5000
     * - 1000 - 500 = 3500.
     */
    public long elapsedTime() {
        return (pausedAt != 0L ? pausedAt : currentTime()) - startTime - pausedTotal;
    }

    /**
     * A second call finds pausedAt at 0 and does nothing, so calling it twice is harmless.
     */
    public void resumeClock() {
        if (pausedAt != 0L) {
            pausedTotal += currentTime() - pausedAt;
            pausedAt = 0L;
        }
    }

    /**
     * Called on every start: the first call builds everything, and later calls only resume.
     */
    protected void startApp() {
        // Restart after pauseApp: the clock and canvas resume, and the screen is told through
        // SHOW_NOTIFY.
        if (canvas != null) {
            resumeClock();
            canvas.resume();
            postEvent(17, SHOW_NOTIFY);
            return;
        }
        startTime = currentTime();
        canvas = new GameView(this);
        // An ease-in-out curve (smoothstep) in 1024ths: 17 entries from 0 through 512 to 1024.
        int[] ease = new int[17];
        for (int i = 0; i < ease.length; i++) {
            // t runs from 0 to 1024 in steps of 64. It is a long because 3·t²·1024 reaches
            // 3221225472 at t = 1024, which is past the int range.
            long t = i * 64;
            // Equals 1024·(3u² − 2u³) with u = t/1024. For i = 8, t = 512: (805306368 − 268435456)
            // >> 20 = 512.
            ease[i] = (int) ((3 * t * t * 1024 - 2 * t * t * t) >> 20);
        }
        // One array is assigned by reference to all three, so the canvas, dialogs and game screen
        // read the same curve.
        canvas.easeTable = Dialog.easingCurve = GameScreen.slowCurve = ease;
        // State 1 while loading; dispatch drops key events until state is back to 0.
        state = 1;
        canvas.resume();
        font = loadFont("font", 7);
        bodyFont = loadFont("fontb", 8);
        smallFont = loadFont("fonts", 6);
        bigFont = loadFont("fontl", 10);
        // A missing or unreadable record comes back as null, and GameBoard is then given null
        // instead of a stream.
        byte[] saved = readRecord("save");
        saveData = new GameBoard(saved == null ? null : new ByteArrayInputStream(saved));
        byte[] licence = readRecord("licence");
        // Any readable licence record counts as activated. A record too short for the reads below
        // throws and resets the flag.
        activated = licence != null;
        recordStoreOpen = !activated && saved != null;
        if (activated) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(licence));
                currentIndex = in.readInt();
                dailyNextTime = in.readLong();
                expiryTime = in.readLong();
                // The fields are read in the order saveWithRetry writes them: an int, two longs,
                // then one long per step.
                for (int i = 0; i < purchaseTimes.length; i++) {
                    purchaseTimes[i] = in.readLong();
                }
            } catch (IOException e) {
                activated = false;
            }
        }
        tickCount++;
        mainMenu = new MainMenu(this);
        // The event thread is started only here, once, after mainMenu exists.
        new Thread(this).start();
        state = 0;
        // On the first start the first screen is shown directly on this thread, not through the
        // queue.
        showScreen(3);
    }

    /**
     * A missing image makes loadImage throw an Error, which stops startApp.
     */
    private BitmapFont loadFont(String name, int cellWidth) {
        tickCount++;
        return new BitmapFont(loadImage(name), null, cellWidth);
    }

    /**
     * Tells the screen about the pause, waits up to 2 s for releasePauseLock, then saves the game
     * whether or not an answer came.
     */
    protected void pauseApp() {
        pausedAt = currentTime();
        synchronized (pauseLock) {
            pauseAnswered = false;
            postEvent(17, HIDE_NOTIFY);
            // The lock itself is posted, so the screen can tell this message apart and release the
            // wait.
            postEvent(17, pauseLock);
            try {
                // Not every screen answers the lock, so the wait is limited.
                if (!pauseAnswered) {
                    pauseLock.wait(2000L);
                }
            } catch (InterruptedException e) {
            }
        }
        saveGame();
    }

    /**
     * Called by a screen when it has finished pausing; wakes pauseApp before its 2 s limit.
     */
    public void releasePauseLock() {
        synchronized (pauseLock) {
            pauseAnswered = true;
            pauseLock.notifyAll();
        }
    }

    /**
     * Saves whatever the unconditional flag says.
     */
    protected void destroyApp(boolean unconditional) {
        saveGame();
    }

    // ---- events ----

    public void postEvent(int type, Object payload) {
        // Callable from any thread. The pair is appended under the queue's lock, and the event
        // thread is woken.
        synchronized (events) {
            events.addElement(new Object[] { new Integer(type), payload });
            events.notifyAll();
        }
    }

    /** type 0 press, 1 release, 2 repeat. */
    public void sendKeyCode(int type, int keyCode) {
        // The key code is boxed and goes through the same queue, so keys are handled in order with
        // all other events.
        postEvent(type, new Integer(keyCode));
    }

    /**
     * Loops for the life of the app, taking events from the head one at a time. The lock is
     * released before dispatch, so posting threads never wait on a slow handler. A
     * RuntimeException is printed and the loop carries on.
     */
    public void run() {
        while (true) {
            Object[] event;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException e) {
                    }
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            try {
                dispatch(((Integer) event[0]).intValue(), event[1]);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types 0-2 are keys, 10 an exit request, 11 a screen change with an Integer id, 16 a command,
     * 17 a message, 18 a dialog choice. Types 16 and above are dropped when no screen is shown.
     */
    private void dispatch(int type, Object payload) {
        Widget screen = canvas.currentScreen;
        if (screen == null && type >= 16) {
            return;
        }
        switch (type) {
        case 0:
        case 1:
        case 2: {
            int code = ((Integer) payload).intValue();
            // Keys are dropped while loading (state 1) or while a background task runs (state 2).
            if (state != 0) {
                return;
            }
            int action = 0;
            try {
                // Soft keys -6 and -7 keep their raw codes. getGameAction may throw for other
                // codes, which leaves action at 0 and the code unchanged.
                action = code == -6 || code == -7 ? 0 : canvas.getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
            // Game actions become fixed codes -1 up, -2 down, -3 left, -4 right and -5 fire, so
            // screens only need to test these.
            switch (action) {
            case Canvas.UP:
                code = -1;
                break;
            case Canvas.DOWN:
                code = -2;
                break;
            case Canvas.LEFT:
                code = -3;
                break;
            case Canvas.RIGHT:
                code = -4;
                break;
            case Canvas.FIRE:
                code = -5;
                break;
            }
            Dialog overlay = canvas.pendingOverlay;
            // An overlay dialog takes keys ahead of the screen.
            if (canvas.hasOverlay() && overlay != null) {
                overlay.handleKey(type, code);
            } else if (screen != null) {
                screen.handleKey(type, code);
            }
            break;
        }
        case 10:
            // The first exit request shows the exit screen; one that arrives while the exit screen
            // is shown saves and ends the app.
            if (!(screen instanceof ExitScreen)) {
                showScreen(5);
            } else {
                saveGame();
                notifyDestroyed();
            }
            break;
        case 11:
            showScreen(((Integer) payload).intValue());
            break;
        case 16:
            // The payload is an array whose first element is the Command.
            screen.onCommand((Command) ((Object[]) payload)[0]);
            break;
        case 17:
            screen.handleMessage(payload);
            break;
        case 18:
            // While askRetry waits, a type-18 choice is used up here: retryDialog is cleared and
            // askRetry is woken, and the screen never sees the choice.
            synchronized (this) {
                if (retryDialog != null) {
                    retryDialog = null;
                    notifyAll();
                    return;
                }
            }
            screen.onAction(payload);
            break;
        }
    }

    // ---- screens ----

    public void showScreen(int id) {
        show(id, 0);
    }

    /**
     * The transition flags are set before show builds the level intro for the given level.
     */
    public void startGame(int transitionFlags, int level) {
        canvas.transitionFlags = transitionFlags;
        show(0, level);
    }

    public void showGame(int transitionFlags) {
        canvas.transitionFlags = transitionFlags;
        show(1, 0);
    }

    /** Queued for the event thread, as GameScreen.resetLives calls it holding the board's lock. */
    public void showBestScores() {
        postEvent(11, new Integer(2));
    }

    /** 0 the level intro, 1 the game, 2 best results, 3 the main menu, 4 More Games, 5 exit. */
    private void show(int id, int level) {
        // The next animation time is set 300 ms ahead on the app clock.
        canvas.nextAnimTime = elapsedTime() + 300L;
        // requestState(0) before and requestState(1) after enclose the swap of currentScreen.
        canvas.requestState(0);
        Widget old = canvas.currentScreen;
        Widget next;
        switch (id) {
        case 0:
            next = new LevelIntroScreen(this, level);
            break;
        case 1:
            next = new GameScreen(this);
            break;
        case 2:
            next = new HighScoreScreen(this);
            break;
        case 4:
            next = new GameListScreen(canvas);
            break;
        case 5:
            next = new ExitScreen(this);
            break;
        // Any id other than 0, 1, 2, 4 or 5 shows the main menu. The menu object is reused, so its
        // phase is reset to 0 each time.
        default:
            mainMenu.phase = 0;
            next = mainMenu;
            break;
        }
        previousScreen = screenId;
        screenId = id;
        canvas.currentScreen = next;
        // The shared menu is never released, because every later show(3) reuses it.
        if (old != null && old != mainMenu) {
            old.release();
        }
        canvas.requestState(1);
    }

    /**
     * The busy view: the title sits just above the centre of a 240x320 area and a spinner
     * character just below it. Each call moves tickCount on, so the spinner steps through - \ | /
     * in turn.
     */
    public void paintScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(busyTitle, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("-\\|/".substring(tickCount % 4, tickCount % 4 + 1), 120, 160, Graphics.HCENTER | Graphics.TOP);
        tickCount++;
    }

    // ---- fonts and images ----

    public BitmapFont getHighlightFont() {
        // Built from font on first use and kept in slot 2 after that.
        if (fontCache[2] == null) {
            fontCache[2] = font.recolor(13395575);
        }
        return fontCache[2];
    }

    /**
     * Loads /name.png from the application's resources and returns null when createImage reports
     * an IOException.
     */
    public static Image tryLoadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Like tryLoadImage, but throws an Error, for images the app cannot run without.
     */
    public static Image loadImage(String name) {
        Image image = tryLoadImage(name);
        if (image == null) {
            throw new Error("/" + name + ".png not found");
        }
        return image;
    }

    /**
     * Converts rgb to HSV and passes it to recolorImage; with mode 1, every pixel takes that
     * colour and keeps its alpha.
     */
    public static Image tintImage(Image image, int mode, int rgb) {
        int[] hsv = rgbToHsv(rgb);
        return recolorImage(image, mode, hsv[0], hsv[1], hsv[2]);
    }

    /**
     * Mode 0 gives every pixel hue h and scales its saturation and value by s and v percent; mode
     * 1 sets every pixel to the colour h, s, v. Alpha is kept.
     */
    public static Image recolorImage(Image image, int mode, int h, int s, int v) {
        int w = image.getWidth();
        int ht = image.getHeight();
        int[] pixels = new int[w * ht];
        image.getRGB(pixels, 0, w, 0, 0, w, ht);
        // Computed once; mode 1 uses it for every pixel.
        int fixed = hsvToRgb(h, s, v);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int rgb = fixed;
            if (mode == 0) {
                int[] hsv = rgbToHsv(p);
                // Mode 0 example: s = 50 halves each pixel's saturation, and v = 100 keeps its
                // value.
                rgb = hsvToRgb(h, hsv[1] * s / 100, hsv[2] * v / 100);
            }
            pixels[i] = p & 0xFF000000 | rgb;
        }
        return Image.createRGBImage(pixels, w, ht, true);
    }

    /** Hue 0-359, saturation and value 0-100. */
    public static int[] rgbToHsv(int rgb) {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int d = max - Math.min(r, Math.min(g, b));
        int h = 0;
        if (d != 0) {
            // Integer sector formula: a red maximum gives -60..60, green 60..180, blue 180..300.
            // Example: 0x00FF80 has max g = 255 and d = 255, so h = 120 + 7680/255 = 150.
            h = max == r ? 60 * (g - b) / d : max == g ? 120 + 60 * (b - r) / d : 240 + 60 * (r - g) / d;
            // Only the red sector can go below 0; adding 360 keeps the hue within 0..359.
            if (h < 0) {
                h += 360;
            }
        }
        // Black gives saturation 0 instead of dividing by zero.
        return new int[] { h, max == 0 ? 0 : d * 100 / max, max * 100 / 255 };
    }

    /**
     * Inputs over 100 are capped. rise and fall interpolate within the 60-degree sector. Example:
     * h = 150, s = 100, v = 100 gives max 255, min 0, f = 30, sector 2, rise 127, so the result is
     * 0x00FF7F.
     */
    private static int hsvToRgb(int h, int s, int v) {
        int max = Math.min(v, 100) * 255 / 100;
        int min = max * (100 - Math.min(s, 100)) / 100;
        int f = h % 60;
        int rise = min + (max - min) * f / 60;
        int fall = max - (max - min) * f / 60;
        // The % 6 wraps a hue of 360 back to sector 0.
        switch (h / 60 % 6) {
        case 0:
            return max << 16 | rise << 8 | min;
        case 1:
            return fall << 16 | max << 8 | min;
        case 2:
            return min << 16 | max << 8 | rise;
        case 3:
            return min << 16 | fall << 8 | max;
        case 4:
            return rise << 16 | min << 8 | max;
        default:
            return max << 16 | min << 8 | fall;
        }
    }

    /**
     * Works on the blue, green and red channels: a + (b - a)·p/100 each, and the alpha bits come
     * out 0. Example: 0x000000 to 0xFFFFFF at 50 gives 127 per channel, 0x7F7F7F.
     */
    public static int blendColor(int a, int b, int percentOfB) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int ca = a >> shift & 0xFF;
            out |= ca + ((b >> shift & 0xFF) - ca) * percentOfB / 100 << shift;
        }
        return out;
    }

    /**
     * Each channel is multiplied by percent/100 and capped at 255, so a percent over 100 brightens
     * without wrapping; alpha is dropped.
     */
    public static int scaleColor(int color, int percent) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            out |= Math.min((color >> shift & 0xFF) * percent / 100, 255) << shift;
        }
        return out;
    }

    /** The 12x12 frame at srcX, turned by the drawRegion transform 0, 2, 3, 5 or 6, alpha scaled. */
    public static void fadeFrame(int[] pixels, int[] row, Image sheet, int transform, int srcX, int alpha) {
        for (int y = 0; y < 12; y++) {
            // Reads one 12-pixel source row at a time, so row needs 12 entries and pixels needs
            // 144.
            sheet.getRGB(row, 0, 12, srcX, y, 12, 1);
            for (int x = 0; x < 12; x++) {
                int dx = x;
                int dy = y;
                switch (transform) {
                case 2:
                    dx = 11 - x;
                    break;
                case 3:
                    dx = 11 - x;
                    dy = 11 - y;
                    break;
                case 5:
                    dx = 11 - y;
                    dy = x;
                    break;
                case 6:
                    dx = y;
                    dy = 11 - x;
                    break;
                }
                int p = row[x];
                // The source alpha is scaled by alpha/255: 255 keeps it and 128 about halves it;
                // the colour is unchanged.
                pixels[dy * 12 + dx] = ((p >>> 24) * alpha / 255) << 24 | p & 0xFFFFFF;
            }
        }
    }

    /**
     * One line per row, blended from top toward bottom. The last row reaches (h-1)·100/h percent,
     * so it stops just short of bottom; h of 0 draws nothing.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            g.setColor(blendColor(top, bottom, i * 100 / h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * Top and left edges are light, bottom and right dark. The dark lines are drawn last, so they
     * win at the two corners both colours touch.
     */
    public static void drawBevelRect(Graphics g, int x, int y, int w, int h, int light, int dark) {
        g.setColor(light);
        g.drawLine(x, y, x + w - 1, y);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(dark);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    /**
     * Cuts the image into a 3x3 grid, row by row: index i is column i%3, row i/3. Pixels left over
     * after three equal parts are not used.
     */
    public static Image[] sliceFrame9(Image image) {
        int w = image.getWidth() / 3;
        int h = image.getHeight() / 3;
        Image[] tiles = new Image[9];
        for (int i = 0; i < 9; i++) {
            tiles[i] = Image.createImage(image, i % 3 * w, i / 3 * h, w, h, 0);
        }
        return tiles;
    }

    /** Corners, edges and centre of tiles drawn over a w x h box with a border of that size. */
    public static void drawNineSlice(Graphics g, Image[] tiles, int w, int h, int border) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Column edges are 0, border, w-border and w; row edges work the same way.
        int[] xs = { 0, border, w - border, w };
        int[] ys = { 0, border, h - border, h };
        for (int i = 0; i < 9; i++) {
            int x0 = xs[i % 3];
            int y0 = ys[i / 3];
            // Before each cell the caller's clip is restored and then intersected with the cell,
            // so tiles never draw outside either.
            g.setClip(cx, cy, cw, ch);
            g.clipRect(x0, y0, xs[i % 3 + 1] - x0, ys[i / 3 + 1] - y0);
            // Tiles repeat to fill the edges and the centre; the cell clip cuts off the last one.
            for (int y = y0; y < ys[i / 3 + 1]; y += tiles[i].getHeight()) {
                for (int x = x0; x < xs[i % 3 + 1]; x += tiles[i].getWidth()) {
                    g.drawImage(tiles[i], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** A 4 px scroll bar at x, y as tall as the visible part, its thumb at offset of total. */
    public static void drawScrollBar(Graphics g, int total, int visible, int offset, int x, int y, int track, int thumb) {
        g.setColor(track);
        g.fillRect(x, y, 4, visible);
        g.setColor(thumb);
        // Thumb height is visible²/total, at least 1. Example: total 300, visible 100, offset 150
        // gives a 33 px thumb at y + 50.
        g.fillRect(x, y + offset * visible / total, 4, Math.max(visible * visible / total, 1));
    }

    // ---- data ----

    public static int randomInt(int n) {
        // Returns 0 to n-1; Random.nextInt needs n to be positive.
        return random.nextInt(n);
    }

    public static InputStream openResource(String name) {
        return PacmanMidlet.class.getResourceAsStream(name);
    }

    /** Reads a big-endian number of the given byte count. */
    public static long readLong(ByteArrayInputStream in, int bytes) {
        long value = 0L;
        for (int i = 0; i < bytes; i++) {
            // read returns -1 once the data runs out, and its low byte then adds 0xFF. Example:
            // bytes 01 02 read with 2 give 0x0102.
            value = value << 8 | in.read() & 0xFF;
        }
        return value;
    }

    /**
     * The big-endian counterpart of readLong: writes the low `bytes` bytes, highest first, and
     * drops any higher bits. Example: 30 with 2 gives 00 1E.
     */
    private static void writeLong(OutputStream out, long value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (i << 3)));
        }
    }

    /**
     * Local time as year-MM-DD HH:MM, with every part after the year padded to two digits.
     */
    public static String formatDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int[] parts = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
        StringBuffer out = new StringBuffer().append(parts[0]);
        String separators = "-- :";
        for (int i = 1; i < parts.length; i++) {
            out.append(separators.charAt(i - 1)).append(parts[i] < 10 ? "0" : "").append(parts[i]);
        }
        return out.toString();
    }

    /**
     * Falls back to the platform's default encoding when UTF-8 is not supported, which raises an
     * UnsupportedEncodingException, an IOException.
     */
    public static String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    /**
     * Each store holds a single record, id 1. A missing store, an empty store or any error gives
     * null.
     */
    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store if needed, then adds the first record or overwrites record 1. Any
     * exception gives false.
     */
    private static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves the game in the format GameBoard.loadState reads; also called when the level intro or
     * the best results are shown.
     */
    public boolean saveGame() {
        GameBoard b = saveData;
        // There is nothing to save until startApp has built the board.
        if (b == null) {
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The board's lock is held for the whole write, so the board cannot change partway
            // through the snapshot.
            synchronized (b.lock) {
                // Header: 30 in two bytes, then the format id, height and width in one byte each,
                // then the raw tile bytes.
                writeLong(out, 30, 2);
                writeLong(out, b.formatId, 1);
                writeLong(out, b.height, 1);
                writeLong(out, b.width, 1);
                out.write(b.tiles);
                // Pairs of value and byte width, written in order; for example, level takes 2
                // bytes and lives 1.
                int[] fields = { b.flags, 4, b.score, 4, b.nextLifeScore, 4, b.level, 2, b.lives, 1, b.difficulty, 1,
                    b.playCount, 2, b.playTime, 4, b.powerTime, 4, b.ghostCombo, 1, b.bonusTime, 4, b.turboTime, 4,
                    b.shieldTime, 4, b.freezeTime, 4 };
                for (int i = 0; i < fields.length; i += 2) {
                    writeLong(out, fields[i], fields[i + 1]);
                }
                // Five entities; the last one (l = 4) has no ghost start or house timer.
                for (int l = 0; l < 5; l++) {
                    writeLong(out, b.entityMode[l], 1);
                    writeLong(out, b.entityDirection[l], 1);
                    writeLong(out, b.entityCol[l], 1);
                    writeLong(out, b.entityRow[l], 1);
                    writeLong(out, b.entityStarts[l], 2);
                    if (4 != l) {
                        writeLong(out, b.ghostStarts[l], 2);
                        writeLong(out, b.houseTimers[l], 4);
                    }
                }
                // The score table: the count in one byte, then score (4 bytes), level (2) and time
                // (8) for each entry.
                writeLong(out, b.scores.length, 1);
                for (int i = 0; i < b.scores.length; i++) {
                    writeLong(out, b.scores[i], 4);
                    writeLong(out, b.levels[i], 2);
                    writeLong(out, b.times[i], 8);
                }
            }
        } catch (IOException e) {
            return false;
        }
        // The record store is touched only once the buffer is complete, so an IOException leaves
        // the store as it was.
        return writeRecord("save", out.toByteArray());
    }

    /**
     * Saves only the game; the licence fields are stored by saveWithRetry.
     */
    public void commitPurchase() {
        saveGame();
    }

    // ---- licence ----

    public boolean isIndexValid() {
        return currentIndex < categoryValues.length;
    }

    public void advanceIndex() {
        currentIndex++;
    }

    /**
     * index must be below categoryValues.length.
     */
    public static String buildActivationMessage(int index) {
        return "Activate the full version?\n\nAn SMS START " + categoryNames[index] + " will be sent to number "
            + categoryValues[index] + ".";
    }

    /** Accepting the rules: the licence record is written and the activation prompt is due now. */
    public boolean initRecord() {
        activated = true;
        dailyNextTime = 0L;
        // Uses index 1 of TRIAL_EXTENSIONS, thirty times DAY.
        expiryTime = currentTime() + TRIAL_EXTENSIONS[1];
        return saveWithRetry(false);
    }

    /**
     * Moves dailyNextTime to one DAY from now and stores the licence record without offering a
     * retry.
     */
    public boolean extendDaily() {
        dailyNextTime = currentTime() + DAY;
        return saveWithRetry(false);
    }

    /**
     * outcome indexes TRIAL_EXTENSIONS, so it must be 0 to 3. Example: 2 sets the expiry 604800000
     * ms, seven days, from now.
     */
    public boolean extendTrial(int outcome) {
        expiryTime = currentTime() + TRIAL_EXTENSIONS[outcome];
        return saveWithRetry(false);
    }

    /**
     * Writes the licence record in the layout startApp reads. With ask true, each failed write
     * asks on screen and tries again while the answer is Yes. askRetry waits for the event thread,
     * so ask must be false when called on that thread.
     */
    public boolean saveWithRetry(boolean ask) {
        while (true) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(currentIndex);
                out.writeLong(dailyNextTime);
                out.writeLong(expiryTime);
                for (int i = 0; i < purchaseTimes.length; i++) {
                    out.writeLong(purchaseTimes[i]);
                }
            } catch (IOException e) {
            }
            // Writing to a ByteArrayOutputStream does not fail, so the catch above only satisfies
            // the checked exception.
            if (writeRecord("licence", bytes.toByteArray())) {
                return true;
            }
            if (!ask || !askRetry("Unable to save. Retry?")) {
                return false;
            }
        }
    }

    // ---- SMS and web ----

    public void sendSms(String title, String number, String text, String retryQuestion) {
        // The SMS goes out on a background thread, and the screen then gets onResult.
        runTask(title, "sms://" + number, text, retryQuestion, -1);
    }

    /**
     * The product number goes into the order text and also serves as the task kind, so the shown
     * screen gets onEvent(product, sent).
     */
    public void purchase(int product) {
        runTask("Sending order...", "sms://" + 730838369, "J2MEORDER#PACMAN" + product + "#PACMAN" + activatePrefix,
            "Failed try again?", product);
    }

    /**
     * A null body means GET, otherwise POST. The screen gets onData with the response, or null on
     * failure.
     */
    public void postRequest(String title, String url, byte[] body, String retryQuestion) {
        runTask(title, url, body, retryQuestion, -2);
    }

    /**
     * Runs in the background with the title and the spinner shown, asking retryQuestion after each
     * failure. kind -2 is a download (onData), -1 an SMS (onResult), others a product (onEvent).
     */
    private void runTask(final String title, final String address, final Object body, final String retryQuestion,
            final int kind) {
        new Thread() {
            public void run() {
                byte[] data;
                do {
                    busyTitle = title;
                    state = 2;
                    // The whole send or download is repeated while it returns null and the user
                    // answers Yes.
                    data = kind == -2 ? download(address, (byte[]) body) : send(address, (String) body);
                    state = 0;
                } while (data == null && askRetry(retryQuestion));
                // The screen is looked up after the task ends, so the result goes to whatever
                // screen is shown at that point.
                Widget screen = canvas.currentScreen;
                if (kind == -2) {
                    screen.onData(data);
                } else if (kind == -1) {
                    screen.onResult(data != null);
                } else {
                    screen.onEvent(kind, data != null);
                }
            }
        }.start();
    }

    /**
     * Returns an empty array on success and null on any exception; runTask tests for null.
     */
    private static byte[] send(String address, String text) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
                return new byte[0];
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any status but 200, or any exception, gives null. The body is read byte by byte until the
     * end of the stream.
     */
    private static byte[] download(String url, byte[] body) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            try {
                connection.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
                if (body != null) {
                    OutputStream out = connection.openOutputStream();
                    out.write(body);
                    out.close();
                }
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int c = in.read(); c >= 0; c = in.read()) {
                    data.write(c);
                }
                in.close();
                return data.toByteArray();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows a Yes/No question and waits for its choice, which the event thread hands over. */
    private boolean askRetry(String question) {
        Dialog dialog = Dialog.showWithType(canvas, 0, question, Dialog.yesNoOptions);
        // retryDialog is set before the overlay is installed, so dispatch finds it when the choice
        // arrives. Must run off the event thread, as that thread is the one that clears it.
        synchronized (this) {
            retryDialog = dialog;
        }
        canvas.setOverlay(dialog);
        synchronized (this) {
            while (retryDialog != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        canvas.setOverlay(null);
        // Option 0 of yesNoOptions counts as Yes.
        return dialog.getSelectedOption() == 0;
    }

    /**
     * A ConnectionNotFoundException from platformRequest gives false.
     */
    public boolean openUrl(String url) {
        try {
            platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    /** Nine digits, optionally after +48. */
    public static boolean isPhoneNumber(String number) {
        // The prefix is removed first, so "+48" followed by nine digits and nine bare digits both
        // pass; anything else is rejected.
        String digits = number.startsWith("+48") ? number.substring(3) : number;
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return false;
            }
        }
        return digits.length() == 9;
    }

    /**
     * Replaces the canvas on the display with a phone-number TextBox of up to 16 characters. The
     * OK command and the box are stored on canvas, which is also the box's command listener.
     */
    public void showNumberInput() {
        TextBox box = new TextBox("Phone number", "", 16, TextField.PHONENUMBER);
        canvas.command = new Command("OK", Command.OK, 1);
        box.addCommand(canvas.command);
        box.addCommand(new Command("Back", Command.BACK, 1));
        box.setCommandListener(canvas);
        canvas.textBox = box;
        canvas.display.setCurrent(box);
    }
}
