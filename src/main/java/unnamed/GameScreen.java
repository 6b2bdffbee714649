/*
 * Runs the in-game screen of a maze game: each frame paints either the open menu or the board,
 * then advances one game tick under the board's lock. The tick moves the player and the four
 * ghosts, switches ghost speed values by play time, blinks the bonus item and power pills, checks
 * collisions and pushes message tokens onto the board's queue, marking every changed area as dirty
 * so the next paint redraws only those areas. Queued tokens are posted to the midlet one at a time
 * and come back through handleMessage, which opens dialogs. Dialog and menu choices return through
 * runAction, and purchase results return through onEvent; together they change lives, level,
 * timers and flags. dialogState gates movement: halt and dialogs set it to 1, and a direction key
 * sets it back to 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

/**
 * Owns the actors, sprites and dirty-rectangle list of one game session. The tick and the handlers
 * that change lives, level or dialogState synchronize on gameState.lock, while drawing reads the
 * same fields without taking it.
 */
public final class GameScreen extends Screen {

    /** Remaining time of the fade-in after a level start or a lost life, in ms. */
    private int fadeTimer;
    /**
     * Settings.language as it was when the screen was built; release() writes it back before the
     * base class is released.
     */
    private int savedLanguage;

    public static final int[] NO_MARKS = {-1, -1, -1};
    public static final int[] LOW_MARKS = {120000, 30000, 300};
    public static final int[] MID_MARKS = {126000, 33000, 3000};
    public static final int[] TOP_MARKS = {129600, 34800, 4800};

    /** Remaining time of the slow motion after a game event, in ms. */
    private int slowTimer;

    /**
     * Values of GameBoard.scaledSpeed for the arguments 0, 1 and 2, computed once when the class
     * loads.
     */
    public static final int[] SPEEDS = {GameBoard.scaledSpeed(0), GameBoard.scaledSpeed(1), GameBoard.scaledSpeed(2)};

    /**
     * Options of the Add Life dialog, answered by the runAction ids 2100 to 2103 in this order.
     * The first three buy purchases 2, 1 and 0, which onEvent turns into 4, 2 and 1 extra lives.
     * Return restarts nothing while lives remain, and ends the game when none are left.
     */
    private static final String[] LIFE_OPTIONS = {"4 lives", "2 lives", "1 life", "Return"};
    /**
     * Options of the Level Locked dialog, answered by ids 2400 to 2402: purchases 5 and 7, then
     * Restart, which goes through startLevel(false) and replays the current level.
     */
    private static final String[] LOCKED_OPTIONS = {"Help", "Find the key", "Restart"};

    /** Power-pill time in ms, indexed by level (11 for all others). */
    private static final int[] powerTimes = {
        0,      8000, 7000, 7000,
        7000,   6000, 6000, 6000,
        6000,   5000, 5000,
        3000
    };

    /** First level on which the antibiotic is offered. */
    private static int antibioticLevel = 11;

    /** Ghost colors used when drawing shapes instead of sprites. */
    private static int[] ghostColors = { 0x556666, 0x00AAAA, 0x88DD00, 0xCC0000 };

    private BitmapFont font;
    /**
     * Width of the digit '0' (char 48). Status-bar numbers are cleared and laid out in cells of
     * this width.
     */
    private final int charWidth;

    /** Level 101 draws all actors as plain shapes. */
    private final boolean shapesOnly;
    /**
     * Holds 12 by 12 ARGB pixels, one actor cell, which PacmanMidlet.fadeFrame fills and drawRGB
     * paints with alpha whenever an actor fades. rowBuffer holds one 12-pixel row for the same
     * call. Both buffers exist only when sprites are drawn, not on level 101.
     */
    private int[] pixelBuffer;
    private int[] rowBuffer;
    /**
     * Sheet column of the player's last drawn frame. The caught player (mode 13) fades out on this
     * column, so its animation stops on the frame it had when caught.
     */
    private int lastFrameX;

    /** One recolored sprite sheet per ghost. */
    private Image[] ghostImages;
    /** Frightened ghost sprite sheet */
    private Image ghostFleeImage;
    /** Eaten ghost sprite sheet */
    private Image eyesImage;
    private Image pacmanSpriteAlt;
    private Image pacmanSpriteClosed;
    private Image pacmanSpriteClosedAlt;
    /** Red-tinted {@link #pacmanSprite} */
    private Image pacmanTinted;
    /** Red-tinted {@link #pacmanSpriteAlt} */
    private Image pacmanTintedAlt;
    private final Image bigDotImage;
    private final Image dotsImage;
    private final Image pacmanSprite;
    /**
     * Recolored copy of bigDotImage, drawn for power pills while pelletFlashOn is set; it stays
     * null whenever bigDotImage is null.
     */
    private Image bigDotAltImage;

    /** Power pills are drawn in their alternate look while set. */
    private boolean pelletFlashOn;
    /** Bonus item visibility while its timer blinks. */
    private boolean bonusVisible;
    /**
     * Half the dot image's width, or 1 without the image; dots are centred 4 pixels into their
     * 8-pixel tile, and the fallback square is twice the radius wide.
     */
    private int dotRadius;
    private int bigDotRadius;

    private Image levelImage;
    private Image diamondImage;
    private Image lockImage;
    private Image keyImage;
    private Image keyImageAlt;
    private Image turboImage;
    private Image turboImageAlt;
    private Image shieldImage;
    private Image shieldImageAlt;
    private Image freezeImage;
    private Image freezeImageAlt;
    private Image cupImage;
    /**
     * When this image loads, the Pause item is drawn with it, anchored at the bottom-right corner
     * of the 240 by 320 screen. Otherwise a plain item is sized from the space left below the
     * view.
     */
    private Image buttonImage;

    /**
     * Screen area of the whole board, 8 pixels per tile, with its origin at (8, 28). drawGame
     * translates to this origin, so all map drawing uses map-space pixels.
     */
    private Rect mapRect;
    /**
     * Clip area for map drawing. It starts as the 240 by 292 region below the status bar and the
     * constructor shrinks it to the part the map actually covers.
     */
    private Rect viewRect;
    private final Rect levelRect;
    /**
     * Status-bar icon slots at x 163, 183, 200 and 217. Each takes its image's size, or 12 by 12
     * without one, and icons are drawn centred in their slot.
     */
    private final Rect keyRect;
    private final Rect turboRect;
    private final Rect shieldRect;
    private final Rect freezeRect;
    /**
     * A 16 by 16 map-space area centred on the bonus item. The tick marks it dirty while the item
     * blinks, or when an actor shares its row.
     */
    private final Rect bonusRect;
    /**
     * Map-space centre of the bonus item's tile. Diamond, turbo, shield and freeze items are drawn
     * here rather than at the tile being rendered.
     */
    private final int bonusX;
    private final int bonusY;

    /**
     * Up to 10 map-space rectangles that changed in the last tick. markDirty fills them, drawGame
     * repaints the tiles under each one before drawing the actors, and the next tick empties the
     * list before marking again.
     */
    private Rect[] dirtyRects;
    private int dirtyCount;
    /**
     * Timestamp of the previous tick. The difference to the current time is the tick's delta in
     * ms, before any slow-motion scaling.
     */
    private long lastTime;

    /** Smoothed frame time; shown instead of the score while positive. */
    private int frameTime;
    /**
     * Direction requested by the keys, 0 to 3. It starts at 4, which matches no key, so the first
     * direction key always passes the repeat test in setDirection.
     */
    private int desiredDirection;

    /**
     * Five actors. Indices 0 to 3 are ghosts and 4 is the player; the draw loops, the ghost
     * movement loop and checkGhostCollisions all rely on that order.
     */
    private Ghost[] ghosts;
    /** The player (last element of {@link #ghosts}) */
    private Ghost player;
    /**
     * Board taken from the midlet's save data. Its lock guards changes made by the tick,
     * resetLives, awardBonus, halt and setDirection.
     */
    public final GameBoard gameState;
    /**
     * Values last drawn in the status bar. A number is redrawn only when the board value differs
     * or a full redraw is pending. shownScore holds the frame time instead while the frame-time
     * display is on.
     */
    private int shownScore;
    private int shownLives;
    private int shownLevel;

    /**
     * Message tokens compared by identity, so each object is its own message kind. They travel
     * through the board's queue and app.postEvent(17, ...) and return to handleMessage.
     */
    public static final Object LEVEL_COMPLETE = new Object();
    private static Object PLAYER_CAUGHT = new Object();
    private static Object LIFE_LOST = new Object();
    private static Object INTRO = new Object();
    public static final Object INTRO_DONE = new Object();
    private static Object GHOST_EATEN = new Object();
    public static final Object SCORE_EVENT = new Object();
    public static final Object LEVEL_EVENT = new Object();
    private static Object KEY_HINT = new Object();
    public static final Object ANTIBIOTIC_CHECK = new Object();
    public static final Object ANTIBIOTIC_DONE = new Object();
    private static final Object ANTIBIOTIC_OFFER = new Object();
    public static final Object TURBO_CHECK = new Object();
    public static final Object TURBO_DONE = new Object();
    private static final Object TURBO_OFFER = new Object();
    public static final Object SHIELD_CHECK = new Object();
    public static final Object SHIELD_DONE = new Object();
    private static final Object SHIELD_OFFER = new Object();
    public static final Object FREEZE_CHECK = new Object();
    public static final Object FREEZE_DONE = new Object();
    private static final Object FREEZE_OFFER = new Object();
    private static final Object SKIP_OFFER = new Object();

    /** Slow motion speed factors (1024 = normal speed). */
    public static int[] slowCurve;

