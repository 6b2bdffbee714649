/*
 * Builds and paints a modal box centred on a 240x320 screen. The box has a nine-slice frame, a
 * vertically scrolling stack of widgets and, optionally, a centred button whose label cycles
 * through a list of options, with arrows on either side when there is more than one. create loads
 * the shared frame, button and arrow images once, shrinks the box to fit short content and centres
 * it; the show helpers wrap a single text view. handleKey records requests (a pending option or a
 * 200 ms scroll start) or posts a confirm event to the midlet. update, called per frame, turns
 * requests into animation, commits the final state and returns true while anything still moves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

public final class Dialog extends Widget {
    /**
     * Widgets stacked top to bottom in the scroll area, each placed directly below the previous
     * one by its height.
     */
    private final Widget[] items;
    private final String[] options;
    /**
     * Height of the visible scroll area, not of the items; itemsHeight holds their total.
     */
    private final int contentHeight;
    /**
     * Zero or negative: how far the items are shifted up, kept between contentHeight - itemsHeight
     * and 0. It changes only when a scroll animation ends.
     */
    private int scrollOffset;
    /**
     * Guards scrollOffset, scrollAnimEnd and scrollingUp, which handleKey writes and update reads
     * and commits.
     */
    private Object scrollLock = new Object();
    /**
     * Index of the option being slid to, or -1 when no change is in progress.
     */
    private volatile int pendingOption = -1;
    /**
     * End time of the running 200 ms scroll, or 0 when idle; a new scroll is accepted only at 0.
     */
    private long scrollAnimEnd = 0L;
    private boolean scrollingUp;
    private long optionAnimEnd = 0L;
    /**
     * Flips every 500 ms and decides whether the easing table is read forwards or backwards.
     */
    private boolean blinkState;
    /**
     * Time of the next blink flip, or 0 before the first frame that draws arrows.
     */
    private long blinkTime;
    private final BitmapFont optionFont;
    /**
     * Dialog kind, read by callers to decide how to react to the chosen option.
     */
    public final int type;
    // Easing table for the option arrows' pulse
    public static int[] easingCurve;
    /**
     * Width of frame tile 0, used as the border thickness on every side.
     */
    private static int borderSize;
    private static int tileStep;
    private static Image[] frameTiles;
    /**
     * ARGB pixels of the button image, made of three equal slices side by side: left cap, middle,
     * right cap.
     */
    private static int[] buttonPixels;
    private static int buttonSliceWidth;
    private static int buttonHeight;
    private static Image arrowImage;
    private static int arrowWidth;
    private static int arrowHeight;
    private final int itemsHeight;
    private final int innerWidth;
    private int drawWidth;
    private final int optionRowHeight;
    /**
     * Pixel width of each option label in optionFont, used to size the button.
     */
    private final int[] optionWidths;
    private final int labelHeight;
    private final int labelY;
    private int arrowY;
    /**
     * True when the items are taller than the scroll area.
     */
    private final boolean hasScrollbar;
    /**
     * Index of the option currently shown on the button.
     */
    private int selectedOption;

    public static final String[] okOption;
    public static final String[] okNotNowOptions;
    public static final String[] yesNoOptions;

    /**
     * Layout is computed from the static button metrics, so create must have loaded them first.
     * With no options, every option field stays empty and no button row is drawn.
     */
    private Dialog(GameView host, int type, int x, int y, int width, int height, int contentHeight,
            boolean hasScrollbar, String[] options, int selected, BitmapFont font, Widget[] items,
            int itemsHeight) {
        super(host, x, y, width, height);
        this.type = type;
        this.contentHeight = contentHeight;
        // Both borders are removed, e.g. 216 wide with an 8 px border leaves 200.
        this.innerWidth = width - (borderSize << 1);
        this.drawWidth = this.innerWidth;
        this.hasScrollbar = hasScrollbar;
        this.items = items;
        this.itemsHeight = itemsHeight;
        if (options != null && options.length > 0) {
            this.options = options;
            this.optionWidths = new int[options.length];
            this.selectedOption = selected;
            this.optionFont = font;
            this.labelHeight = this.optionFont.height;
            // The label's vertical offset inside the button: (buttonHeight - font height) / 2.
            this.labelY = buttonHeight - this.labelHeight >> 1;
            // Button plus 4 px above and below; update draws the button at y 4 within this row.
            this.optionRowHeight = buttonHeight + 8;
            // The y that centres the arrows in the option row.
            this.arrowY = this.optionRowHeight - arrowHeight >> 1;
            int count = this.optionWidths.length;

            for (int idx = 0; idx < count; ++idx) {
                this.optionWidths[idx] = this.optionFont.textWidth(options[idx]);
            }

            // A single option gets no arrows, so it needs no blink timing.
            if (options.length <= 1) {
                return;
            }

            this.blinkTime = 0L;
        } else {
            this.options = null;
            this.optionWidths = null;
            this.optionFont = null;
            this.labelHeight = 0;
            this.optionRowHeight = 0;
            this.labelY = 0;
        }

    }

    /**
     * -1 selects the default width of 216.
     */
    private static int resolveWidth(int width) {
        return width == -1 ? 216 : width;
    }

    /**
     * Wrap width for message text: the default inner width minus 8 px of horizontal padding, e.g.
     * 216 - 16 - 8 = 192 with an 8 px border.
     */
    public static int messageWidth() {
        return resolveWidth(-1) - (borderSize << 1) - 8;
    }

    /**
     * Shared images are loaded on the first call only. A null host still loads them and returns an
     * empty dialog. Width or height -1 selects 216 or 288.
     */
    public static Dialog create(GameView host, int type, int width, int height, Widget[] items,
            String[] options, int selected) {
        // Each shared image block runs only while its field is null, so later calls reuse the
        // loaded data.
        if (frameTiles == null) {
            frameTiles = PacmanMidlet.sliceFrame9(PacmanMidlet.loadImage("dc"));
            borderSize = frameTiles[0].getWidth();
            tileStep = borderSize << 1;
        }

        if (buttonPixels == null) {
            Image image = PacmanMidlet.loadImage("db");
            int imageWidth = image.getWidth();
            // The button image holds three equal slices; its full width stays the scan length for
            // drawRGB.
            buttonSliceWidth = imageWidth / 3;
            buttonHeight = image.getHeight();
            buttonPixels = new int[imageWidth * buttonHeight];
            image.getRGB(buttonPixels, 0, imageWidth, 0, 0, imageWidth, buttonHeight);
        }

        if (arrowImage == null) {
            arrowImage = PacmanMidlet.loadImage("da");
            arrowWidth = arrowImage.getWidth();
            arrowHeight = arrowImage.getHeight();
        }

        if (host == null) {
            return new Dialog(null, type, 0, 0, 0, 0, 0, false, null, 0, null, null, 0);
        } else {
            width = resolveWidth(width);
            height = height == -1 ? 288 : height;
            int itemsHeight = 0;
            if (items != null) {
                for (int idx = 0; idx < items.length; ++idx) {
                    // Null entries add no height.
                    itemsHeight += items[idx] == null ? 0 : items[idx].height;
                }
            }

            BitmapFont font = host.midlet.bodyFont;
            // Scroll area height is the dialog height minus both borders, a 4 px top gap, and
            // either the button row or a 4 px bottom gap. A non-null but empty options array still
            // reserves the button row. E.g. height 288, border 8, button 24: 288 - 16 - 4 - 32 =
            // 236.
            int areaHeight = height - (borderSize << 1) - 4 - (options != null ? buttonHeight + 8 : 4);
            int excess;
            // Shrink the dialog when the content is smaller than the available area
            if ((excess = areaHeight - itemsHeight) > 0) {
                // E.g. area 236 with items 100 tall gives excess 136, so the height of 288 becomes
                // 152 and the area 100. A negative excess keeps the full size and turns on the
                // scrollbar.
                height -= excess;
                areaHeight -= excess;
            }

            // Centred on a 240x320 screen. The total item height sets the lower scroll limit
            // contentHeight - itemsHeight.
            return new Dialog(host, type, 240 - width >> 1, 320 - height >> 1, width, height, areaHeight,
                    excess < 0, options, selected, font, items == null ? new Widget[0] : items, itemsHeight);
        }
    }

    private static Dialog buildMessage(GameView host, int type, String text, String[] options, int selected) {
        // Message text uses the midlet's font, while option labels use bodyFont.
        BitmapFont font = host.midlet.font;
        return create(host, type, -1, -1,
                text == null ? null : new Widget[] { new WrappedTextView(host, 0, 0, messageWidth(), text, font) },
                options, selected);
    }

    public static Dialog showOptions(GameView host, String text, String[] options, int selected) {
        return buildMessage(host, 4, text, options, selected);
    }

    public static Dialog showWithType(GameView host, int type, String text, String[] options) {
        return buildMessage(host, type, text, options, 0);
    }

    public static Dialog showMessage(GameView host, String text) {
        return buildMessage(host, 0, text, null, 0);
    }

    /**
     * While a slide runs, this returns its target, so confirming mid-animation picks the option
     * the user moved to.
     */
    public final int getSelectedOption() {
        return this.pendingOption != -1 ? this.pendingOption : this.selectedOption;
    }

    /**
     * Key codes -1 and -2 scroll, -3 and -4 step through the options, and -5 confirms. Events of
     * type 1 are ignored except by confirm, which reacts only to type 0. Always returns false.
     */
    public final boolean handleKey(int type, int keyCode) {
        switch (keyCode) {
            case -5:
                if (type == 0 && this.options != null) {
                    // Confirm is handed to the midlet as event 18; the chosen index is read later
                    // through getSelectedOption.
                    this.host.midlet.postEvent(18, null);
                }
                break;
            case -4:
                if (type != 1 && this.options != null) {
                    this.signal = new Object();
                    // Next option, wrapping: with 3 options, 2 goes to 0. It is computed from
                    // selectedOption, so repeated presses during a slide give the same target.
                    this.pendingOption = (this.selectedOption + 1) % this.options.length;
                }
                break;
            case -3:
                if (type != 1 && this.options != null) {
                    this.signal = new Object();
                    // Adding the length keeps the operand non-negative before %, so 0 goes to
                    // length - 1.
                    this.pendingOption = (this.options.length + this.selectedOption - 1) % this.options.length;
                }
                break;
            case -2:
                if (type != 1) {
                    synchronized (this.scrollLock) {
                        // Scrolling down is allowed only while the items are above their lowest
                        // offset, contentHeight - itemsHeight, and no scroll is running.
                        if (this.scrollOffset > this.contentHeight - this.itemsHeight && this.scrollAnimEnd == 0L) {
                            this.signal = new Object();
                            this.scrollingUp = false;
                            this.scrollAnimEnd = this.getElapsed(this.host.midlet.elapsedTime()) + 200L;
                        }
                    }
                }
                break;
            case -1:
                if (type != 1) {
                    synchronized (this.scrollLock) {
                        // Scrolling up is allowed only while the items are shifted, i.e. the
                        // offset is below 0.
                        if (this.scrollOffset < 0 && this.scrollAnimEnd == 0L) {
                            this.signal = new Object();
                            this.scrollingUp = true;
                            this.scrollAnimEnd = this.getElapsed(this.host.midlet.elapsedTime()) + 200L;
                        }
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Paints one frame and returns true while a scroll, an option slide or a still-dirty item
     * needs more frames. The frame, items and button are redrawn only when dirty; otherwise only
     * the arrows are repainted over restored background.
     */
    public final boolean update() {
        int animating = 0;
        this.saveClip();
        if (this.dirty) {
            PacmanMidlet.drawNineSlice(this.graphics, frameTiles, this.width, this.height, borderSize);
        }

        // Moves the origin inside the border plus a 4 px top gap; later drawing is relative to it
        // until the final translate.
        this.graphics.translate(borderSize, borderSize + 4);
        this.graphics.setClip(0, 0, this.drawWidth, this.contentHeight);
        int scrollY;
        synchronized (this.scrollLock) {
            if (this.scrollAnimEnd != 0L) {
                animating = 1;
                // Animation over: apply the full 40 px step, clamp it to the scroll limits and
                // store it.
                if (this.elapsedTime > this.scrollAnimEnd) {
                    scrollY = this.scrollOffset + (this.scrollingUp ? 1 : -1) * 40;
                    if (scrollY < this.contentHeight - this.itemsHeight) {
                        scrollY = this.contentHeight - this.itemsHeight;
                    }

                    if (scrollY > 0) {
                        scrollY = 0;
                    }

                    this.scrollAnimEnd = 0L;
                    this.scrollOffset = scrollY;
                } else {
                    // Mid-animation the offset is interpolated but not stored. The elapsed part is
                    // 200 - (end - now); e.g. 50 ms left moves 40 * 150 / 200 = 30 px.
                    scrollY = this.scrollOffset + (this.scrollingUp ? 1 : -1) * 40
                            * (int) (200L - this.scrollAnimEnd + this.elapsedTime) / 200;
                    if (scrollY < this.contentHeight - this.itemsHeight) {
                        scrollY = this.contentHeight - this.itemsHeight;
                        // Reaching a limit early moves the end time to now, so a later frame
                        // commits the clamped step.
                        this.scrollAnimEnd = this.elapsedTime;
                    } else if (scrollY > 0) {
                        scrollY = 0;
                        this.scrollAnimEnd = this.elapsedTime;
                    }
                }
            } else {
                scrollY = this.scrollOffset;
            }
        }

        if (this.dirty) {
            int itemY = scrollY;
            this.graphics.translate(4, 0);

            int count = this.items.length;

            for (int idx = 0; idx < count; ++idx) {
                Widget item = this.items[idx];
                // Skips items wholly above or below the visible area; itemY still advances so
                // later items keep their place.
                if (itemY + item.y + item.height > 0 && itemY + item.y < this.contentHeight) {
                    this.graphics.translate(0, itemY);
                    // Forced dirty so the item repaints; if it stays dirty after paint, it wants
                    // more frames.
                    item.dirty = true;
                    item.paint(this.currentTime, this.graphics);
                    animating |= item.dirty ? 1 : 0;
                    this.graphics.translate(0, -itemY);
                }

                itemY += item.height;
            }

            this.graphics.translate(-4, 0);
            if (this.hasScrollbar) {
                // -scrollY turns the non-positive offset into a positive position; the bar sits 5
                // px in from the right edge.
                PacmanMidlet.drawScrollBar(this.graphics, this.itemsHeight, this.contentHeight,
                        -scrollY, this.drawWidth - 4 - 1, 0, 6693427, 8930389);
            }
        }

        // The option row starts right below the scroll area.
        this.graphics.translate(0, this.contentHeight);
        if (this.options != null) {
            this.graphics.setClip(0, 0, this.innerWidth, this.optionRowHeight);
            int optionWidth;
            if (this.dirty) {
                int pending;
                if ((pending = this.pendingOption) != -1) {
                    // Animate the button width towards the newly chosen option
                    animating = 1;
                    // The first frame of a slide starts the 200 ms timer and still shows the old
                    // width.
                    if (this.optionAnimEnd == 0L) {
                        this.optionAnimEnd = this.elapsedTime + 200L;
                        optionWidth = this.optionWidths[this.selectedOption];
                    } else if (this.elapsedTime <= this.optionAnimEnd) {
                        int remaining = (int) (this.optionAnimEnd - this.elapsedTime);
                        // Linear blend from the old width to the new: old 40, new 80, 50 ms left
                        // gives (40*50 + 80*150) / 200 = 70.
                        optionWidth = (this.optionWidths[this.selectedOption] * remaining
                                + this.optionWidths[pending] * (200 - remaining)) / 200;
                    } else {
                        // Slide finished: the target becomes the shown option.
                        this.pendingOption = -1;
                        this.selectedOption = pending;
                        this.optionAnimEnd = 0L;
                        optionWidth = this.optionWidths[this.selectedOption];
                    }
                } else {
                    optionWidth = this.optionWidths[this.selectedOption];
                }
            } else {
                optionWidth = this.optionWidths[this.selectedOption];
            }

            // The button is the label width plus 8 px padding on each side, centred: inner width
            // 200 and label 40 give (200 - 56) / 2 = 72.
            int buttonX = this.innerWidth - (optionWidth + 16) >> 1;
            if (this.options.length > 1) {
                // Keeps blinkTime in (now, now + 500]: the first call schedules it, a late frame
                // flips once per missed 500 ms, and a clock that went back rewinds it.
                if (this.blinkTime == 0L) {
                    this.blinkTime = this.elapsedTime + 500L;
                } else if (this.blinkTime <= this.elapsedTime) {
                    do {
                        this.blinkState = !this.blinkState;
                        this.blinkTime += 500L;
                    } while (this.blinkTime <= this.elapsedTime);
                } else {
                    while (this.blinkTime > this.elapsedTime + 500L) {
                        this.blinkState = !this.blinkState;
                        this.blinkTime -= 500L;
                    }
                }

                // step falls towards 0 as the next flip nears; when blinkState is set the table is
                // read backwards, so the pulse goes out and comes back.
                int step = (easingCurve.length - 1) * (int) (this.blinkTime - this.elapsedTime) / 500;
                // The table value is scaled by 15/1024 into the arrows' outward shift in pixels.
                int shift = 15 * easingCurve[this.blinkState ? easingCurve.length - 1 - step : step] >> 10;
                if (!this.dirty) {
                    // Restore the frame background behind the arrows
                    int leftStart = Math.max(-borderSize, buttonX - (arrowWidth << 1) - 15);
                    int leftEnd = leftStart + 15 + arrowWidth;
                    for (int tileX = leftStart; tileX < leftEnd; tileX += tileStep) {
                        for (int tileY = this.arrowY; tileY < this.arrowY + arrowHeight; tileY += tileStep) {
                            this.graphics.drawImage(frameTiles[4], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    int rightStart = Math.min(this.width - (15 + arrowWidth) - borderSize,
                            buttonX + optionWidth + 16 + arrowWidth);
                    int rightEnd = rightStart + 15 + arrowWidth;
                    for (int tileX = rightStart; tileX < rightEnd; tileX += tileStep) {
                        for (int tileY = this.arrowY; tileY < this.arrowY + arrowHeight; tileY += tileStep) {
                            this.graphics.drawImage(frameTiles[4], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                this.graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 0,
                        buttonX - (arrowWidth << 1) - shift, this.arrowY, Graphics.TOP | Graphics.LEFT);
                // Transform 2 mirrors the arrow for the right side; both arrows move outward by
                // shift.
                this.graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 2,
                        buttonX + optionWidth + 16 + arrowWidth + shift, this.arrowY, Graphics.TOP | Graphics.LEFT);
            }

            if (this.dirty) {
                // Left cap comes from the first slice, with the full image width as the scan
                // length.
                this.graphics.drawRGB(buttonPixels, 0, buttonSliceWidth * 3, buttonX, 4,
                        buttonSliceWidth, buttonHeight, true);
                this.graphics.drawRGB(buttonPixels, buttonSliceWidth << 1, buttonSliceWidth * 3,
                        buttonX + optionWidth + 16 - buttonSliceWidth, 4, buttonSliceWidth, buttonHeight, true);
                // Middle slices are tiled across the gap between the caps; this clip stops the
                // last tile from covering the right cap.
                this.graphics.setClip(buttonX + buttonSliceWidth, 4,
                        optionWidth + 16 - (buttonSliceWidth << 1), this.optionRowHeight);

                for (int offset = 0; offset < optionWidth + 16 - (buttonSliceWidth << 1); offset += buttonSliceWidth) {
                    this.graphics.drawRGB(buttonPixels, buttonSliceWidth, buttonSliceWidth * 3,
                            buttonX + buttonSliceWidth + offset, 4, buttonSliceWidth, buttonHeight, true);
                }

                // The label is clipped to the current button width, so it is trimmed during a
                // slide, and centred by the shown option's own width.
                this.graphics.setClip(buttonX + 8, 4 + this.labelY, optionWidth, this.labelHeight);
                this.optionFont.drawText(this.graphics, this.options[this.selectedOption],
                        this.innerWidth - this.optionWidths[this.selectedOption] >> 1, 4 + this.labelY, 0);
            }
        }

        // Undoes both translations so the graphics origin is left where update found it.
        this.graphics.translate(-borderSize, -(borderSize + 4 + this.contentHeight));
        this.restoreClip();
        return animating != 0;
    }

    static {
        // Shared option lists; their order gives the index from getSelectedOption, e.g. 0 for OK
        // or Yes.
        okOption = new String[] { "OK" };
        okNotNowOptions = new String[] { "OK", "Not Now" };
        yesNoOptions = new String[] { "Yes", "No" };
    }
}
