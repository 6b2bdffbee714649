/*
 * Full-screen game list with icons that leads to an ordering flow by SMS. handleKey moves the
 * selection or scrolls, switches between the list and a detail view, and opens a type 1 options
 * dialog. onAction branches on the shown dialog's type: it sends an order message, opens the
 * phone-number input or closes the dialog. onCommand checks the entered number, then sends a gift
 * message or shows a type 2 error, and onResult reports the outcome in a type 3 dialog. The name,
 * text, code and icon arrays are parallel, all indexed by selectedIdx.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import pl.ctsms.pacman.PacmanMidlet;
import javax.microedition.lcdui.Image;

/**
 * "More Games" list screen.
 * Shows game names with icons; selecting one shows a subscribe description panel
 * with Order/Back actions. The "Subscribe Free" dialog orders the game or sends it
 * as a gift to another phone number by SMS.
 */
public final class GameListScreen extends Widget {

    private final PacmanMidlet midlet;
    /**
     * Body font recoloured with colour 0 for the text on the light rows and labels.
     */
    private final BitmapFont textFont;

    /**
     * True while the detail view of the selected entry is shown; read by both handleKey and
     * update.
     */
    private volatile boolean viewingDetail;

    // Layout
    private final int barHeight;
    private final int labelOffset;
    private final int barY;
    private final int listHeight;

    // Selection state
    private volatile int selectedIdx;

    /**
     * Total height of all rows, 27 * 50 = 1350.
     */
    private final int contentHeight;

    /**
     * Pixels the list is scrolled down, 0 at the top; handleKey adjusts it to keep the selected
     * row visible.
     */
    private volatile int scrollOffset;

    // Bottom bar label widths
    private final int backW;
    private final int backBoxWidth;
    private final int infoW;
    private final int infoBoxWidth;
    private final int orderW;
    private final int orderBoxWidth;

    // Detail screen layout
    private final int subscribeW;
    private final int subscribeTextY;
    private final int subscribeBoxWidth;
    private final int subscribeTextX;

    // Subscribe description of the selected item
    private volatile WrappedTextView description;

    // Height of the scrollable description panel
    private final int panelHeight;

    private Object scrollLock = new Object();
    /**
     * Non-positive shift of the description, kept between panelHeight - description.height and 0.
     */
    private int detailScroll;
    private long scrollAnimEnd = 0L; // animation end time (0 = no animation)
    private boolean scrollingUp; // scroll up or down
    /**
     * The dialog currently shown, read by onAction to branch on its type.
     */
    private Dialog dialog;
    /**
     * Recipient of a gift; when non-null it also tells onResult that the result belongs to a gift.
     */
    private String phoneNumber;

    // Per-item icon Images
    private Image[] icons;
    // Per-item game names
    private String[] gameNames = {
        "Diamenty Atlantydy", "Owocowe B\u0105belki", "Pets Attack",
        "Operacja Rzeka", "Plants vs Ghosts", "Magiczny Totem",
        "Tank War", "Bombki Miko\u0142aja", "Odpicuj Fur\u0119",
        "Diamenty", "Magiczna Rybka", "MissWapster",
        "Pyton Super W\u0105\u017c", "SuperDetektor", "Moja Rybka",
        "PiardoFon", "Kreatorka Mody", "Living Water",
        "Street Warriors", "Mobi\u015Aci\u0105ga", "Date of Death",
        "Strip Rentgen", "Rentgen", "Prezentofon",
        "Vuvuzela", "Test Zdrady", "Plants vs Bugs"
    };

    // Subscribe description prefix per item
    private String[] subscribeTexts = {
        "Get game ", "Get game ", "Get game ", "Get game ", "Get game ", "Get game ",
        "Get game ", "Get game ", "Get game ", "Get game ", "Get game ", "Get game ",
        "Get game ", "Get game ", "Get game ", "Get game ", "Get game ", "Get game ",
        "Get game ", "Get game ", "Get game ", "Get game ", "Get game ", "Get game ",
        "Get game ", "Get game ", "Get game "
    };

    // SMS order codes per item
    private String[] orderCodes = {
        "WYSPA", "OWOC", "ATAK", "RZEKA", "DUCHY", "TOTEM", "WOJNA",
        "BOMBKI", "FURA", "DIAMENT", "RMAGICZNA", "MISS", "PYTON",
        "SUPER", "RYBKA", "PIARD", "MODA", "WODA", "WALKA",
        "BRYK", "SMIERC", "XRTG", "RTG", "PREZENT",
        "WUWU", "ZDRADA", "ROBALE"
    };