    /**
     * Builds the screen for the board's current level. It loads and recolors sprites unless the
     * level is 101, sizes icon slots and rectangles from whichever images were found, fits the
     * view to the map and creates the Pause item. Images loaded through tryLoadImage may stay
     * null; the icon and tile drawing keeps a shape fallback for those cases.
     */
    public GameScreen(PacmanMidlet midlet) {
        super(midlet, 240, 320);

        gameState = midlet.saveData;
        savedLanguage = Settings.language;
        // Starts at -7, so the frame-time display stays off until the -6 key has been pressed
        // seven times. At 0 the tick starts measuring, and from then on a positive value replaces
        // the score.
        frameTime = -7;
        // Actors are created before anything else reads them. Index 4 becomes the player, and
        // every actor keeps a reference back to this screen.
        ghosts = new Ghost[5];
        for (int i = 0; i < 5; i++) {
            ghosts[i] = new Ghost(this, i);
        }
        player = ghosts[4];
        dirtyRects = new Rect[10];
        for (int i = 0; i < 10; i++) {
            dirtyRects[i] = new Rect();
        }

        shapesOnly = gameState.level == 101;

        if (!shapesOnly) {
            pacmanSprite = PacmanMidlet.loadImage("pcn");
            pacmanSpriteAlt = PacmanMidlet.loadImage("pcnx");
            pacmanSpriteClosed = PacmanMidlet.loadImage("pcs");
            pacmanSpriteClosedAlt = PacmanMidlet.loadImage("pcsx");
            // Red-tinted copies of the two player sheets. They are drawn while the shield runs,
            // and as the flash of mode 12 once powerTime is down to 2000 ms.
            pacmanTinted = PacmanMidlet.tintImage(pacmanSprite, 0, 0xEE0000);
            pacmanTintedAlt = PacmanMidlet.tintImage(pacmanSpriteAlt, 0, 0xEE0000);
            // One ghost sheet is the source for the four per-ghost sheets, the frightened sheet
            // and the eyes sheet.
            Image masterImg = PacmanMidlet.loadImage("gh");
            ghostImages = splitImages(masterImg);
            ghostFleeImage = PacmanMidlet.tintImage(masterImg, 0, 0xEE);
            eyesImage = PacmanMidlet.recolorImage(masterImg, 1, 0, 0, 0);
            // 144 = 12 * 12, the pixel count of one actor cell.
            pixelBuffer = new int[144];
            rowBuffer = new int[12];
            diamondImage = PacmanMidlet.tryLoadImage("pdia2");
            levelImage = PacmanMidlet.tryLoadImage("plev1");
            keyImage = PacmanMidlet.tryLoadImage("pkey1");
            keyImageAlt = PacmanMidlet.tryLoadImage("pkey2");
            turboImage = PacmanMidlet.tryLoadImage("potu1");
            turboImageAlt = PacmanMidlet.tryLoadImage("potu2");
            shieldImage = PacmanMidlet.tryLoadImage("posh1");
            shieldImageAlt = PacmanMidlet.tryLoadImage("posh2");
            freezeImage = PacmanMidlet.tryLoadImage("pofr1");
            freezeImageAlt = PacmanMidlet.tryLoadImage("pofr2");
            lockImage = PacmanMidlet.tryLoadImage("lock");
            cupImage = PacmanMidlet.tryLoadImage("cup");
            buttonImage = PacmanMidlet.tryLoadImage("but");
            dotsImage = PacmanMidlet.tryLoadImage("dots");
            bigDotImage = PacmanMidlet.tryLoadImage("dotb");
            if (bigDotImage != null) {
                bigDotAltImage = PacmanMidlet.recolorImage(bigDotImage, 0, 0, 100, 130);
            }
            loadImage("bgg");
        } else {
            bigDotImage = null;
            dotsImage = null;
            pacmanSprite = null;
        }

        // With an 8-pixel dot image the radius is 4. Without an image it is 1, and dots become
        // 2-pixel squares. bigDotRadius below follows the same rule with a fallback of 2.
        dotRadius = dotsImage == null
            ? 1
            : dotsImage.getWidth() >> 1;
        bigDotRadius = bigDotImage == null
            ? 2
            : bigDotImage.getWidth() >> 1;

        font = midlet.font;
        charWidth = font.charWidth(48);

        // Each slot is built from its status image when that image is present; the on-board
        // alternate image plays no part in the slot's size.
        keyRect = keyImage != null
            ? new Rect(163, 11, keyImage.getWidth(), keyImage.getHeight())
            : new Rect(163, 11, 12, 12);
        turboRect = turboImage != null
            ? new Rect(183, 10, turboImage.getWidth(), turboImage.getHeight())
            : new Rect(183, 10, 12, 12);
        shieldRect = shieldImage != null
            ? new Rect(200, 11, shieldImage.getWidth(), shieldImage.getHeight())
            : new Rect(200, 11, 12, 12);
        freezeRect = freezeImage != null
            ? new Rect(217, 11, freezeImage.getWidth(), freezeImage.getHeight())
            : new Rect(217, 11, 12, 12);
        // Level number slot: six digit widths, starting two widths left of the level number's
        // centre at x 133, and cut short where the key slot starts. With 8-pixel digits it begins
        // at 117, and its 48-pixel width becomes 163 - 117 = 46.
        levelRect = new Rect(133 - (charWidth << 1), keyRect.y, charWidth * 6, keyRect.height);
        if (levelRect.x < keyRect.x) {
            levelRect.width = Math.min(levelRect.width, keyRect.x - levelRect.x);
        }
        // Map size comes from the board in tiles times 8. A 28 by 31 board gives 224 by 248
        // pixels, ending at x 232 and y 276.
        mapRect = new Rect(8, 28, 8 * gameState.width, 8 * gameState.height);
        viewRect = new Rect(0, 28, 240, 292);

        // Limit the view to the part covered by the map
        Rect view = viewRect;
        Rect map = mapRect;
        // Intersects the view with the map. For a 28-column map spanning x 8 to 232, the view
        // becomes x 8 with width 224. When the two do not overlap, the view is cleared instead.
        int left = Math.max(view.x, map.x);
        int right = Math.min(view.x + view.width, map.x + map.width);
        int top = Math.max(view.y, map.y);
        int bottom = Math.min(view.y + view.height, map.y + map.height);
        if (right >= left && bottom >= top) {
            view.x = left;
            view.y = top;
            view.width = right - left;
            view.height = bottom - top;
        } else {
            view.clear();
        }

        // Size of the fallback Pause item, derived from the space below the view. For a view
        // ending at y 276, the gap is 320 - 276 + 8 = 52, giving (240 - 52) / 2 = 94.
        int buttonSize = (240 - (320 - (viewRect.y + viewRect.height) + 8)) / 2;
        // % binds tighter than <<, so the column is taken first and then scaled to pixels.
        // itemCell 300 on a 28-wide board is column 20, giving 20 * 8 + 4 = 164.
        bonusX = (gameState.itemCell % gameState.width << 3) + 4;
        bonusY = (gameState.itemRow << 3) + 4;
        bonusRect = new Rect(bonusX - 8, bonusY - 8, 16, 16);
        // State 0 marks a fresh screen. The first tick switches it to 1 and requests a repaint
        // without moving anything.
        dialogState = 0;
        desiredDirection = 4;

        if (buttonImage == null) {
            // Without a button image, the item sits at x 238 - buttonSize, y 284, with buttonSize
            // as its size.
            setItems(new MenuItem[] { new MenuItem(midlet, 238 - buttonSize, 284, buttonSize, "Pause") });
        } else {
            int width = buttonImage.getWidth();
            int height = buttonImage.getHeight();
            BitmapFont normalFont = midlet.font;
            BitmapFont highlightFont = midlet.getHighlightFont();
            String pause = "Pause".toUpperCase();
            // With a button image, the upper-case label is drawn on it using the normal and
            // highlight fonts, and the item is placed flush with the screen's bottom-right corner.
            setItems(new MenuItem[] {
                new MenuItem(midlet, 240 - width, 320 - height, pause, normalFont, highlightFont, buttonImage) });
        }
        disableLastItem();
    }

    /**
     * Stops the game first, then drops the actor bounds, font, sprites and pixel buffers. It
     * restores the language saved at construction before the base class releases its own
     * resources.
     */
    public final void release() {
        halt();
        for (int i = 0; i < 5; i++) {
            ghosts[i].bounds = null;
        }
        font = null;
        if (ghostImages != null) {
            for (int i = 0; i < 4; i++) {
                ghostImages[i] = null;
            }
        }
        ghostImages = null;
        eyesImage = null;
        ghostFleeImage = null;
        pacmanTintedAlt = null;
        pacmanTinted = null;
        pacmanSpriteClosedAlt = null;
        pacmanSpriteClosed = null;
        pacmanSpriteAlt = null;
        rowBuffer = null;
        pixelBuffer = null;
        bigDotAltImage = null;
        levelImage = null;
        diamondImage = null;
        keyImageAlt = null;
        keyImage = null;
        lockImage = null;
        turboImageAlt = null;
        turboImage = null;
        shieldImageAlt = null;
        shieldImage = null;
        freezeImageAlt = null;
        freezeImage = null;
        cupImage = null;
        buttonImage = null;
        Settings.language = savedLanguage;
        super.release();
    }

    /**
     * Paints either the open menu or the game, never both, and then always runs one tick. dirty is
     * copied before painting so paintBackground depends on the state the frame started with. The
     * tick's repaint request goes to notifyWaiter, whose answer becomes the method's result.
     */
    public final boolean update() {
        boolean wasDirty = dirty;
        boolean menuShown;
        if (menu == null) {
            menuShown = false;
        } else {
            // With a menu up the game is not drawn. A full redraw clears the screen and forces
            // the menu to repaint entirely.
            if (dirty) {
                GameView.clear(graphics);
                menu.dirty = true;
            }
            menu.paint(currentTime, graphics);
            menuShown = true;
        }
        if (!menuShown) {
            if (wasDirty) {
                paintBackground();
            }
            drawGame();
        }
        // The game tick runs whether or not a dialog is showing; dialogState decides whether anything
        // moves.
        return notifyWaiter(update(currentTime));
    }

