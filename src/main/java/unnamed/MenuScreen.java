/*
 * Runs a menu screen that moves a highlight with keys and drives a chain of modal dialogs for
 * activation, rules download, gift SMS, version check and exit. The constructor picks the first
 * dialog to show, and update() hands it to the host once the screen reaches phase 2. After that,
 * the host callbacks onAction, onResult, onData and onCommand each switch on the shown dialog's
 * type or on the `state` field to choose the next dialog. They share `currentScreen`, `state` and
 * the strings taken from downloads. A step that returns GameView.NO_OVERLAY means an asynchronous
 * request or another screen is pending, so the callback turns it into null and does not touch the
 * overlay.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import pl.ctsms.pacman.PacmanMidlet;

/**
 * Subclasses supply startPlay, which runs when the play token that update() posts comes back
 * through handleMessage.
 */
public abstract class MenuScreen extends Widget {
    private final PacmanMidlet gameState;
    /**
     * Action code for each selectable entry, indexed by selectedIndex; handleKey dispatches codes
     * 0 to 4 and update() acts on codes 0 and 4.
     */
    private int[] menuActions;
    /**
     * A value of -1 means no entry is highlighted.
     */
    public int selectedIndex;
    private int activeIndex;
    /**
     * Pending highlight target; -1 when no move is waiting for update() phase 3 to apply it.
     */
    private int nextIndex = -1;
    /**
     * Flow that the current dialog chain belongs to, set where it starts: 1 welcome, 2 rules from
     * menu, 3/4 activation prompt from startup/menu, 5/6 version check from startup/menu, 7 gift;
     * 0 when idle.
     */
    private int state;
    public Dialog currentScreen;
    /**
     * Dialog chosen by the constructor; it waits here until update() is in phase 2 and a repaint
     * is due.
     */
    private Dialog nextScreen;
    /**
     * Screen phase run by update(): 0-1 intro, 2 interactive, 3 highlight move, 6 run the active
     * action, 7 finished.
     */
    public int phase;
    /**
     * Compared with elapsedTime; because it is set to elapsedTime itself, each wait ends in the
     * same update() call.
     */
    private long timeoutAt;
    private String rulesText;
    private String[] optionLabels;
    private int[] optionCodes;
    private String[] menuLabels;
    private int[] menuCodes;
    private String productCode;
    private String smsNumber;
    private String contentId;
    private String phoneNumber = "";
    /**
     * Sentinel compared by identity: update() posts it with event 17 and handleMessage recognises
     * it.
     */
    private static final Object playToken = new Object();

    public MenuScreen(GameView canvas, int[] menuActions) {
        super(canvas, 240, 320);
        gameState = host.midlet;
        this.menuActions = menuActions;
        selectedIndex = 0;
        phase = 0;

        // Once `ready` is true, later screens skip the welcome check.
        if (!gameState.ready) {
            gameState.ready = true;
            if (!gameState.activated) {
                // The option labels map through optionCodes in onAction: the single "OK" gives
                // code 3, and Accept/Rules/Exit give codes 0/1/2.
                if (gameState.recordStoreOpen) {
                    optionLabels = new String[]{ "OK" };
                    optionCodes = new int[]{ 3 };
                } else {
                    optionLabels = new String[]{ "Accept", "Rules", "Exit" };
                    optionCodes = new int[]{ 0, 1, 2 };
                }
                nextScreen = screenFor(1);
                state = 1;
            }
        }

        // When no welcome dialog is due, fall back to an activation or version-check prompt.
        if (nextScreen == null) {
            nextScreen = nextPromptScreen();
        }

        // The sentinel is never kept as a pending screen, so update() never hands it to the host.
        if (nextScreen == GameView.NO_OVERLAY) {
            nextScreen = null;
        }
    }

    /**
     * The activation prompt takes precedence over the version check. The state it sets (3 or 5)
     * later routes through continueFlow or continueAfterUpdate, which call this again, so a
     * version check that is also due follows once the activation prompt is answered.
     */
    private Dialog nextPromptScreen() {
        PacmanMidlet app;

        if (((app = gameState).isIndexValid() && PacmanMidlet.currentTime() > app.dailyNextTime) ? true : false) {
            state = 3;
            return screenFor(6);
        } else if (gameState.expiryTime <= PacmanMidlet.currentTime()) {
            state = 5;
            return screenFor(7);
        } else {
            return null;
        }
    }