    // Icon resource names per item
    private String[] iconNames = {
        "as26", "as20", "as21", "as23", "as18", "as16", "as15",
        "as25", "as05", "as06", "as14", "as00", "as17", "as08",
        "as03", "as01", "as10", "as22", "as09", "as13", "as11",
        "as04", "as02", "as19", "as07", "as12", "as24"
    };

    /**
     * Lays out a 40 px title bar, the list and a bottom bar sized from the body font, e.g. a 16 px
     * font gives a 24 px bar and a 4 px label offset.
     */
    public GameListScreen(GameView host) {
        super(host, 240, 320);
        midlet = host.midlet;
        textFont = midlet.bodyFont.recolor(0);
        viewingDetail = false;
        selectedIdx = 0;
        barHeight = midlet.bodyFont.height * 3 / 2;
        labelOffset = midlet.bodyFont.height / 4;
        // For a 320 px height and a 24 px bar the bottom bar starts at 296.
        barY = height - barHeight;
        // The list area runs from y = 40 down to the bottom bar, e.g. 296 - 40 = 256 px.
        listHeight = barY - 40;
        contentHeight = gameNames.length * GameListScreen.ITEM_HEIGHT;
        // The detail panel starts 50 px below the list top, under the icon row: 256 - 50 = 206.
        panelHeight = listHeight - 50;

        backW = midlet.bodyFont.textWidth("Back");
        backBoxWidth = backW + 10;
        infoW = midlet.bodyFont.textWidth("Info");
        infoBoxWidth = infoW + 10;
        orderW = midlet.bodyFont.textWidth("Order");
        orderBoxWidth = orderW + 10;

        subscribeW = textFont.textWidth("Subscribe");
        subscribeTextY = (40 - textFont.height) / 2;
        // The box spans x 55 to 235: the width minus the 40 px icon, 15 px of gaps and a 5 px
        // right margin, 240 - 60 = 180.
        subscribeBoxWidth = width - 10 - 50;
        subscribeTextX = (subscribeBoxWidth - subscribeW) / 2;

        // Load per-item icons
        icons = new Image[iconNames.length];
        // An icon may be null; update skips drawing null ones.
        for (int i = 0; i < iconNames.length; i++) {
            icons[i] = PacmanMidlet.tryLoadImage(iconNames[i]);
        }
    }