    /**
     * Draw the status bar, the map and the actors.
     */
    private void drawGame() {
        final GameBoard board = gameState;

        // While the frame-time display is on, the score slot shows the smoothed frame time negated
        // (41 ms appears as -41) and no "P:" label is drawn. Otherwise the score is redrawn
        // whenever it changes.
        if (frameTime > 0) {
            if (dirty || shownScore != frameTime) {
                shownScore = frameTime;
                drawNumber(28, -shownScore);
            }
        } else if (dirty || shownScore != board.score) {
            shownScore = board.score;
            drawNumber(28, shownScore);
            // Text labels are drawn only when there is no background image.
            if (background == null) {
                font.drawText(graphics, "P:", 28, 12, 1);
            }
        }

        if (dirty || shownLives != board.lives) {
            if (background == null) {
                font.drawText(graphics, "\u017b:", 99, 12, 1);
            }
            shownLives = board.lives;
            drawNumber(99, shownLives);
        }
        if (dirty || shownLevel != board.level) {
            if (background == null) {
                font.drawText(graphics, "P:", 133, 12, 1);
            }
            shownLevel = board.level;
            drawNumber(133, shownLevel);
        }

        // The key slot is drawn only on a full redraw. It is lit when board.hasAnyFlag(264) holds,
        // the same test getDisplayLevel uses to continue with the next level.
        if (dirty) {
            drawKeyIcon(keyRect.getCenterX(), keyRect.getCenterY(), board.hasAnyFlag(264), true);
        }

        // Icons blink during the last two seconds
        int turboTime = board.turboTime;
        // In the last 2000 ms of a timer, the slot is cleared every frame and the icon shows
        // during even 150 ms periods. At 1000 ms left, 1000 / 150 = 6 is even, so it shows; at
        // 1100 ms, 7 is odd, so the slot stays empty when an image exists. Shield and freeze below
        // use the same scheme.
        if (turboTime > 0 && turboTime < 2000) {
            drawRegionOrFill(turboRect.x, turboRect.y, turboRect.width, turboRect.height, turboRect.x, turboRect.y, 0x662244);
            drawTurboIcon(turboRect.getCenterX(), turboRect.getCenterY(), 0 == (turboTime / 150 & 1), true);
        } else if (dirty) {
            drawTurboIcon(turboRect.getCenterX(), turboRect.getCenterY(), turboTime > 0, true);
        }

        int shieldTime = board.shieldTime;
        if (shieldTime > 0 && shieldTime < 2000) {
            drawRegionOrFill(shieldRect.x, shieldRect.y, shieldRect.width, shieldRect.height, shieldRect.x, shieldRect.y, 0x662244);
            drawShieldIcon(shieldRect.getCenterX(), shieldRect.getCenterY(), 0 == (shieldTime / 150 & 1), true);
        } else if (dirty) {
            drawShieldIcon(shieldRect.getCenterX(), shieldRect.getCenterY(), shieldTime > 0, true);
        }

        int freezeTime = board.freezeTime;
        if (freezeTime > 0 && freezeTime < 2000) {
            drawRegionOrFill(freezeRect.x, freezeRect.y, freezeRect.width, freezeRect.height, freezeRect.x, freezeRect.y, 0x662244);
            drawFreezeIcon(freezeRect.getCenterX(), freezeRect.getCenterY(), 0 == (freezeTime / 150 & 1), true);
        } else if (dirty) {
            drawFreezeIcon(freezeRect.getCenterX(), freezeRect.getCenterY(), freezeTime > 0, true);
        }

        // Map drawing is clipped to viewRect and translated to the map origin, so tile (col, row)
        // starts at pixel (col * 8, row * 8). The status bar and the items are drawn outside this
        // clip block.
        saveClip();

        graphics.clipRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
        graphics.translate(mapRect.x, mapRect.y);

        // Actors are redrawn during the fade-in, after a full redraw, or when any dirty area was
        // repainted. Otherwise nothing inside the map is touched this frame.
        boolean redraw = fadeTimer > 0;
        if (dirty) {
            drawMapTiles(null);
            redraw = true;
        } else if (dirtyCount > 0) {
            for (int i = 0; i < dirtyCount; i++) {
                drawMapTiles(dirtyRects[i]);
            }
            redraw = true;
        }

        if (redraw) {
            int playerMode = player.getMode();
            // Normally the player (index 4) is drawn first and the ghosts on top of it. In modes
            // 12 and 14 the order is reversed, so the player ends up over the ghosts.
            if (12 != playerMode && 14 != playerMode) {
                if (!shapesOnly) {
                    for (int i = 4; i >= 0; i--) {
                        drawGhostSprite(i);
                    }
                } else {
                    for (int i = 4; i >= 0; i--) {
                        drawGhostShapes(i);
                    }
                }
            } else if (!shapesOnly) {
                for (int i = 0; i < 5; i++) {
                    drawGhostSprite(i);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    drawGhostShapes(i);
                }
            }
        }

        restoreClip();

        // Menu items are repainted only on a full redraw, after the clip has been restored to
        // screen coordinates.
        if (dirty) {
            for (int i = 0; i < items.length; i++) {
                items[i].paint(0L, graphics);
            }
        }
    }

    /**
     * Draw a number in the status bar, clearing the old one first.
     */
    private void drawNumber(int centerX, int value) {
        // The cleared strip starts half a digit left of centerX and is one digit wider than the
        // text. For 1234 with 8-pixel digits it covers 40 pixels starting at centerX - 4, wide
        // enough to erase a longer previous value of up to one more digit.
        String num = Integer.toString(value);
        int left = centerX - (charWidth >> 1);
        drawRegionOrFill(left, 12, charWidth * (num.length() + 1), font.height, left, 12, 0x662244);
        font.drawText(graphics, num, centerX, 12, 0);
    }

