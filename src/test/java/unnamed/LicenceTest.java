/*
 * Walks the licence flow of the shared MIDlet in name order: the rules from the welcome,
 * acceptance with a refused activation SMS, the update check from the menu, a gift SMS and an
 * unreachable update check. start launches the emulator only on first use, so each test continues
 * from the screens and dialogs the previous one left. Test e begins with dialog 16 still shown
 * from test d.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.ctsms.pacman.PacmanMidlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** The welcome, the activation prompt, the update check and the gift, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {
    @Test
    public void a_rulesAreDownloadedAndShownFromTheWelcome() throws Exception {
        start();
        // Option 1 of the welcome (type 1) opens dialog 2, and confirming that leads back to the
        // welcome, which stays unaccepted.
        choose(1, 1);
        dialog(2);
        choose(2, 0);
        dialog(1);
        assertFalse(midlet.activated);
    }

    @Test
    public void b_acceptThenARefusedActivationSmsPostponesThePromptADay() throws Exception {
        start();
        choose(1, 0);
        assertTrue(midlet.activated);
        choose(6, 0);
        choose(0, 1);
        until("the menu without dialogs", () -> !midlet.canvas.hasOverlay() && midlet.state == 0);
        assertTrue(midlet.isIndexValid());
        // The gap from now to dailyNextTime must be one day, 86,400,000 ms, less at most 400 s
        // spent since it was set.
        long day = midlet.dailyNextTime - PacmanMidlet.currentTime();
        assertTrue(day > 86000000L && day <= 86400000L);
    }

    @Test
    public void c_newVersionFromTheMenuFindsTheLatestVersion() throws Exception {
        start();
        press(DOWN);
        until("the second row", () -> midlet.mainMenu.selectedIndex == 1);
        press(FIRE);
        choose(4, 4);
        choose(7, 0);
        choose(9, 0);
        assertEquals(4, dialog(4).getSelectedOption());
        // The expiry must lie more than 29 days (29 × 86,400,000 ms) from now.
        assertTrue(midlet.expiryTime - PacmanMidlet.currentTime() > 29 * 86400000L);
        choose(4, 5);
    }

    @Test
    public void d_aGiftToAnInvalidNumberAsksAgainAndAValidOneIsRefused() throws Exception {
        start();
        until("no dialog", () -> !midlet.canvas.hasOverlay());
        press(DOWN);
        until("the third row", () -> midlet.mainMenu.selectedIndex == 2);
        press(FIRE);
        choose(14, 0);
        until("the number box", () -> midlet.canvas.textBox != null && midlet.canvas.textBox.isShown());
        // Submitting is done by calling commandAction directly with the canvas's command and box,
        // as the box's soft key would.
        midlet.canvas.textBox.setString("12345");
        midlet.canvas.commandAction(midlet.canvas.command, midlet.canvas.textBox);
        choose(15, 0);
        until("the number box again", () -> midlet.canvas.textBox.isShown());
        // After dialog 15 the box comes back holding the rejected text, ready for a correction.
        assertEquals("12345", midlet.canvas.textBox.getString());
        midlet.canvas.textBox.setString("601234567");
        midlet.canvas.commandAction(midlet.canvas.command, midlet.canvas.textBox);
        choose(0, 1);
        dialog(16);
    }

    @Test
    public void e_anUpdateCheckWithoutAnAnswerAsksAgainThenShowsInternet() throws Exception {
        choose(16, 0);
        until("no dialog", () -> !midlet.canvas.hasOverlay());
        System.setProperty("http.proxyPort", "1"); // the web stand-in out of reach
        press(UP);
        until("the second row", () -> midlet.mainMenu.selectedIndex == 1);
        press(FIRE);
        choose(4, 4);
        choose(7, 0);
        choose(0, 0);
        choose(0, 1);
        choose(8, 0);
        dialog(4);
    }
}