    public abstract void startPlay();

    /**
     * Any message other than the play token is passed to the widget base.
     */
    public boolean handleMessage(Object payload) {
        if (payload == playToken) {
            startPlay();
            return true;
        }

        return super.handleMessage(payload);
    }

    /**
     * Only the gift flow (state 7) reacts; it reads the recipient number that the user typed into
     * the host's text box.
     */
    public final void onCommand(Command cmd) {
        boolean hadScreen;

        hadScreen = currentScreen != null;
        switch (state) {
        case 7:
            {
                host.resume();
                if (cmd == host.command) {
                    phoneNumber = host.textBox.getString().trim();
                    if (PacmanMidlet.isPhoneNumber(phoneNumber)) {
                        // 43 is the code of '+'; numbers without it get "+48" in front, so
                        // "600111222" becomes "+48600111222".
                        if (phoneNumber.charAt(0) != 43) {
                            phoneNumber = new StringBuffer("+48").append(phoneNumber).toString();
                        }

                        // The destination is computed from PacmanMidlet constants; the body
                        // carries the recipient number, the order tag and activatePrefix. The
                        // outcome arrives in onResult under state 7.
                        gameState.sendSms("Gift sent...", (new StringBuffer()).append((730838369 - PacmanMidlet.decodeBase) / PacmanMidlet.decodeDivisor).toString(), 
                                        (new StringBuffer()).append(phoneNumber).append(":J2MEORDER#PACMAN#PACMAN").append(gameState.activatePrefix).toString(), "Failed try again?");
                        currentScreen = GameView.NO_OVERLAY;
                    } else {
                        // A type-15 dialog; its OK in onAction reopens the number input with the
                        // rejected text prefilled.
                        currentScreen = Dialog.showWithType(host, 15, "Please enter valid digits", Dialog.okOption);
                    }
                } else {
                    // Any other command cancels the gift flow.
                    state = 0;
                    currentScreen = GameView.NO_OVERLAY;
                }
                break;
            }
        }
        // setOverlay(null) is called only if a dialog was showing before, which clears it;
        // otherwise nothing changes.
        if (currentScreen == GameView.NO_OVERLAY) {
            currentScreen = null;
        } else if (currentScreen != null || hadScreen) {
            host.setOverlay(currentScreen);
        }
    }

    private void showMoreGames() {
        gameState.showScreen(4);
    }

    public void showExitConfirm() {
        // In onAction, "Yes" (option 1) sets phase 6.
        host.setOverlay((currentScreen = Dialog.showWithType(host, 5, "Close application?", new String[]{ "No", "Yes" })));
    }

    /**
     * Builds the dialog for a type code. Types that are built inline elsewhere (3, 9, 10, 11, 13,
     * 15, 16) return null here, and callers treat null as no dialog.
     */
    private Dialog screenFor(int screenType) {
        switch (screenType) {
        case 1:
            return Dialog.showWithType(host, screenType, 
                            (new StringBuffer("Welcome to the game. Choose Accept to activate game to full version via SMS. Translated to English by Sample Translator. C 2015 Example Studio SA ")).append(gameState.recordStoreOpen ? "Read Rules for more information" : "Dr. Pacman ").append("\n\nContact: Example Studio S.A. No. 1, 00-000; 00 000 00 00\n\n").toString(), 
                            optionLabels);
        case 2:
            return Dialog.showWithType(host, screenType, rulesText, Dialog.okOption);
        case 6:
            {
                int idx;

                idx = gameState.currentIndex;
                // The message depends on the current activation index.
                return Dialog.showWithType(host, 6, PacmanMidlet.buildActivationMessage(idx), Dialog.yesNoOptions);
            }
        case 7:
            return Dialog.showWithType(host, screenType, "Check for new version.\n\nNeed to connect to the internet", new String[]{ "Connect", "Not Now" });
        case 8:
            return Dialog.showWithType(host, 8, "Internet", Dialog.okOption);
        case 12:
            return Dialog.showWithType(host, 12, "Connect to site?", Dialog.okNotNowOptions);
        case 14:
            return Dialog.showWithType(host, 14, "Send a gift!\n\nAllow the app to send gifts by sms!", Dialog.okNotNowOptions);
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 11:
        case 13:
        case 15:
        case 16:
        default:
            return null;
        }
    }