    /**
     * status picks the status-bar image (true) or the on-board image (false). With an image, an
     * inactive icon draws nothing and leaves whatever the caller cleared. Without an image, a
     * small key shape is drawn, yellowish when active and light grey when not.
     */
    private void drawKeyIcon(int x, int y, boolean active, boolean status) {
        Image image;
        if ((image = status ? keyImage : keyImageAlt) != null) {
            if (active) {
                graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            graphics.setColor(active ? 0xFFEE11 : 0xEEEEEE);
            graphics.drawArc(x - 2, y, 4, 4, 0, 360);
            graphics.drawLine(x, y, x, y - 4);
            graphics.drawLine(x, y - 4, x + 2, y - 4);
        }
    }

    /**
     * The fallback draws two stacked chevrons, each arm a third of the turbo slot's width. A ring
     * is added once flag 2048 is set, the flag activateSpeedBoost sets.
     */
    private void drawTurboIcon(int x, int y, boolean active, boolean status) {
        Image image;
        if ((image = status ? turboImage : turboImageAlt) != null) {
            if (active) {
                graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            graphics.setColor(active ? 0x88EE00 : 0xEEEEEE);
            int arm = turboRect.width / 3;
            graphics.drawLine(x - arm, y, x, y - arm);
            graphics.drawLine(x, y - arm, x + arm, y);
            int lowerY = y + (arm >> 1);
            graphics.drawLine(x - arm, lowerY, x, lowerY - arm);
            graphics.drawLine(x, lowerY - arm, x + arm, lowerY);
            if (gameState.hasAllFlags(2048)) {
                graphics.drawArc(x - (arm >> 1), lowerY - arm + 1, arm, arm, 0, 360);
            }
        }
    }

    /**
     * The fallback is a downward triangle whose half-size is a third of the slot's width. It is
     * ringed once flag 4096, set by activateShield, is on.
     */
    private void drawShieldIcon(int x, int y, boolean active, boolean status) {
        Image image;
        if ((image = status ? shieldImage : shieldImageAlt) != null) {
            if (active) {
                graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            graphics.setColor(active ? 0xFF6644 : 0xEEEEEE);
            int r = shieldRect.width / 3;
            graphics.drawLine(x - r, y - r, x + r, y - r);
            graphics.drawLine(x + r, y - r, x, y + r);
            graphics.drawLine(x, y + r, x - r, y - r);
            if (gameState.hasAllFlags(4096)) {
                graphics.drawArc(x - (r >> 1), y - r + 1, r, r, 0, 360);
            }
        }
    }

    /**
     * The fallback is a Z shape whose half-size is a quarter of the slot's width. It is ringed
     * once flag 8192, set by activateFreeze, is on.
     */
    private void drawFreezeIcon(int x, int y, boolean active, boolean status) {
        Image image;
        if ((image = status ? freezeImage : freezeImageAlt) != null) {
            if (active) {
                graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            graphics.setColor(active ? 0x99CCDD : 0xEEEEEE);
            int r = freezeRect.width >> 2;
            graphics.drawLine(x - r, y - r, x + r, y - r);
            graphics.drawLine(x + r, y - r, x - r, y + r);
            graphics.drawLine(x - r, y + r, x + r, y + r);
            if (gameState.hasAllFlags(8192)) {
                int half = r >> 1;
                graphics.drawArc(x - half, y - half, r, r, 0, 360);
            }
        }
    }

    /**
     * Render the map tiles inside the given area, or the whole map when null.
     */
    private void drawMapTiles(Rect area) {
        final GameBoard board = gameState;
        final int cols = board.width;
        int endRow = board.height;

        int startRow;
        int startCol;
        int endCol;

        // For the whole map, every row and column is drawn, and without a background image the
        // board is first filled with the floor color.
        if (area == null) {
            startRow = 0;
            startCol = 0;
            endCol = cols - 1;
            endRow--;
            if (background == null) {
                graphics.setColor(0x882244);
                graphics.fillRect(0, 0, mapRect.width, mapRect.height);
            }
        } else {
            // Tile span of the area. For x 13 and width 12, the columns are 1 to 25 / 8 = 3,
            // snapped to x 8 with width 24. The far edge always gains a tile, even on an exact
            // boundary: x 8 with width 8 gives columns 1 and 2.
            startCol = area.x / 8;
            endCol = (area.x + area.width) / 8;
            startRow = area.y / 8;
            endRow = (area.y + area.height) / 8;
            // Snap the area to whole tiles
            area.setBounds(startCol << 3, startRow << 3, endCol - startCol + 1 << 3, endRow - startRow + 1 << 3);
            // The background image is in screen coordinates, so the source is the map-space area
            // shifted by the map origin. The destination stays in map space because drawGame has
            // already translated.
            int srcX = mapRect.x + area.x;
            int srcY = mapRect.y + area.y;
            int width = area.width;
            int height = area.height;
            int dstX = area.x;
            int dstY = area.y;
            if (background == null) {
                graphics.setColor(0x882244);
                graphics.fillRect(dstX, dstY, width, height);
            } else {
                // Clamp the source area to the screen
                if (srcX < 0) {
                    dstX -= srcX;
                    width += srcX;
                    srcX = 0;
                }
                if (this.width < srcX + width) {
                    width = this.width - srcX;
                }
                if (srcY < 0) {
                    dstY -= srcY;
                    height += srcY;
                    srcY = 0;
                }
                if (this.height < srcY + height) {
                    height = this.height - srcY;
                }
                graphics.drawRegion(background, srcX, srcY, width, height, 0, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Tiles are stored row-major, with idx = col + width * row. idx is stepped once per
        // column, and every case ends with break, so it stays in step with col.
        for (int row = startRow; row <= endRow; row++) {
            int idx = startCol + cols * row;
            for (int col = startCol; col <= endCol; col++) {
                byte tile;
                switch (tile = board.tiles[idx]) {
                    case 0:
                        break;
                    case 1: // dot
                        if (dotsImage != null) {
                            graphics.drawImage(dotsImage,
                                (col << 3) + 4 - dotRadius,
                                (row << 3) + 4 - dotRadius,
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.setColor(0xEEEEEE);
                        graphics.fillRect((col << 3) + 4 - dotRadius,
                            (row << 3) + 4 - dotRadius,
                            dotRadius << 1, dotRadius << 1);
                        break;
                    case 2: // power pill
                        // Power pills switch between their two looks whenever the tick toggles
                        // pelletFlashOn, which it does every 512 ms of play.
                        if (bigDotImage != null) {
                            graphics.drawImage(
                                pelletFlashOn ? bigDotAltImage : bigDotImage,
                                (col << 3) + 4 - bigDotRadius,
                                (row << 3) + 4 - bigDotRadius,
                                Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        graphics.setColor(pelletFlashOn ? 0xEE4444 : 0xCC2222);
                        graphics.fillRect((col << 3) + 4 - bigDotRadius,
                            (row << 3) + 4 - bigDotRadius,
                            bigDotRadius << 1, bigDotRadius << 1);
                        break;
                    // Tile codes 11, 16, 18, 19 and 20 appear only while bonusVisible. All except
                    // 16 are drawn at bonusX/bonusY, and 16 is drawn at its own tile's centre.
                    case 11: // diamond
                        if (bonusVisible) {
                            int x = bonusX;
                            int y = bonusY;
                            if (diamondImage != null) {
                                graphics.drawImage(diamondImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                            graphics.setColor(0xDDFFFF);
                            graphics.drawLine(x - 4, y, x, y - 4);
                            graphics.drawLine(x, y - 4, x + 4, y);
                            graphics.drawLine(x + 4, y, x, y + 4);
                            graphics.drawLine(x, y + 4, x - 4, y);
                        }
                        break;
                    case 16:
                        if (bonusVisible) {
                            drawKeyIcon((col << 3) + 4, (row << 3) + 4, true, false);
                        }
                        break;
                    case 17: // key, shown only with the detector
                        if (gameState.hasAllFlags(512)) {
                            drawKeyIcon((col << 3) + 4, (row << 3) + 4, true, false);
                        }
                        break;
                    case 18:
                        if (bonusVisible) {
                            drawTurboIcon(bonusX, bonusY, true, false);
                        }
                        break;
                    case 19:
                        if (bonusVisible) {
                            drawShieldIcon(bonusX, bonusY, true, false);
                        }
                        break;
                    case 20:
                        if (bonusVisible) {
                            drawFreezeIcon(bonusX, bonusY, true, false);
                        }
                        break;
                    // Any other code is a wall piece, drawn only without a background image. Codes
                    // 3 to 6 are corners made of two half-lines through the tile centre: 3 joins
                    // bottom and right, 4 top and right, 5 top and left, 6 bottom and left. Codes
                    // 7, 9 and 10 are horizontal lines, 8 is a vertical line, and anything else is
                    // a solid 8 by 8 block.
                    default:
                        if (background == null) {
                            switch (tile) { // wall pieces
                                case 3:
                                    graphics.setColor(0xCC7799);
                                    // row + 1 << 3 parses as (row + 1) << 3, which is the tile's
                                    // bottom edge.
                                    graphics.drawLine((col << 3) + 4, row + 1 << 3, (col << 3) + 4, (row << 3) + 4);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, col + 1 << 3, (row << 3) + 4);
                                    break;
                                case 4:
                                    graphics.setColor(0xCC7799);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, (col << 3) + 4, row << 3);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, col + 1 << 3, (row << 3) + 4);
                                    break;
                                case 5:
                                    graphics.setColor(0xCC7799);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, (col << 3) + 4, row << 3);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, col << 3, (row << 3) + 4);
                                    break;
                                case 6:
                                    graphics.setColor(0xCC7799);
                                    graphics.drawLine((col << 3) + 4, row + 1 << 3, (col << 3) + 4, (row << 3) + 4);
                                    graphics.drawLine((col << 3) + 4, (row << 3) + 4, col << 3, (row << 3) + 4);
                                    break;
                                case 7:
                                    graphics.setColor(0xCC7799);
                                    graphics.drawLine(col << 3, (row << 3) + 4, col + 1 << 3, (row << 3) + 4);
                                    break;
                                case 8:
                                    graphics.setColor(0xCC7799);
                                    graphics.drawLine((col << 3) + 4, row << 3, (col << 3) + 4, row + 1 << 3);
                                    break;
                                case 9:
                                case 10:
                                    graphics.setColor(0x888800);
                                    graphics.drawLine(col << 3, (row << 3) + 4, col + 1 << 3, (row << 3) + 4);
                                    break;
                                default:
                                    graphics.setColor(0xEEEEEE);
                                    graphics.fillRect(col << 3, row << 3, 8, 8);
                                    break;
                            }
                        }
                        break;
                }
                idx++;
            }
        }
    }

    /**
     * Create one recolored copy of the ghost sheet per ghost.
     */
    public static Image[] splitImages(Image ghostSheet) {
        // Entry i is the sheet for ghost i in drawGhostSprite; each entry is a recolored copy of
        // the same source sheet.
        Image[] out = new Image[4];
        out[3] = PacmanMidlet.recolorImage(ghostSheet, 0, 0, 130, 130);
        out[2] = PacmanMidlet.recolorImage(ghostSheet, 0, 80, 130, 130);
        out[1] = PacmanMidlet.recolorImage(ghostSheet, 0, 180, 130, 130);
        out[0] = PacmanMidlet.recolorImage(ghostSheet, 0, 188, 22, 70);
        return out;
    }

    /**
     * Render an actor using the sprite sheets.
     */
    private void drawGhostSprite(int ghostIndex) {
        Ghost ghost = ghosts[ghostIndex];
        Rect bounds = ghost.bounds;
        GameBoard board = gameState;

        // Player path. The rotation depends on the direction and on whether the player is before,
        // past or on its tile centre, and bits 0xF000 select the alternate sheet. In direction 0:
        // pixelY below centerY gives 0xF000 (alternate sheet, no rotation), above gives 0xF005
        // (alternate sheet, Sprite.TRANS_ROT90), and exactly on the centre gives 5 (main sheet,
        // rotated 90 degrees).
        if (4 == ghostIndex) {
            // Fixed-point centre of the player's tile
            int centerX = 4000 * ghost.getTileX() + 2000;
            int centerY = 4000 * ghost.getTileY() + 2000;
            int transform;
            switch (ghost.getDirection()) {
                case 0:
                    transform = ghost.pixelY < centerY ? 0xF000 : centerY < ghost.pixelY ? 0xF005 : 5;
                    break;
                case 1:
                    transform = ghost.pixelX < centerX ? 0xF003 : centerX < ghost.pixelX ? 0xF005 : 3;
                    break;
                case 3:
                    transform = ghost.pixelY < centerY ? 0xF006 : centerY < ghost.pixelY ? 0xF003 : 6;
                    break;
                default:
                    transform = ghost.pixelX < centerX ? 0xF006 : centerX < ghost.pixelX ? 0xF000 : 0;
                    break;
            }
            // The high bits select the alternate sprite sheet
            boolean useAlt = 0xF000 == (0xF000 & transform);
            transform &= ~0xF000;
            // Sheet column: with turbo running it is the fixed frame at 36; otherwise one of 4
            // frames advances every 90 ms of play. At playTime 450, 450 / 90 % 4 = 1, so the
            // column is 12.
            int frameX = board.turboTime > 0 ? 36 : board.playTime / 90 % 4 * 12;

            // During the fade-in, the player stays invisible while 500 ms or more remain, then
            // blends in. At 250 ms left the alpha is 255 * 250 / 500 = 127. The cell is cleared
            // first so earlier pixels do not show through the partly transparent frame.
            if (fadeTimer > 0) {
                if (fadeTimer < 500) {
                    drawRegionOrFill(mapRect.x + bounds.x, mapRect.y + bounds.y, 12, 12, bounds.x, bounds.y, 0x882244);
                    PacmanMidlet.fadeFrame(pixelBuffer, rowBuffer,
                        useAlt ? pacmanSpriteAlt : pacmanSprite,
                        transform, frameX, 255 * (500 - fadeTimer) / 500);
                    graphics.drawRGB(pixelBuffer, 0, 12, bounds.x, bounds.y, 12, 12, true);
                    lastFrameX = frameX;
                    return;
                }
            } else {
                switch (ghost.getMode()) {
                    // In mode 12 the closed-mouth sheet is used. Once powerTime is 2000 ms or
                    // less, the tinted sheet flashes in during odd 150 ms periods.
                    case 12: {
                        Image img = 2000 >= board.powerTime && 0 != (board.powerTime / 150 & 1)
                            ? (useAlt ? pacmanTintedAlt : pacmanTinted)
                            : (useAlt ? pacmanSpriteClosedAlt : pacmanSpriteClosed);
                        graphics.drawRegion(img, frameX, 0, 12, 12, transform, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                        lastFrameX = frameX;
                        return;
                    }
                    // Mode 13 fades the caught player out on its last frame over the 2000 ms slow
                    // motion. The alpha is 255 * slowTimer / 2000, which is 127 at 1000 ms left.
                    case 13:
                        PacmanMidlet.fadeFrame(pixelBuffer, rowBuffer,
                            useAlt ? pacmanSpriteAlt : pacmanSprite,
                            transform, lastFrameX, 255 * slowTimer / 2000);
                        graphics.drawRGB(pixelBuffer, 0, 12, bounds.x, bounds.y, 12, 12, true);
                        return;
                    default: {
                        // The shield tints the player red for as long as shieldTime is positive.
                        Image normal = board.shieldTime > 0
                            ? (useAlt ? pacmanTintedAlt : pacmanTinted)
                            : (useAlt ? pacmanSpriteAlt : pacmanSprite);
                        graphics.drawRegion(normal, frameX, 0, 12, 12, transform, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                        lastFrameX = frameX;
                        break;
                    }
                }
            }
            return;
        }

        // Ghosts use the same rotations as the player, but only the main sheet: 0 maps to
        // Sprite.TRANS_ROT90, 1 to TRANS_ROT180, 3 to TRANS_ROT270, and anything else to no
        // rotation.
        int transform;
        switch (ghost.getDirection()) {
            case 0:
                transform = 5;
                break;
            case 1:
                transform = 3;
                break;
            case 3:
                transform = 6;
                break;
            default:
                transform = 0;
                break;
        }

        // A freeze holds every ghost on column 0; otherwise ghosts share the player's 90 ms frame
        // cycle.
        int frameX = board.freezeTime > 0 ? 0 : board.playTime / 90 % 4 * 12;

        if (fadeTimer > 0) {
            if (fadeTimer < 500) {
                // Before the faded ghost is drawn, its cell is restored from the floor color or
                // from the matching background region.
                if (background == null) {
                    graphics.setColor(0x882244);
                    graphics.fillRect(bounds.x, bounds.y, 12, 12);
                } else {
                    graphics.drawRegion(background, mapRect.x + bounds.x, mapRect.y + bounds.y, 12, 12, 0, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                }
                PacmanMidlet.fadeFrame(pixelBuffer, rowBuffer, ghostImages[ghostIndex],
                    transform, frameX, 255 * (500 - fadeTimer) / 500);
                graphics.drawRGB(pixelBuffer, 0, 12, bounds.x, bounds.y, 12, 12, true);
                return;
            }
        } else {
            switch (ghost.getMode()) {
                // At 1950 ms of powerTime left, 1950 / 150 = 13 is odd, so the ghost's own sheet
                // shows. Above 2000 ms, or during even periods, the frightened sheet shows.
                case 5: // frightened, blinking near the end
                    graphics.drawRegion(2000 >= board.powerTime && 0 != (board.powerTime / 150 & 1)
                            ? ghostImages[ghostIndex] : ghostFleeImage,
                        frameX, 0, 12, 12, transform, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                    return;
                case 6: // eaten
                    graphics.drawRegion(eyesImage, frameX, 0, 12, 12, transform, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                    return;
                // Mode 7 fades the ghost out with slowTimer, the same way mode 13 fades the
                // player.
                case 7:
                    PacmanMidlet.fadeFrame(pixelBuffer, rowBuffer, ghostImages[ghostIndex],
                        transform, frameX, 255 * slowTimer / 2000);
                    graphics.drawRGB(pixelBuffer, 0, 12, bounds.x, bounds.y, 12, 12, true);
                    return;
                default:
                    graphics.drawRegion(ghostImages[ghostIndex], frameX, 0, 12, 12, transform, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    /**
     * Render an actor as colored geometric shapes.
     */
    private void drawGhostShapes(int ghostIndex) {
        Ghost ghost = ghosts[ghostIndex];
        Rect bounds = ghost.bounds;
        GameBoard board = gameState;

        // Shape path for the player: a 7-pixel pie with a 40-degree mouth, since fillArc sweeps
        // 320 degrees. The color follows the shield and modes 13 and 14 as well as the fade, and a
        // color of -1 means nothing is drawn.
        if (4 == ghostIndex) {
            int centerX = 4000 * ghost.getTileX() + 2000;
            int centerY = 4000 * ghost.getTileY() + 2000;
            int color = board.shieldTime > 0 ? 0xFF6644 : 0x88DDFF;
            boolean showShadow = fadeTimer == 0;
            switch (ghost.getMode()) {
                case 13:
                    // blendColor receives a percentage: 100 * slowTimer / 2000, which is 50 at
                    // 1000 ms left. The caught player is blended toward the floor color, and the
                    // finished player toward red.
                    color = PacmanMidlet.blendColor(0x882244, color, 100 * slowTimer / 2000);
                    showShadow = false;
                    break;
                case 14:
                    color = PacmanMidlet.blendColor(0xFF0000, color, 100 * slowTimer / 2000);
                    break;
                default:
                    if (fadeTimer > 0) {
                        if (fadeTimer < 500) {
                            color = PacmanMidlet.blendColor(0x882244, color, 100 * (500 - fadeTimer) / 500);
                            break;
                        }
                        // With 500 ms or more of fade-in left the player is not drawn.
                        color = -1;
                    }
                    break;
            }
            if (-1 != color) {
                // The mouth opening follows the position inside the tile
                int startAngle;
                switch (ghost.getDirection()) {
                    case 0:
                        if (ghost.pixelY != centerY) {
                            startAngle = 200 + (centerY - ghost.pixelY) / 22;
                            break;
                        }
                        startAngle = 200;
                        break;
                    case 1:
                        if (ghost.pixelX != centerX) {
                            startAngle = 110 - (centerX - ghost.pixelX) / 22;
                            break;
                        }
                        startAngle = 110;
                        break;
                    case 3:
                        if (ghost.pixelY != centerY) {
                            startAngle = 20 - (centerY - ghost.pixelY) / 22;
                            break;
                        }
                        startAngle = 20;
                        break;
                    default:
                        if (ghost.pixelX != centerX) {
                            startAngle = 290 + (centerX - ghost.pixelX) / 22;
                            break;
                        }
                        startAngle = 290;
                        break;
                }
                // Centres the 7 by 7 pie in the bounds. For 12-pixel bounds, the offset is (12 -
                // 7) >> 1 = 2.
                int ox = bounds.x + (bounds.width - 7 >> 1);
                int oy = bounds.y + (bounds.height - 7 >> 1);
                if (fadeTimer > 0) {
                    graphics.setColor(0x882244);
                    graphics.fillRect(bounds.x, bounds.y, 12, 12);
                }
                // The shadow is a black copy one pixel down and to the right. It is left out while
                // fading, and for the caught player.
                if (showShadow) {
                    graphics.setColor(0x000000);
                    graphics.fillArc(ox + 1, oy + 1, 7, 7, startAngle, 320);
                }
                graphics.setColor(color);
                graphics.fillArc(ox, oy, 7, 7, startAngle, 320);
            }
            return;
        }

        boolean showShadow = fadeTimer == 0;
        int color;
        switch (ghost.getMode()) {
            // Frightened ghosts are blue and blink back to their own color during odd 150 ms
            // periods of the last 2000 ms, matching the sprite path.
            case 5:
                color = 2000 >= board.powerTime && 0 != (board.powerTime / 150 & 1)
                    ? ghostColors[ghostIndex]
                    : 0xEE;
                break;
            case 6:
                // Eaten ghosts are drawn as black squares. Their facing line is blue instead of
                // the floor color.
                color = 0x000000;
                break;
            case 7:
                color = PacmanMidlet.blendColor(0x882244, 0xEE, 100 * slowTimer / 2000);
                showShadow = false;
                break;
            default:
                color = ghostColors[ghostIndex];
                break;
        }
        // The fade-in overrides any mode: the ghost is hidden at 500 ms or more left, and blended
        // toward the floor color below that.
        if (fadeTimer > 0) {
            if (fadeTimer < 500) {
                color = PacmanMidlet.blendColor(0x882244, color, 100 * (500 - fadeTimer) / 500);
            } else {
                color = -1;
            }
        }
        if (-1 != color) {
            // Ghosts are 8 by 8 squares centred in their bounds, drawn on a one-pixel black shadow
            // unless they are fading.
            int cx = bounds.x + (bounds.width >> 1);
            int cy = bounds.y + (bounds.height >> 1);
            int outlineL = cx - 4;
            int outlineT = cy - 4;
            if (fadeTimer > 0) {
                graphics.setColor(0x882244);
                graphics.fillRect(bounds.x, bounds.y, 12, 12);
            }
            if (showShadow) {
                graphics.setColor(0x000000);
                graphics.fillRect(outlineL + 1, outlineT + 1, 8, 8);
            }
            graphics.setColor(color);
            graphics.fillRect(outlineL, outlineT, 8, 8);
            // Facing indicator line
            graphics.setColor(ghost.isMode(6) ? 0xEE : 0x882244);
            // The facing line runs from the square's edge to its centre: left for direction 0, up
            // for 1, right for 3 and down otherwise.
            switch (ghost.getDirection()) {
                case 0:
                    graphics.drawLine(outlineL, cy, cx - 1, cy);
                    break;
                case 1:
                    graphics.drawLine(cx, outlineT, cx, cy - 1);
                    break;
                case 3:
                    graphics.drawLine(cx, cy, outlineL + 8 - 1, cy);
                    break;
                default:
                    graphics.drawLine(cx, cy, cx, outlineT + 8 - 1);
                    break;
            }
            // Mode 3 adds a 3 by 3 dot in the centre.
            if (ghost.isMode(3)) {
                graphics.fillRect(cx - 1, cy - 1, 3, 3);
            }
        }
    }

    // ---- Event handling ----

    public final boolean handleMessage(Object object) {
        // Hiding stops the game before the base class sees the message. Every other message goes
        // to the base class first and is then checked here.
        if (object == PacmanMidlet.HIDE_NOTIFY) {
            halt();
            return super.handleMessage(object);
        }
        super.handleMessage(object);
        if (object == PacmanMidlet.SHOW_NOTIFY) {
            // Showing again opens the pause menu unless a dialog or menu is already up.
            if ((activeDialog == null && menu == null ? 0 : 1) == 0) {
                showPauseMenu();
            }
            return true;
        }
        // PLAYER_CAUGHT, GHOST_EATEN, SCORE_EVENT, LEVEL_EVENT and the CHECK and DONE tokens
        // without a check are only acknowledged here.
        if (object == PLAYER_CAUGHT) {
            return true;
        }
        if (object == LIFE_LOST) {
            // action is the life count to restart with, or -1 to wait for the purchase dialog.
            // With 2 lives left, the level restarts with 2. With none, on level 100 or below, a
            // player whose playCount is above 0 gets the Add Life dialog, while a first-time
            // player restarts with one life; the notice shows only once because the screen's flag
            // 1024 is then set. Above level 100 the restart always uses one life.
            int action = Math.max(gameState.lives, 0);
            if (action == 0) {
                if (gameState.level <= 100) {
                    if (0 < gameState.playCount) {
                        action = -1; // wait for the life purchase dialog
                        showImageDialog(2100, pacmanSprite, "Add Life", "Your last Pacman killed.", LIFE_OPTIONS);
                    } else {
                        action = 1; // first game: revive once
                        if (!hasFlags(1024)) {
                            addFlags(1024);
                            showDialog(2000, null, "Game Over",
                                "Playing for the first time \n\nTherefore you will revive!", Dialog.okOption);
                        }
                    }
                } else {
                    action = 1;
                }
            }
            if (action > 0) {
                // After a restart decision, the next queued message is posted. If the queue was
                // empty, on levels 6 to 99 with fewer than half the dots left, a skip offer is
                // queued with pushUnique and posted at once.
                Object next = pollEvent();
                if (6 <= gameState.level
                    && gameState.level < 100
                    && next == null
                    && gameState.dotsLeft < gameState.dotsTotal >> 1) {
                    gameState.pushUnique(SKIP_OFFER);
                    pollEvent();
                }
            }
            // -1 leaves the board untouched while the Add Life dialog waits for an answer.
            if (action >= 0) {
                resetLives(action, true);
            }
            return true;
        }
        if (object == LEVEL_COMPLETE) {
            // Level 100 shows the cup dialog, whose OK (3400) continues with one extra life and
            // 200 points. Levels above 100 end the game through resetLives(0, true). Any other
            // level needs hasAnyFlag(264), or the Level Locked dialog appears. The next queued
            // message is posted only when awardBonus reports no new level screen.
            boolean nextLevel = true;
            if (100 <= gameState.level) {
                if (100 == gameState.level) {
                    showImageDialog(3400, cupImage, "Congratulations!",
                        "You scored!\u2029\u2029Awaiting next level ;-)", Dialog.okOption);
                } else {
                    resetLives(0, true);
                }
                nextLevel = false;
            }
            if (nextLevel && !gameState.hasAnyFlag(264)) {
                showImageDialog(2400, lockImage, "Level Locked",
                    "You do not have a key so the next level remains closed.\n\nYou can purchase keys by SMS\n",
                    LOCKED_OPTIONS);
                nextLevel = false;
            }
            if (nextLevel && !awardBonus(getDisplayLevel(), 0, 0)) {
                pollEvent();
            }
            return true;
        }
        if (object == SKIP_OFFER) {
            // Each offer blocks its own token on the board, halts the game and shows its dialog.
            // For the skip offer, OK (2200) buys purchase 3, which onEvent turns into
            // advanceLevel: the next level, one extra life and 2640 points.
            gameState.block(object);
            halt();
            showImageDialog(2200, levelImage, "Skip Level",
                "Level to difficult?\n\nSkip it and you will gain an extra life plus bonus.",
                Dialog.okNotNowOptions);
            return true;
        }
        if (object == KEY_HINT) {
            // The hint appears only while keys remain on the board. OK (2600) buys purchase 8,
            // which sets flag 512 through enableKeyDetector and makes tile 17 visible.
            if (0 < gameState.keysLeft) {
                showImageDialog(2600, keyImage, "Show Key",
                    "Cannot find the key?\n\nTurn on detector item.", Dialog.okNotNowOptions);
            }
            return true;
        }
        if (object == GHOST_EATEN) {
            return true;
        }
        if (object == SCORE_EVENT) {
            return true;
        }
        if (object == LEVEL_EVENT) {
            return true;
        }
        if (object == ANTIBIOTIC_CHECK) {
            // The antibiotic is offered from antibioticLevel (11) up to level 99, and only until
            // board flag 1024 is set.
            if (antibioticLevel <= gameState.level
                && gameState.level < 100
                && !gameState.hasAllFlags(1024)) {
                gameState.pushUnique(ANTIBIOTIC_OFFER);
            }
            return true;
        }
        if (object == ANTIBIOTIC_DONE) {
            return true;
        }
        if (object == ANTIBIOTIC_OFFER) {
            gameState.block(object);
            // The flag is tested again because it may have been set between queuing the offer and
            // posting it. The turbo, shield and freeze offers below repeat this test.
            if (!gameState.hasAllFlags(1024)) {
                halt();
                showImageDialog(2700, bigDotImage, "Antibiotic",
                    "Germs have developed in the game\u2029\u2029If you want to END GAME, press OK.",
                    Dialog.okNotNowOptions);
            }
            return true;
        }
        if (object == TURBO_CHECK) {
            // Turbo, shield and freeze follow one pattern, with flags 2048, 4096 and 8192 below
            // level 100. Their offers buy purchases 10, 12 and 14, which onEvent turns into
            // activateSpeedBoost, activateShield and activateFreeze.
            if (!gameState.hasAllFlags(2048) && gameState.level < 100) {
                gameState.pushUnique(TURBO_OFFER);
            }
            return true;
        }
        if (object == TURBO_DONE) {
            return true;
        }
        if (object == TURBO_OFFER) {
            gameState.block(object);
            if (!gameState.hasAllFlags(2048)) {
                halt();
                showImageDialog(2800, turboImage, "Turbo",
                    "Turbo will increase speed of Dr Pacman.\n\nPress OK.", Dialog.okNotNowOptions);
            }
            return true;
        }
        if (object == SHIELD_CHECK) {
            if (!gameState.hasAllFlags(4096) && gameState.level < 100) {
                gameState.pushUnique(SHIELD_OFFER);
            }
            return true;
        }
        if (object == SHIELD_DONE) {
            return true;
        }
        if (object == SHIELD_OFFER) {
            gameState.block(object);
            if (!gameState.hasAllFlags(4096)) {
                halt();
                showImageDialog(3000, shieldImage, "Shield",
                    "The shield will protect Dr Pacman for a short time.\n\nPress OK.", Dialog.okNotNowOptions);
            }
            return true;
        }
        if (object == FREEZE_CHECK) {
            if (!gameState.hasAllFlags(8192) && gameState.level < 100) {
                gameState.pushUnique(FREEZE_OFFER);
            }
            return true;
        }
        if (object == FREEZE_DONE) {
            return true;
        }
        if (object == FREEZE_OFFER) {
            gameState.block(object);
            if (!gameState.hasAllFlags(8192)) {
                halt();
                showImageDialog(3200, freezeImage, "Freezing",
                    "Freezing help you get away from the germs.\n\nPress OK.", Dialog.okNotNowOptions);
            }
            return true;
        }
        if (object == INTRO) {
            // The intro appears only during the first 10 plays. The LivesPanel version is used
            // only when the player, dot and power-pill images all loaded; otherwise a plain
            // message is shown.
            if (gameState.playCount < 10) {
                if (pacmanSprite != null && dotsImage != null && bigDotImage != null) {
                    showDialog(3500, new LivesPanel(this, host), null,
                        "Dr Pacman must collect all pills in order to survive!", Dialog.okOption);
                } else {
                    showMessage(3500, "Dr Pacman must collect all pills in order to survive!", Dialog.okOption);
                }
            }
            return true;
        }
        if (object == INTRO_DONE) {
            return true;
        }
        // Each time the screen is shown without a dialog, under the board lock: a caught player
        // (mode 13) leads to LIFE_LOST and a finished level (14) to LEVEL_COMPLETE, and the queue,
        // which may still hold that message, is cleared so it is not posted twice. Otherwise a ready
        // board posts INTRO and any other board posts the next queued message, keeping the rest.
        // A dialog appearing posts the token too, and must not bring back the dialog it answers.
        if (object == resumeToken && !host.hasOverlay()) {
            synchronized (gameState.lock) {
                switch (player.getMode()) {
                    case 13:
                        app.postEvent(17, LIFE_LOST);
                        break;
                    case 14:
                        app.postEvent(17, LEVEL_COMPLETE);
                        break;
                    default:
                        if (gameState.isReady()) {
                            // playTime is lowered by 1 before INTRO is posted.
                            gameState.playTime--;
                            app.postEvent(17, INTRO);
                            break;
                        }
                        pollEvent();
                        break;
                }
                if (13 <= player.getMode()) {
                    gameState.clearStacks();
                }
            }
            return true;
        }
        // Unknown messages are left for the caller.
        return false;
    }

    public final boolean handleKey(int type, int keyCode) {
        // Keys are acted on only when the base class accepts the event, and the method returns
        // false either way. -7 opens the pause menu, -6 steps the frame-time counter, -5 runs the
        // selected item, and -1 to -4 set directions 1, 2, 0 and 3, so -1/-2 and -3/-4 are
        // opposite pairs under reverse().
        if (super.handleKey(type, keyCode)) {
            switch (keyCode) {
                case -7:
                    runAction(0);
                    invalidate();
                    break;
                case -6:
                    // Each press moves the counter up by 1. While it is still negative this only
                    // counts presses; once it is positive, a press adds 1 ms to the shown average.
                    frameTime++;
                    break;
                case -5:
                    if (runAction(getSelectedIndex())) {
                        invalidate();
                    }
                    break;
                case -4:
                    setDirection(3);
                    break;
                case -3:
                    setDirection(0);
                    break;
                case -2:
                    setDirection(2);
                    break;
                case -1:
                    setDirection(1);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Handles the result of a purchase. The ids line up with the numbers runAction passes to
     * app.purchase. Every confirmed id commits the purchase, and the active dialog is closed
     * whatever the outcome.
     */
    public final void onEvent(int id, boolean confirmed) {
        switch (id) {
            // Ids 0, 1 and 2 add 1, 2 and 4 lives. A refusal adds 0, which still ends the game
            // when no lives were left.
            case 0:
                addLives(confirmed ? 1 : 0);
                break;
            case 1:
                addLives(confirmed ? 2 : 0);
                break;
            case 2:
                addLives(confirmed ? 4 : 0);
                break;
            case 3:
                // Ids 3 and 4 both advance one level with a bonus when confirmed; a refusal
                // changes nothing.
                advanceLevel(confirmed);
                break;
            case 4:
                advanceLevel(confirmed);
                break;
            case 5:
                // When confirmed, flag 256 is set. 256 is one of the bits in getDisplayLevel's
                // mask 264, so the next level follows; without it the current level restarts.
                startLevel(confirmed);
                break;
            case 6:
                if (confirmed) {
                    gameState.setFlag(256);
                }
                break;
            case 7:
                if (confirmed) {
                    // Move the key to a random free cell away from the player
                    GameBoard board = gameState;
                    // Tile 17 is drawn only once flag 512 is set. After the move the level
                    // restarts with the same lives. An unconfirmed answer goes on to
                    // getDisplayLevel instead.
                    int tileX = player.getTileX();
                    int tileY = player.getTileY();
                    board.tiles[board.itemCell] = 0;
                    int playerCell = tileY * board.width + tileX;
                    int cell;
                    // Random free cells are drawn until one differs from the player's cell.
                    while ((cell = board.freeCells[PacmanMidlet.randomInt(board.freeCells.length)]) == playerCell) {}
                    board.tiles[cell] = 17;
                    resetLives(gameState.lives, true);
                    break;
                }
                awardBonus(getDisplayLevel(), 0, 0);
                break;
            case 8:
                enableKeyDetector(confirmed);
                break;
            case 9:
                enableAntibiotic(confirmed);
                break;
            case 10:
                activateSpeedBoost(confirmed);
                break;
            case 11:
                // Ids 11, 13 and 15 start a 15000 ms timer outright. Ids 10, 12 and 14 set the
                // item's flag and only refresh a timer that is already running.
                if (confirmed) {
                    gameState.turboTime = 15000;
                }
                break;
            case 12:
                activateShield(confirmed);
                break;
            case 13:
                if (confirmed) {
                    gameState.shieldTime = 15000;
                }
                break;
            case 14:
                activateFreeze(confirmed);
                break;
            case 15:
                if (confirmed) {
                    gameState.freezeTime = 15000;
                }
                break;
            default:
                break;
        }
        if (confirmed) {
            app.commitPurchase();
        }
        closeActiveDialog();
    }

    /**
     * Maps menu, dialog and pause choices to actions, and returns false for ids it does not know.
     * Dialog answers follow a pattern: a dialog shown with id N answers N for its first option and
     * N + 1, N + 2 and so on for the next, as the Add Life cases 2100 to 2103 show.
     */
    public final boolean runAction(int actionId) {
        boolean handled = true;
        switch (actionId) {
            case 0:
                // The game is halted before the pause message opens, so the tick stops moving
                // actors behind it.
                halt();
                showPauseMenu();
                break;
            case 1001:
                closeMenu();
                // The first label is the title. Easy, Normal and Difficult are answered by cases
                // 2001 to 2003, and the current difficulty's entry is preselected at 1 +
                // difficulty.
                createMenu(2000, new String[] {"Difficulty", "Easy", "Normal", "Difficult"}, null, 1, 1 + gameState.difficulty);
                menu.startGrowing();
                break;
            case 1004:
                closeMenu();
                app.showBestScores();
                break;
            case 1005: {
                closeMenu();
                PacmanMidlet midlet = app;
                // Leaves the game through a midlet event, after setting the main menu's selection.
                midlet.mainMenu.selectedIndex = 2;
                midlet.postEvent(11, new Integer(3));
                break;
            }
            case 1006:
                closeMenu();
                showMessage(2000,
                    "Help Dr. Pacman guide through the maze by collecting pills :)..\n\n"
                    + "~ Training Mode\n\nTraining will help you understand the game.\n\n"
                    + "~ Bonuses\n\nCollect special items for bonus scores.\n\n"
                    + "~ Turbo\n\nHelp boost Dr. Pacman.\n\n"
                    + "~ Germs\n\nAvoid the germs. You will lose a life if Germs catches you.\n\n"
                    + "~ Lives\n\nYou can buy extra lives via SMS. Translated by Night Owl.\n\n"
                    + "1.0.108",
                    Dialog.okOption);
                break;
            case 1007:
                closeMenu();
                break;
            case 2000:
                closeActiveDialog();
                break;
            case 2001:
                gameState.difficulty = 0;
                closeMenu();
                break;
            case 2002:
                gameState.difficulty = 1;
                closeMenu();
                break;
            case 2003:
                gameState.difficulty = 2;
                closeMenu();
                break;
            case 2100:
                closeActiveDialog();
                app.purchase(2);
                break;
            case 2101:
                closeActiveDialog();
                app.purchase(1);
                break;
            case 2102:
                closeActiveDialog();
                app.purchase(0);
                break;
            case 2103:
                // Return from Add Life. With lives left, the count is only rewritten. With none,
                // restart is true and a count of 0 ends the game and shows the best scores.
                resetLives(gameState.lives, gameState.lives <= 0);
                closeActiveDialog();
                break;
            case 2200:
                closeActiveDialog();
                app.purchase(3);
                break;
            case 2201:
            case 2301:
                closeActiveDialog();
                // advanceLevel(false) changes nothing, so these answers only close the dialog.
                advanceLevel(false);
                break;
            case 2300:
                closeActiveDialog();
                app.purchase(4);
                break;
            case 2400:
                closeActiveDialog();
                app.purchase(5);
                break;
            case 2401:
                closeActiveDialog();
                app.purchase(7);
                break;
            case 2402:
                closeActiveDialog();
                startLevel(false);
                break;
            case 2500:
                closeActiveDialog();
                app.purchase(6);
                break;
            case 2501:
                closeActiveDialog();
                break;
            case 2600:
                closeActiveDialog();
                app.purchase(8);
                break;
            case 2601:
                closeActiveDialog();
                enableKeyDetector(false);
                break;
            case 2700:
                closeActiveDialog();
                app.purchase(9);
                break;
            case 2701:
                closeActiveDialog();
                enableAntibiotic(false);
                break;
            case 2800:
                closeActiveDialog();
                app.purchase(10);
                break;
            case 2801:
            case 2901:
                closeActiveDialog();
                activateSpeedBoost(false);
                break;
            case 2900:
                closeActiveDialog();
                app.purchase(11);
                break;
            case 3000:
                closeActiveDialog();
                app.purchase(12);
                break;
            case 3001:
            case 3101:
                closeActiveDialog();
                activateShield(false);
                break;
            case 3100:
                closeActiveDialog();
                app.purchase(13);
                break;
            case 3200:
                closeActiveDialog();
                app.purchase(14);
                break;
            case 3201:
            case 3301:
                closeActiveDialog();
                activateFreeze(false);
                break;
            case 3300:
                closeActiveDialog();
                app.purchase(15);
                break;
            case 3400:
                closeActiveDialog();
                // The cup dialog's OK either restarts or moves on, depending on getDisplayLevel,
                // and adds one life and 200 points.
                awardBonus(getDisplayLevel(), 1, 200);
                break;
            case 3500:
                closeActiveDialog();
                break;
            case 3600:
                closeActiveDialog();
                // The pause menu's first option is decided by canShowHelp again, the same test
                // that chose its label when the menu was built.
                if (canShowHelp()) {
                    showImageDialog(2500, keyImage, "Help",
                        "Opens to next level.\u2029\u2029Collect it.", Dialog.okNotNowOptions);
                    break;
                }
                showImageDialog(2100, pacmanSprite, "Add Life",
                    "Select the number of additional lives.", LIFE_OPTIONS);
                break;
            case 3601:
                closeActiveDialog();
                break;
            case 3602:
                closeActiveDialog();
                await();
                // The game menu gives each label an explicit id. 1007 (Continue) only closes the
                // menu and leaves the game halted.
                createMenu(1000, new String[] { "Main Menu", "Best", "Difficulty", "Help", "Continue" },
                    new int[] { 1005, 1004, 1001, 1006, 1007 }, 0, 2);
                menu.startGrowing();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void addLives(int count) {
        // Purchased lives are added. The level restarts only if the player had none left, so
        // during play the count simply grows. A declined purchase with no lives passes 0 and ends
        // the game.
        resetLives(gameState.lives + count, gameState.lives <= 0);
    }

    private void advanceLevel(boolean confirmed) {
        // The next level is started through awardBonus with one extra life and 2640 points;
        // unconfirmed, nothing happens.
        if (confirmed) {
            awardBonus(gameState.level + 1, 1, 2640);
        }
    }

    private void startLevel(boolean confirmed) {
        if (confirmed) {
            // With flag 256 set, getDisplayLevel returns the next level; without it, awardBonus
            // replays the current level.
            gameState.setFlag(256);
        }
        awardBonus(getDisplayLevel(), 0, 0);
    }

    private void enableKeyDetector(boolean confirmed) {
        // Flag 512 shows the key tile 17 on the board and suppresses further key hints.
        if (confirmed) {
            gameState.setFlag(512);
        }
    }

    private void enableAntibiotic(boolean confirmed) {
        // Flag 1024 stops antibiotic offers in ANTIBIOTIC_CHECK and ANTIBIOTIC_OFFER.
        if (confirmed) {
            gameState.setFlag(1024);
        }
    }

    private void activateSpeedBoost(boolean confirmed) {
        // The flag stops further turbo offers and adds a ring to the fallback icon. A turbo that
        // is already running is topped up to 15000 ms; an idle one stays off.
        if (confirmed) {
            gameState.setFlag(2048);
            if (0 < gameState.turboTime) {
                gameState.turboTime = 15000;
            }
        }
    }

    private void activateShield(boolean confirmed) {
        // Same as activateSpeedBoost, for the shield flag 4096 and shieldTime.
        if (confirmed) {
            gameState.setFlag(4096);
            if (0 < gameState.shieldTime) {
                gameState.shieldTime = 15000;
            }
        }
    }

    private void activateFreeze(boolean confirmed) {
        // Same as activateSpeedBoost, for the freeze flag 8192 and freezeTime.
        if (confirmed) {
            gameState.setFlag(8192);
            if (0 < gameState.freezeTime) {
                gameState.freezeTime = 15000;
            }
        }
    }

    private void showPauseMenu() {
        // The three options answer as 3600, 3601 and 3602 in runAction.
        String[] actions = {
            canShowHelp() ? "Help" : "Add Life",
            "Continue",
            "Game Menu" };
        showMessage(3600, "Paused", actions);
    }

    /**
     * Help is offered while no key is left on the board and none is owned.
     */
    private boolean canShowHelp() {
        // 776 is 512 | 256 | 8, so any of those board flags, including the one enableKeyDetector
        // sets, hides Help. Levels from 100 up never offer Help.
        if (gameState.keysLeft <= 0
            && !gameState.hasAnyFlag(776)
            && gameState.level < 100) {
            return true;
        }
        return false;
    }

    /**
     * Set the life count, restarting the level or ending the game when requested.
     * @param newLives new life count
     * @param restart whether the level restarts with these lives
     */
    private void resetLives(int newLives, boolean restart) {
        GameBoard board = gameState;
        synchronized (board.lock) {
            // Without restart only the count changes, and the running game is untouched. With
            // restart and no lives, the game ends: the queue is emptied and the best scores
            // appear. Otherwise the level starts over with the same score, actors are placed from
            // the board, and the 1000 ms fade-in begins: 500 ms hidden, then 500 ms blending in.
            if (!restart) {
                board.lives = newLives;
            } else if (newLives <= 0) {
                board.lives = 0;
                board.clearStacks();
                app.showBestScores();
            } else {
                board.startLevel(board.level, newLives, board.score, 0, 0, false);
                for (int i = 0; i < 5; i++) {
                    ghosts[i].syncPosition(board);
                }
                fadeTimer = 1000;
                invalidate();
            }
        }
    }

    /**
     * Go to the given level, adding lives and score. Returns true when a new level screen is started.
     */
    private boolean awardBonus(int toLevel, int addLives, int addScore) {
        // A higher toLevel only adds lives and score, then hands over to app.startGame, which
        // builds the new level. Any other level is restarted here with the bonus applied and the
        // fade-in. For example, advanceLevel on level 5 passes 6: one more life, 2640 more points,
        // then startGame(1, 6).
        GameBoard board = gameState;
        int fromLevel = board.level;
        synchronized (board.lock) {
            if (fromLevel < toLevel) {
                board.lives += addLives;
                board.score += addScore;
            } else {
                board.startLevel(toLevel, board.lives + addLives, board.score + addScore, 520, 0, true);
                for (int i = 0; i < 5; i++) {
                    ghosts[i].syncPosition(board);
                }
                fadeTimer = 1000;
            }
        }
        // startGame and invalidate run after the lock is released.
        if (fromLevel < toLevel) {
            app.startGame(1, toLevel);
        } else {
            invalidate();
        }
        if (fromLevel < toLevel) {
            return true;
        }
        return false;
    }

    /** The level to continue with: the next one when a key is owned. */
    private int getDisplayLevel() {
        int result = gameState.level;
        if (gameState.hasAnyFlag(264)) {
            return result + 1;
        }
        return result;
    }

    /** Main game loop tick. Returns true if repaint is needed. */
    private boolean update(long time) {
        boolean repaint = false;
        boolean halted = false;
        GameBoard board = gameState;
        synchronized (board.lock) {
            Ghost player = this.player;
            int state = this.dialogState;
            // delta is measured before any slow-motion scaling, so frameTime shows real frame
            // time.
            int delta = (int) (time - lastTime);
            lastTime = time;
            if (frameTime >= 0) {
                // frameTime is a running average weighted 7 to 1. With an average of 40 and a 48
                // ms frame, (40 * 7 + 48) >> 3 = 41. Its first measurement starts from the raw
                // delta.
                frameTime = frameTime > 0 ? frameTime * 7 + delta >> 3 : delta;
            }

            // Slow motion scales the elapsed time down
            if (slowTimer > 0) {
                int scaled;
                if (delta < slowTimer) {
                    slowTimer -= delta;
                    // With a 16-entry curve and 500 ms left, index = 16 * 500 / 2000 = 4. A factor
                    // of 512 then halves a 40 ms delta to 20 ms.
                    int index = slowCurve.length * slowTimer / 2000;
                    if (slowCurve.length <= index) {
                        index = slowCurve.length - 1;
                    }
                    scaled = delta * slowCurve[index] >> 10;
                } else {
                    // The delta that reaches the end of the slow motion is dropped entirely.
                    scaled = 0;
                    slowTimer = 0;
                }
                // When slow motion ends and a message was queued, it is posted and the game halts
                // in dialogState 1.
                if (slowTimer <= 0) {
                    if (null != pollEvent()) {
                        dialogState = 1;
                    }
                    slowTimer = 0;
                }
                delta = scaled;
            }

            // dialogState 1 halts the game. Only the fade-in keeps counting, so the actors fade in
            // while waiting for a direction key, and setDirection switches to 2. Any other state
            // runs the game and drops whatever fade time is left.
            if (1 == state) {
                if (fadeTimer > 0) {
                    if (delta < fadeTimer) {
                        fadeTimer -= delta;
                    } else {
                        fadeTimer = 0;
                        repaint = true;
                    }
                }
                halted = true;
            } else {
                fadeTimer = 0;
            }

            // A fresh screen in dialogState 0 spends its first tick switching to 1 and asking for a
            // repaint, without moving anything.
            if (!halted && state == 0) {
                this.dialogState = 1;
                repaint = true;
                halted = true;
            }

            // The previous frame's dirty areas are discarded here; drawGame has already repainted
            // them before this tick runs.
            while (dirtyCount > 0) {
                dirtyRects[--dirtyCount].clear();
            }

            if (!halted) {
                board.playTime += delta;
                // Level completion is checked before anything moves. With no dots and no keys
                // left, the player enters mode 14 and LEVEL_COMPLETE waits behind the slow motion.
                // While keys remain, a hint falls due every 60000 ms of play, but it is queued
                // only without flag 512; nextHintTime advances either way.
                switch (player.getMode()) {
                    case 13:
                    case 14:
                        break;
                    default:
                        if (board.dotsLeft + board.keysLeft <= 0) {
                            player.setMode(14);
                            board.push(LEVEL_COMPLETE);
                            startSlowMotion();
                            break;
                        }
                        if (board.keysLeft > 0 && board.nextHintTime < board.playTime) {
                            board.nextHintTime += 60000;
                            if (!board.hasAllFlags(512)) {
                                board.push(KEY_HINT);
                                startSlowMotion();
                            }
                        }
                        break;
                }
            }

            if (!halted) {
                int direction = this.desiredDirection;
                // The player's bounds are marked before and after moving, so both its old and new
                // cells are repainted.
                markDirty(player.bounds);
                repaint = player.advance(delta, direction, 0) || repaint;
                markDirty(player.bounds);
                int playerMode = player.getMode();
                // Collisions are checked only in modes 11 and 12. The returned distance decides
                // whether the check runs again after the ghosts move.
                boolean canCollide = 11 == playerMode || 12 == playerMode;
                int distance = canCollide ? checkGhostCollisions() : -1;
                Ghost[] ghosts = this.ghosts;

                // Ghost speed changes in timed waves
                int speed;
                // Mode 14 gives 7. Otherwise the value is 4 inside the listed playTime windows and
                // 3 outside them. Level 1 starts with 15 s at 4, while later levels start with
                // only 7 s. For example, on level 1 the value is 3 at 30000 ms and 4 at 35000 ms.
                if (14 == playerMode) {
                    speed = 7;
                } else {
                    int level = board.level;
                    int t = board.playTime;
                    if (level <= 1) {
                        speed = t < 15000
                            || t >= 33000 && t < 41000
                            || t >= 59000 && t < 64000
                            || t >= 84000 && t < 89000
                            ? 4 : 3;
                    } else if (level <= 4) {
                        speed = t < 7000
                            || t >= 27000 && t < 34000
                            || t >= 54000 && t < 59000
                            || t >= 79000 && t < 84000
                            ? 4 : 3;
                    } else {
                        speed = t < 7000
                            || t >= 27000 && t < 34000
                            || t >= 54000 && t < 59000
                            || t >= 119000 && t < 122000
                            ? 4 : 3;
                    }
                }

                for (int i = 0; i < 4; i++) {
                    Ghost ghost = ghosts[i];
                    markDirty(ghost.bounds);
                    boolean flagged = ghost.hasFlag(65536);
                    int ghostSpeed = speed;
                    // In mode 12, every ghost without flag 65536 gets 5. When the player is in any
                    // other mode, the flag is cleared, so it only marks ghosts within one mode-12
                    // period.
                    if (12 == playerMode) {
                        if (!flagged) {
                            ghostSpeed = 5;
                        }
                    } else if (flagged) {
                        ghost.setFlag(65536, false);
                    }
                    // Each ghost's advance receives the player's requested direction, together
                    // with its own value.
                    repaint = ghost.advance(delta, direction, ghostSpeed) || repaint;
                    markDirty(ghost.bounds);
                }

                // Bonus item blinking
                int bonusTime;
                if ((bonusTime = board.bonusTime) > 0) {
                    boolean visible;
                    // Visibility flips every 256 ms (bit 0x100) in the last 2000 ms. At 1800 ms,
                    // 1800 & 256 is 256, so the item is hidden. When visibility does not change,
                    // the item's area is still repainted if any actor's row matches the item's
                    // row.
                    if ((visible = 2000 < bonusTime || 0 == (0x100 & bonusTime)) == bonusVisible) {
                        int row = board.itemRow;
                        int[] rows = board.entityRow;
                        for (int i = 0; i < 5; i++) {
                            if (rows[i] == row) {
                                markDirty(bonusRect);
                                break;
                            }
                        }
                    } else {
                        markDirty(bonusRect);
                        bonusVisible = visible;
                    }
                }

                // Power pill flashing
                int[] pillCells = board.powerPillCells;
                Rect[] pillRects = board.powerPillRects;
                byte[] tiles = board.tiles;
                boolean flash;
                // The flash flips every 512 ms of play (bit 0x200). On a flip every remaining pill
                // is repainted; otherwise only pills that an actor overlaps. pillCells lists up to
                // 4 cells, and a negative entry ends the list.
                if ((flash = (0x200 & board.playTime) == 0) != pelletFlashOn) {
                    int cell;
                    for (int i = 0; i < 4 && (cell = pillCells[i]) >= 0; i++) {
                        if (2 == tiles[cell]) {
                            markDirty(pillRects[i]);
                        }
                    }
                    pelletFlashOn = flash;
                } else {
                    int cell;
                    for (int i = 0; i < 4 && (cell = pillCells[i]) >= 0; i++) {
                        if (2 == tiles[cell]) {
                            for (int k = 0; k < 5; k++) {
                                if (pillRects[i].intersects(ghosts[k].bounds)) {
                                    markDirty(pillRects[i]);
                                }
                            }
                        }
                    }
                }

                // A second check runs after the ghosts moved when one was eaten or one tile away,
                // so a ghost that stepped onto the player is caught in the same tick.
                if (canCollide && (distance == 0 || 1 == distance)) {
                    checkGhostCollisions();
                }
            }
        }
        return repaint;
    }

    /** Tile distance to the nearest ghost; -1 when the player was caught, 0 when a ghost was eaten. */
    private int checkGhostCollisions() {
        Ghost player = this.player;
        int tileX = player.getTileX();
        int tileY = player.getTileY();
        // With player flag 512 set, a ghost that would catch the player is eaten instead.
        boolean invulnerable = player.hasFlag(512);
        int nearest = Integer.MAX_VALUE;

        for (int i = 0; i < 4; i++) {
            Ghost ghost;
            int distance;
            if ((distance = Math.abs((ghost = ghosts[i]).getTileX() - tileX) + Math.abs(ghost.getTileY() - tileY)) <= 0) {
                int mode = ghost.getMode();
                // Modes 3 and 4 catch the player. With the shield running nothing happens, but -1
                // is still returned, so the tick skips its second check. Without the shield, a
                // life is lost, the player enters mode 13 and LIFE_LOST waits in the queue behind
                // the slow motion.
                if (3 == mode || 4 == mode) {
                    if (!invulnerable) {
                        if (gameState.shieldTime <= 0) {
                            gameState.lives--;
                            player.setMode(13);
                            app.postEvent(17, PLAYER_CAUGHT);
                            gameState.push(LIFE_LOST);
                            startSlowMotion();
                        }
                        return -1;
                    }
                    mode = 5;
                }
                // A frightened ghost becomes eyes (mode 6), and the combo raises the score. The
                // first ghost in a row gives 200, the second 400 and the third 800.
                if (5 == mode) {
                    ghost.setMode(6);
                    GameBoard board = gameState;
                    board.score = board.score + ghostScore(++board.ghostCombo);
                    nearest = 0;
                    app.postEvent(17, GHOST_EATEN);
                }
            } else if (distance < nearest) {
                // Eaten and catching ghosts are left out of the nearest distance, so an eaten
                // ghost sets it to 0 for the rest of the loop.
                nearest = distance;
            }
        }
        return nearest;
    }

    private void startSlowMotion() {
        // Slow motion starts only when the queue holds a message; it then lasts 2000 ms, and when
        // it ends the message is posted.
        if (!gameState.messages.empty()) {
            slowTimer = 2000;
        }
    }

    /** Take the next queued message and post it to the midlet. */
    private Object pollEvent() {
        Object message;
        // Returns the posted message, or null when the queue was empty. Callers use null to tell
        // whether anything was waiting.
        if ((message = gameState.pop()) != null) {
            app.postEvent(17, message);
        }
        return message;
    }

    /**
     * Add an area to the dirty list, merging it with an overlapping one.
     */
    private void markDirty(Rect area) {
        // Searches from the newest entry and merges into the first rectangle that overlaps, so an
        // actor's old and new bounds usually become one area. With all 10 slots in use, the area
        // is merged into slot 0, which can grow large.
        for (int i = dirtyCount - 1; i >= 0; i--) {
            if (dirtyRects[i].intersects(area)) {
                dirtyRects[i].union(area);
                return;
            }
        }
        if (dirtyCount < 10) {
            Rect free = dirtyRects[dirtyCount++];
            free.setBounds(area.x, area.y, area.width, area.height);
            return;
        }
        dirtyRects[0].union(area);
    }

    private void halt() {
        // Set under the lock so that a tick already running keeps a consistent state. Within this
        // class, only setDirection moves dialogState back to 2.
        synchronized (gameState.lock) {
            dialogState = 1;
        }
    }

    /** Power-pill time of a board's level, longer on an easier difficulty. */
    public static int powerTimeFor(GameBoard board) {
        int level;
        // Levels 0 and below, as well as 12 and above, use index 11.
        if ((level = board.level) > 0) {
            if (12 <= level) {
                level = 11;
            }
        } else {
            level = 11;
        }
        // Difficulty 0, 1 and 2 scale the time by 125%, 100% and 75%. Level 1 on difficulty 2
        // gives 8000 * 75 / 100 = 6000.
        return powerTimes[level] * (100 - (board.difficulty - 1) * 25) / 100;
    }

    /** Points for the n-th ghost eaten in a row: 200, 400, 800, ... */
    public static int ghostScore(int count) {
        // count must be at least 1. For count 3, the result is 200 * (1 << 2) = 800.
        return 200 * (1 << count - 1);
    }

    /** Opposite direction. */
    public static int reverse(int direction) {
        // Directions pair up as 0/3 and 1/2; for example, 1 ^ 3 = 2.
        return direction ^ 3;
    }

    private void setDirection(int direction) {
        // Repeating the current direction is ignored unless isActive() is true, and only then does
        // the game start running (dialogState 2).
        if (direction == desiredDirection && !isActive()) {
            return;
        }
        // The direction and the running state change together under the lock, so a tick sees both
        // or neither.
        synchronized (gameState.lock) {
            desiredDirection = direction;
            if (isActive()) {
                dialogState = 2;
            }
        }
    }

    /**
     * Static accessors for this screen's images. pacmanSprite, dotsImage and bigDotImage are null
     * on level 101, and the last two also when their image did not load.
     */
    static Image getPacmanSprite(GameScreen screen) {
        return screen.pacmanSprite;
    }

    static Image getDotsImage(GameScreen screen) {
        return screen.dotsImage;
    }

    static Image getBigDotImage(GameScreen screen) {
        return screen.bigDotImage;
    }
}