    /**
     * Called when the phone-number input is closed. Only host.command counts as confirmation; any
     * other command cancels.
     */
    public final void onCommand(Command cmd) {
        // Taken before dialog is replaced, so an overlay shown earlier can still be cleared.
        boolean hadDialog = dialog != null;
        host.resume();

        if (cmd == host.command) {
            // Validate phone number
            phoneNumber = host.textBox.getString().trim();
            // The gift is sent only when PacmanMidlet.isPhoneNumber accepts the trimmed number;
            // otherwise the error dialog of type 2 is shown, and onAction reopens the input.
            if (PacmanMidlet.isPhoneNumber(phoneNumber)) {
                // Phone valid — normalize, send gift SMS
                if (phoneNumber.charAt(0) != '+')
                    phoneNumber = new StringBuffer("+48").append(phoneNumber).toString();

                // The arguments are a title, a number computed from the midlet's constants, the
                // body recipient:J2MEORDER#code#PACMAN plus activatePrefix, and the retry prompt.
                midlet.sendSms(
                        "Gift Sent",
                        new StringBuffer().append(
                                (730838369 - PacmanMidlet.decodeBase) / PacmanMidlet.decodeDivisor
                        ).toString(),
                        new StringBuffer().append(phoneNumber).append(":J2MEORDER#")
                                .append(orderCodes[selectedIdx]).append("#PACMAN")
                                .append(midlet.activatePrefix).toString(),
                        "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                // NO_OVERLAY marks that no dialog should be set; below it becomes null without
                // touching the overlay.
                dialog = GameView.NO_OVERLAY;
            } else {
                // Phone invalid — show error
                dialog = Dialog.showWithType(host, 2,
                        "Podaj poprawny, 9-cio cyfrowy, numer telefonu"
                                + " (ewentualnie poprzedzony +48)", Dialog.okOption);
            }
        } else {
            // Cancel — phone number flow aborted, close dialog
            phoneNumber = null;
            dialog = GameView.NO_OVERLAY;
        }

        // After the branches above, dialog is either NO_OVERLAY or the error dialog, so only the
        // error dialog reaches setOverlay.
        if (dialog == GameView.NO_OVERLAY) {
            dialog = null;
        } else if (dialog != null || hadDialog) {
            host.setOverlay(dialog);
        }
    }

    /**
     * Shows a type 3 notice worded for a gift or an order, and clears phoneNumber so a later
     * result counts as an order.
     */
    public final void onResult(boolean success) {
        if (phoneNumber != null) {
            dialog = Dialog.showWithType(host, 3,
                    success ? "A link to the application will be delivered"
                            : "Nie uda\u0142o si\u0119 wys\u0142a\u0107 prezentu :(",
                    Dialog.okOption);
            phoneNumber = null;
        } else {
            dialog = Dialog.showWithType(host, 3,
                    success ? "A link to the application will be delivered"
                            : "Nie uda\u0142o si\u0119 zam\u00f3wi\u0107 :(",
                    Dialog.okOption);
        }
        host.setOverlay(dialog);
    }

    /**
     * dialog must be the one whose option was chosen, since its type selects the branch. Each
     * branch sets dialog to the next overlay, to null to close, or to NO_OVERLAY when the phone
     * input takes over.
     */
    public final void onAction(Object actionId) {
        // Handles the option chosen in the currently shown dialog
        switch (dialog.type) {
        case 1: {
            // "Subscribe Free" options dialog
            int sel = dialog.getSelectedOption();
            switch (sel) {
            case 0: {
                // Send Order SMS directly
                midlet.sendSms(
                        "Orders",
                        new StringBuffer().append(
                                (730838369 - PacmanMidlet.decodeBase) / PacmanMidlet.decodeDivisor
                        ).toString(),
                        new StringBuffer("J2MEORDER#")
                                .append(orderCodes[selectedIdx]).append("#PACMAN")
                                .append(midlet.activatePrefix).toString(),
                        "Nie uda\u0142o si\u0119, spr\u00f3bowa\u0107 jeszcze raz?");
                dialog = GameView.NO_OVERLAY;
                break;
            }
            case 1: {
                // Send Gift — show phone number input
                host.setOverlay(null);
                midlet.showNumberInput();
                host.textBox.setString(phoneNumber);
                dialog = GameView.NO_OVERLAY;
                break;
            }
            case 2: {
                // Return
                dialog = null;
                break;
            }
            default:
                dialog = null;
                break;
            }
            break;
        }
        case 2: {
            // Invalid phone number — re-show phone input
            host.setOverlay(null);
            midlet.showNumberInput();
            host.textBox.setString(phoneNumber);
            dialog = GameView.NO_OVERLAY;
            break;
        }
        case 3: {
            // Result notification — just close
            dialog = null;
            break;
        }
        default: {
            dialog = null;
            break;
        }
        }
        // In every other case setOverlay gets the new dialog, or null to close the current one.
        if (dialog == GameView.NO_OVERLAY) {
            dialog = null;
        } else {
            host.setOverlay(dialog);
        }
    }

    /**
     * Arrow keys ignore type 1 events, while confirm (-5, -6) and back (-7) act only on type 0.
     * Always returns false.
     */
    public final boolean handleKey(int type, int keyCode) {
        switch (keyCode) {
        case -2: // DOWN
        case -1: // UP
            if (type == 1) break;
            if (!viewingDetail) {
                // With no selection, down picks the row 25 px below the list top and up the row 25
                // px above its bottom. E.g. offset 100 and list 256 give 125/50 = 2 or 331/50 = 6.
                if (selectedIdx == -1) {
                    // No selection yet: pick the first or last visible row
                    selectedIdx = (scrollOffset + ((keyCode == -2) ? 25 : listHeight - 25))
                            / GameListScreen.ITEM_HEIGHT;
                } else {
                    // Wraps around: 0 with up gives 26, and 26 with down gives 0.
                    selectedIdx = (gameNames.length + selectedIdx + ((keyCode == -2) ? 1 : -1))
                            % gameNames.length;
                }
                // Keep the selected row inside the visible list
                int scrolledY = -scrollOffset + selectedIdx * GameListScreen.ITEM_HEIGHT + 40;
                // Scrolls just enough for the row to fit. Wrapping from 26 to 0 at offset 1094
                // gives y -1054, so the offset drops by 1094 to 0.
                if (scrolledY < 40) {
                    scrollOffset -= 40 - scrolledY;
                }
                // A row whose bottom reaches the bottom bar scrolls the list down by the overlap.
                if (scrolledY + GameListScreen.ITEM_HEIGHT >= barY) {
                    scrollOffset += scrolledY + GameListScreen.ITEM_HEIGHT - barY;
                }
                signal = new Object();
            } else {
                // Detail screen: smooth scroll
                synchronized (scrollLock) {
                    // A scroll starts only when idle, and either up is pressed with room above or
                    // the panel is above its lower limit; update clamps every step to the limits.
                    if (scrollAnimEnd == 0L && ((keyCode == -1 && detailScroll < 0)
                            || detailScroll > panelHeight - description.height)) {
                        scrollingUp = (keyCode == -1);
                        // The scroll lasts 200 ms; update reads this end time and commits the
                        // step.
                        scrollAnimEnd = getElapsed(midlet.elapsedTime()) + 200L;
                        signal = new Object();
                    }
                }
            }
            break;

        case -5: // FIRE — confirm selection
        case -6:
            if (type != 0) break;
            if (!viewingDetail) {
                if (selectedIdx != -1) {
                    toggleDetail();
                    signal = new Object();
                }
            } else {
                // Kept in dialog so onAction can read its type and chosen option.
                host.setOverlay(dialog = Dialog.showWithType(host, 1,
                        "Subscribe Free",
                        new String[] { "Order", "Send Gift", "Return" }));
            }
            break;

        case -7: // BACK
            if (type == 0) {
                if (!viewingDetail) {
                    signal = new Object();
                    host.transitionFlags = 0;
                    midlet.showScreen(3);
                } else {
                    toggleDetail();
                    signal = new Object();
                }
            }
            break;
        }
        return false;
    }

    /**
     * Switches between list and detail, always starting the detail at the top. The description is
     * rebuilt each time at (5, 90), 230 px wide, made of the entry's prefix, two Unicode paragraph
     * separators and the tagline.
     */
    private void toggleDetail() {
        synchronized (scrollLock) { detailScroll = 0; }
        if (!viewingDetail) {
            // Build subscribe description using per-item prefix
            description = new WrappedTextView(host, 5, 40 + 50,
                    width - (5 << 1),
                    subscribeTexts[selectedIdx] + "\u2029\u2029Subscribe FREE!\u2029",
                    midlet.font);
            viewingDetail = true;
        } else {
            viewingDetail = false;
        }
    }

    /**
     * Draws only when dirty and returns true only while the detail scroll is mid-animation, so the
     * caller keeps repainting.
     */
    public final boolean update() {
        int animating = 0;

        // Repaint when state changed
        if (dirty) {
            // Clear and draw title bar
            final boolean detail = viewingDetail;
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(3026478);
            graphics.fillRect(0, 0, width, 40);
            if (!detail) {
                midlet.bodyFont.drawText(graphics,
                        "More Games", width >> 1, 40 - midlet.bodyFont.height >> 1, 2);
            } else {
                midlet.bodyFont.drawText(graphics,
                        gameNames[selectedIdx], width >> 1,
                        40 - midlet.bodyFont.height >> 1, 2);
            }

            // Save clip after title bar
            saveClip();

            if (!detail) {
                // Game list with icons
                graphics.clipRect(0, 40, width, listHeight);
                int shownOffset = scrollOffset;

                // Screen y of row 0; the following rows come every 50 px.
                int y = 40 - shownOffset;
                int idx = selectedIdx;

                for (int i = 0; i < gameNames.length; i++) {
                    // Skip items outside visible area
                    if (y + GameListScreen.ITEM_HEIGHT >= 40 && y < barY) {
                        // Item background, highlighted when selected
                        graphics.setColor(idx == i ? 11184810 : 14540253);
                        graphics.fillRect(0, y + 1, width, GameListScreen.ITEM_HEIGHT - 2);
                        // Top and bottom separator lines
                        graphics.setColor(16777215);
                        graphics.fillRect(0, y, width, 1);
                        graphics.setColor(7829367);
                        graphics.fillRect(0, y + GameListScreen.ITEM_HEIGHT - 1, width, 1);

                        if (icons[i] != null) {
                            graphics.drawImage(icons[i], 5, y + 5, Graphics.TOP | Graphics.LEFT);
                        }

                        // Game name centered vertically in item
                        textFont.drawText(graphics, gameNames[i],
                                50, y + (GameListScreen.ITEM_HEIGHT - textFont.height >> 1), 0);
                    }
                    y += GameListScreen.ITEM_HEIGHT;
                }

                // Scrollbar if content scrollable
                if (contentHeight > listHeight) {
                    // The position is the positive scroll offset, and the bar starts at the list
                    // top, y 40.
                    PacmanMidlet.drawScrollBar(graphics,
                            contentHeight, listHeight, shownOffset, width - 4,
                            40, -11184811, 11184810);
                }

                // Bottom bar
                reapplyClip();
                graphics.clipRect(0, barY, width, barHeight);
                graphics.setColor(3026478);
                graphics.fillRect(0, barY, width, barHeight);

                // draw Info text (only when item selected)
                if (selectedIdx != -1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, barY, infoBoxWidth, barHeight);
                    midlet.bodyFont.drawText(graphics,
                            "Info", 5, barY + labelOffset, 0);
                }

                // draw Back text (right side)
                graphics.translate(width - backBoxWidth, 0);
                graphics.setColor(0);
                graphics.fillRect(0, barY, backBoxWidth, barHeight);
                midlet.bodyFont.drawText(graphics,
                        "Back", 5, barY + labelOffset, 0);
                graphics.translate(-(width - backBoxWidth), 0);
            } else {
                // Subscribe description screen
                graphics.clipRect(0, 40, width, listHeight);

                // Draw icon at top
                graphics.setColor(0);
                graphics.fillRect(0, 40, width, listHeight);
                graphics.setColor(65280);
                // A filled square behind the icon, which stays visible when the icon is null.
                graphics.fillRect(5, 45, 40, 40);
                if (icons[selectedIdx] != null) {
                    graphics.drawImage(icons[selectedIdx], 5, 45, Graphics.TOP | Graphics.LEFT);
                }

                // "Subscribe" label
                graphics.setColor(14540253);
                graphics.fillRect(55, 45, subscribeBoxWidth, 40);
                textFont.drawText(graphics, "Subscribe",
                        55 + subscribeTextX, 45 + subscribeTextY, 0);

                // Scrolling description panel
                WrappedTextView content = description;
                int scrollY;
                synchronized (scrollLock) {
                    // Same timed 40 px step as the dialog, but a mid-animation hit on a limit is
                    // stored at once, and only the middle phase requests more frames.
                    if (scrollAnimEnd != 0L) {
                        if (elapsedTime > scrollAnimEnd) {
                            scrollY = detailScroll + (scrollingUp ? 1 : -1) * 40;
                            if (scrollY < panelHeight - content.height)
                                scrollY = panelHeight - content.height;
                            if (scrollY > 0) scrollY = 0;
                            scrollAnimEnd = 0L;
                            detailScroll = scrollY;
                        } else {
                            animating = 1;
                            // E.g. 50 ms left gives 150 ms elapsed: 40 * 150 / 200 = 30 px.
                            int elapsed = (int) (200L - scrollAnimEnd + elapsedTime);
                            scrollY = detailScroll
                                    + (scrollingUp ? 1 : -1) * 40 * elapsed / 200;
                            if (scrollY < panelHeight - content.height) {
                                scrollY = panelHeight - content.height;
                                detailScroll = scrollY;
                                scrollAnimEnd = elapsedTime;
                            } else if (scrollY > 0) {
                                scrollY = 0;
                                detailScroll = scrollY;
                                scrollAnimEnd = elapsedTime;
                            }
                        }
                    } else {
                        scrollY = detailScroll;
                    }
                }
                reapplyClip();
                // The panel clip runs from y 90 down panelHeight px, e.g. 90 to 296, the top of
                // the bottom bar.
                graphics.clipRect(0, content.y, width, panelHeight);
                graphics.translate(0, scrollY);
                // Forced dirty so the text repaints each time the screen does.
                content.dirty = true;
                content.paint(currentTime, graphics);
                graphics.translate(0, -scrollY);

                // Scrollbar if content scrollable
                if (content.height > panelHeight) {
                    // -scrollY gives the positive position; the bar starts at the panel top, y 90.
                    PacmanMidlet.drawScrollBar(graphics,
                            content.height, panelHeight, -scrollY, width - 4,
                            90, -11184811, 11184810);
                }

                // Bottom bar
                reapplyClip();
                graphics.clipRect(0, barY, width, barHeight);
                graphics.setColor(3026478);
                graphics.fillRect(0, barY, width, barHeight);

                // The Order label box takes the left slot that Info uses in the list.
                graphics.setColor(0);
                graphics.fillRect(0, barY, orderBoxWidth, barHeight);
                midlet.bodyFont.drawText(graphics,
                        "Order", 5, barY + labelOffset, 0);
                // draw Back text (right side)
                graphics.translate(width - backBoxWidth, 0);
                graphics.setColor(0);
                graphics.fillRect(0, barY, backBoxWidth, barHeight);
                midlet.bodyFont.drawText(graphics,
                        "Back", 5, barY + labelOffset, 0);
                graphics.translate(-(width - backBoxWidth), 0);
            }

            restoreClip();
        }

        if (animating != 0) return true;
        return false;
    }

    /** Height of one list row. */
    private static final int ITEM_HEIGHT = 50;
}