    /**
     * Accept appears only while isIndexValid() holds. Codes differ from positions (Rules 4 comes
     * after New Version 5), so onAction maps the selected index through menuCodes. selectedItem is
     * a code: with Accept the codes are [0,1,2,3,5,4], so code 4 highlights index 5.
     */
    private Dialog buildMainMenu(int selectedItem) {
        Vector labels;
        Vector values;
        int targetIndex;

        labels = new Vector(9);
        values = new Vector(9);
        if (gameState.isIndexValid()) {
            // On the empty vector this is the same as appending, which puts Accept first.
            labels.insertElementAt("Accept", 0);
            values.insertElementAt(new Integer(0), 0);
        }

        labels.addElement("Gift");
        values.addElement(new Integer(1));
        labels.addElement("More Games");
        values.addElement(new Integer(2));
        labels.addElement("Close");
        values.addElement(new Integer(3));
        labels.addElement("New Version");
        values.addElement(new Integer(5));
        labels.addElement("Rules");
        values.addElement(new Integer(4));
        menuLabels = new String[labels.size()];
        menuCodes = new int[menuLabels.length];

        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = (String) labels.elementAt(i);
            menuCodes[i] = ((Integer) values.elementAt(i)).intValue();
        }

        targetIndex = -1;

        for (int i = 0; i < menuCodes.length; i++) {
            if (menuCodes[i] == selectedItem) {
                targetIndex = i;
                break;
            }
        }

        // A code that is absent, such as 0 without Accept, falls back to the first entry.
        if (targetIndex == -1 && menuCodes.length > 0) {
            targetIndex = 0;
        }
        return Dialog.showOptions(host, "Welcome to the game. Choose Accept to activate game to full version via SMS. Translated to English by Sample Translator. C 2015 Example Studio SA ", menuLabels, targetIndex != -1 ? targetIndex : 0);
    }

    /**
     * Handles the outcome of a send started from a dialog, routed by state.
     */
    public final void onResult(boolean result) {
        boolean hadScreen;

        hadScreen = currentScreen != null;
        switch (state) {
        case 3:
        case 4:
            if (result) {
                PacmanMidlet app;
                long now;

                app = gameState;
                now = PacmanMidlet.currentTime();
                // Success records the purchase time for the current index, moves to the next index
                // and schedules the next prompt 604800000 ms (7 days) later. If the save fails,
                // nothing is shown.
                app.purchaseTimes[app.currentIndex] = now;
                app.advanceIndex();
                app.dailyNextTime = now + 604800000L;
                currentScreen = app.saveWithRetry(false) ? continueFlow() : GameView.NO_OVERLAY;
            } else {
                // Failure defers the prompt through extendDaily before continuing.
                currentScreen = gameState.extendDaily() ? continueFlow() : GameView.NO_OVERLAY;
            }
            break;
        case 5:
        case 6:
            if (result) {
                currentScreen = gameState.extendTrial(2) ? Dialog.showWithType(host, 11,
                                "Uda\u0142o si\u0119, nied\u0142ugo otrzymasz wiadomo\u015b\u0107 (zak\u0142adk\u0119 WAP Push) z linkiem do nowej wersji.\n\nUWAGA: pami\u0119taj by przy instalacji wybra\u0107 by zachowano dane! Inaczej przepadnie Twoja zapisana gra...",
                                Dialog.okOption) : GameView.NO_OVERLAY;
            } else {
                // Failure in the version flow offers to connect to the site (type 12).
                currentScreen = screenFor(12);
            }
            break;
        case 7:
            // A type-16 dialog; its OK in onAction resets state to 0.
            currentScreen = Dialog.showWithType(host, 16, result ? "A link will be delivered soon" : "Gifts are not free :(", Dialog.okOption);
            break;
        default:
            currentScreen = null;
            break;
        }

        if (currentScreen == GameView.NO_OVERLAY) {
            currentScreen = null;
        } else if (currentScreen != null || hadScreen) {
            host.setOverlay(currentScreen);
        }
    }

    /**
     * Receives the response of a postRequest, routed by state.
     */
    public final void onData(byte[] payload) {
        boolean hadScreen;

        hadScreen = currentScreen != null;
        switch (state) {
        case 1:
        case 2:
            if (payload != null && payload.length != 0) {
                rulesText = PacmanMidlet.decodeUtf8(payload);
                currentScreen = screenFor(2);
            } else {
                // A null or empty rules download shows the address in a type-3 dialog. Its OK
                // returns to the welcome dialog or to the menu.
                currentScreen = Dialog.showWithType(host, 3, "http://game-site.example/regulamin.txt",  Dialog.okOption);
            }
            break;
        case 5:
        case 6:
            // In the version check, null counts as a failure and an empty body means no update.
            // Any other body must be "a#b#c", which gives productCode "a", contentId "b" and
            // smsNumber "c". A missing '#' is treated like a failure.
            if (payload == null) {
                currentScreen = gameState.extendTrial(0) ? screenFor(8) : GameView.NO_OVERLAY;
            } else if (payload.length == 0) {
                currentScreen = gameState.extendTrial(1) ? Dialog.showWithType(host, 9, "You have the latest version", Dialog.okOption) : GameView.NO_OVERLAY;
            } else {
                String response;
                int firstSep;
                String directUrl;
                int secondSep;

                response = new String(payload);
                firstSep = response.indexOf('#');
                if (firstSep < 0) {
                    currentScreen = gameState.extendTrial(0) ? screenFor(8) : GameView.NO_OVERLAY;
                    break;
                }

                productCode = response.substring(0, firstSep);
                directUrl = response.substring(firstSep + 1);
                secondSep = directUrl.indexOf('#');
                if (secondSep < 0) {
                    currentScreen = gameState.extendTrial(0) ? screenFor(8) : GameView.NO_OVERLAY;
                    break;
                }

                contentId = directUrl.substring(0, secondSep);
                // Everything after the second '#' becomes the number, including any further '#'.
                smsNumber = directUrl.substring(secondSep + 1, directUrl.length());
                currentScreen = Dialog.showWithType(host, 10, 
                                (new StringBuffer("SMS to get new version ")).append(smsNumber).append(" o content ").append(contentId).append(" koszt 0,00z\u0142).\n\nSMS...").toString(), Dialog.okNotNowOptions);
            }
            break;
        default:
            currentScreen = null;
            break;
        }

        if (currentScreen == GameView.NO_OVERLAY) {
            currentScreen = null;
        } else if (currentScreen != null || hadScreen) {
            host.setOverlay(currentScreen);
        }
    }

    /**
     * Downloads the rules once and reuses the cached text afterwards. While the request is pending
     * it returns the sentinel, and onData later shows the text.
     */
    private Dialog loadRules() {
        if (rulesText == null) {
            gameState.postRequest("Downloading license", "http://game-site.example/regulamin.txt", (byte[]) null, "http://game-site.example/regulamin.txt.");
            return GameView.NO_OVERLAY;
        } else {
            return screenFor(2);
        }
    }

    /**
     * Both branches reset state. Startup (state 3) goes on to the next prompt; the menu path
     * returns to the menu with Accept highlighted.
     */
    private Dialog continueFlow() {
        if (state == 3) {
            state = 0;
            return nextPromptScreen();
        } else {
            state = 0;
            return buildMainMenu(0);
        }
    }

    /**
     * Same as continueFlow for the version flow, returning to the menu with New Version
     * highlighted.
     */
    private Dialog continueAfterUpdate() {
        if (state == 5) {
            state = 0;
            return nextPromptScreen();
        } else {
            state = 0;
            return buildMainMenu(5);
        }
    }

    /**
     * Handles the user's choice on currentScreen, which must not be null, by switching on the
     * dialog type. Unlike the other callbacks, this always calls setOverlay unless the result is
     * the sentinel.
     */
    public final void onAction(Object action) {
        switch (currentScreen.type) {
        case 1:
            switch (optionCodes[currentScreen.getSelectedOption()]) {

            // Accept, OK
            case 0:
            case 3:
            {
                 state = 0;
                 // If initRecord fails, nothing is shown.
                 currentScreen = gameState.initRecord() ? nextPromptScreen() : GameView.NO_OVERLAY;
                 break;
            }

            case 1:
                currentScreen = loadRules();
                break;

            case 2:
                state = 0;
                currentScreen = null;
                // Posts the same event that update() posts for action 4.
                gameState.postEvent(10, null);
                break;
            }
            break;
        case 2:
        case 3:
            // After the rules dialog or its failure dialog, the welcome flow shows the welcome
            // again; otherwise the menu opens with Rules highlighted.
            if (state == 1) {
                currentScreen = screenFor(1);
            } else {
                state = 0;
                currentScreen = buildMainMenu(4);
            }
            break;
        case 4:
            switch (menuCodes[currentScreen.getSelectedOption()]) {

            case 0: // Accept
                state = 4;
                currentScreen = screenFor(6);
                break;

            case 1: // Gift
                state = 7;
                currentScreen = screenFor(14);
                break;

            case 2: // More Games
                currentScreen = GameView.NO_OVERLAY;
                // The overlay is cleared before switching screens.
                host.setOverlay(null);
                showMoreGames();
                break;

            case 3:
            default:
                // Close and unknown codes simply dismiss the menu.
                currentScreen = null;
                break;

            case 4: // Rules
                state = 2;
                currentScreen = loadRules();
                break;

            case 5: // new version
                state = 6;
                currentScreen = screenFor(7);
                break;
            }
            break;

        case 5:
            if (currentScreen.getSelectedOption() == 1) {
                // Phase 6 makes update() run the action at activeIndex.
                phase = 6;
            }
            currentScreen = null;
            break;

        case 6:
            if (currentScreen.getSelectedOption() == 0) {
                int idx;

                idx = gameState.currentIndex;
                // The SMS target is computed from categoryValues for the current index; the body
                // is "START " + category name + activateSuffix. The outcome returns in onResult
                // under state 3 or 4.
                gameState.sendSms("Saving...",
                        (new StringBuffer()).append((PacmanMidlet.categoryValues[idx] - PacmanMidlet.decodeBase)
                                / PacmanMidlet.decodeDivisor).toString(), (new StringBuffer(
                                "START ")).append(PacmanMidlet.categoryNames[idx])
                                .append(gameState.activateSuffix).toString(), 
                                "Unable to save. Retry?");
                currentScreen = GameView.NO_OVERLAY;
            } else {
                currentScreen = gameState.extendDaily() ? continueFlow() : GameView.NO_OVERLAY;
            }
            break;

        case 7:
            if (currentScreen.getSelectedOption() == 0) {
                // The response arrives in onData under state 5 or 6.
                gameState.postRequest("New version...", "http://www.updates.example/catalogue/IsUpdate.aspx?id=APP_ID", (byte[])null, "An error has occured");
                currentScreen = GameView.NO_OVERLAY;
            } else {
                // "Not Now" defers the check through extendTrial(3) and continues, unless that
                // call fails.
                currentScreen = gameState.extendTrial(3) ? continueAfterUpdate() : GameView.NO_OVERLAY;
            }
            break;

        case 8:
        case 9:
        case 11:
        case 13:
            // Informational dialogs in the version flow all continue the same way.
            currentScreen = continueAfterUpdate();
            break;

        case 10:
            if (currentScreen.getSelectedOption() == 0) {
                // Orders through the number parsed in onData; the outcome arrives in onResult
                // under state 5 or 6.
                gameState.sendSms("Order new version", smsNumber,  (new StringBuffer("J2MEORDER#")).append(contentId).append("#PACMAN").append(gameState.activatePrefix).toString(), "Failed try again?");
                currentScreen = GameView.NO_OVERLAY;
            } else {
                currentScreen = screenFor(12);
            }
            break;

        case 12:
            if (currentScreen.getSelectedOption() == 0) {
                // If the URL cannot be opened, a type-13 dialog with the SMS details is shown
                // instead. Its OK continues through continueAfterUpdate.
                if (!gameState.openUrl(productCode)) {
                    currentScreen = gameState.extendTrial(0) ? Dialog.showWithType(host, 13, 
                                    (new StringBuffer("WAP SMS ")).append(contentId).append(" to number ").append(smsNumber).append(" cost 0,00z\u0142").toString(), 
                                    Dialog.okOption) : GameView.NO_OVERLAY;
                } else {
                    currentScreen = null;
                }
            } else {
                currentScreen = gameState.extendTrial(2) ? continueAfterUpdate() : GameView.NO_OVERLAY;
            }
            break;

        case 14:
        case 15:
            // On type 14, "Not Now" cancels the gift. OK there, or any press on 15, opens the
            // number input prefilled with the last number, and the entry comes back through
            // onCommand.
            if (currentScreen.type != 15 && currentScreen.getSelectedOption() != 0) {
                state = 0;
                currentScreen = null;
            } else {
                host.setOverlay(null);
                gameState.showNumberInput();
                host.textBox.setString(phoneNumber);
                currentScreen = GameView.NO_OVERLAY;
            }
            break;
            
        case 16:
            state = 0;
            currentScreen = null;
            break;

        default:
            currentScreen = null;
            break;
        }

        if (currentScreen == GameView.NO_OVERLAY) {
            currentScreen = null;
        } else {
            host.setOverlay(currentScreen);
        }
    }

    public boolean handleKey(int type, int keyCode) {
        // Only while idle and no dialog is shown or pending
        if (phase == 2 && currentScreen == null && nextScreen == null) {
            // Move the selection
            if (keyCode == -2 || keyCode == -1) {
                if (type != 1) {
                    if (selectedIndex == -1) {
                        // The first move with nothing highlighted picks the first or the last
                        // entry.
                        selectedIndex = keyCode == -2 ? 0 : menuActions.length - 1;
                    } else {
                        // The move is only queued; update() applies it through phase 3.
                        nextIndex = (menuActions.length + selectedIndex + (keyCode == -2 ? 1 : -1)) % menuActions.length;
                    }
                }
            // Run the selected action
            } else if (keyCode == -5 && type == 0 && selectedIndex != -1) {
                // Phase 6 in update() reads activeIndex, not selectedIndex.
                activeIndex = selectedIndex;
                switch (menuActions[selectedIndex]) {
                case 0:
                    // Play skips straight to phase 6, where update() posts the play token.
                    phase = 6;
                    break;

                // Main menu
                case 1:
                    // The menu opens with Accept highlighted if it is offered, otherwise Gift.
                    host.setOverlay(currentScreen = buildMainMenu(gameState.isIndexValid() ? 0 : 1));
                    break;

                // Gift
                case 2:
                    state = 7; 
                    host.setOverlay(currentScreen = screenFor(14));
                    break;

                case 3:
                    showMoreGames();
                    break;

                // Ask to exit
                case 4:
                    showExitConfirm();
                    break;

                default:
                    break;
                }
            }
        }

        // Keys are never reported as consumed.
        return false;
    }

    public boolean update() {
        int newPhase;

        newPhase = -1;
        // Cases 0, 2 and 4 fall through on purpose. Since timeoutAt is set to elapsedTime, phase 0
        // reaches 2 in one call, and a queued move is applied in the same call that sees it.
        switch (phase) {
        case 0:
            timeoutAt = elapsedTime;
            newPhase = 1;

        case 1:
            if (elapsedTime >= timeoutAt) {
                newPhase = 2;
            }
            break;

        case 2:
            // A pending dialog is handed over only when a repaint is due, and only through
            // host.pendingOverlay.
            if (needsRepaint && nextScreen != null) {
                host.pendingOverlay = currentScreen = nextScreen;
                nextScreen = null;
            }

            if (nextIndex != -1) {
                timeoutAt = elapsedTime;
                newPhase = 3;

            } else {
                break;
            }

        case 3:
            if (elapsedTime >= timeoutAt) {
                selectedIndex = nextIndex;
                nextIndex = -1;
                newPhase = 2;
            }
            break;

        case 4:
            timeoutAt = elapsedTime;
            newPhase = 5;

        case 5:
            if (elapsedTime >= timeoutAt) {
                newPhase = 6;
            }
            break;

        case 6:
            switch (menuActions[activeIndex]) {
            case 0:
                // The token returns to handleMessage, which calls startPlay.
                gameState.postEvent(17, playToken);
                break;

            case 4:
                gameState.postEvent(10, null);
                break;

            default:
                break;
            }

            // Phase 7 has no case, so the screen stays inert afterwards.
            newPhase = 7;
            break;

        default:
            break;
        }

        if (newPhase != -1) {
            phase = newPhase;
        }

        return false;
    }
}
