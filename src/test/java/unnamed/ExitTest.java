/*
 * Drives the shared emulated MIDlet by keys through More Games and then the exit screen. Test b
 * starts from the main menu, with row 3 still selected, that test a leaves behind, so the name
 * order must be kept.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** More Games, then the exit screen's Back and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @Test
    public void a_moreGamesOrderIsRefusedAndBackReturnsToTheMenu() throws Exception {
        startPastTheWelcome();
        press(DOWN, DOWN, DOWN);
        // selectedIndex counts from 0, so three DOWN presses from the top row land on 3.
        until("the fourth row", () -> midlet.mainMenu.selectedIndex == 3);
        press(FIRE);
        screen(GameListScreen.class);
        press(UP, FIRE, FIRE);
        choose(1, 0);
        choose(0, 1);
        choose(3, 0);
        press(RIGHT_SOFT, RIGHT_SOFT);
        screen(MainMenu.class);
    }

    @Test
    public void b_theExitScreensBackReturnsAndExitEndsTheMidlet() throws Exception {
        press(DOWN);
        // One more DOWN from index 3, where test a left the selection, reaches 4.
        until("the last row", () -> midlet.mainMenu.selectedIndex == 4);
        press(FIRE);
        choose(5, 1);
        screen(ExitScreen.class);
        press(RIGHT_SOFT);
        screen(MainMenu.class);
        // FIRE is sent only once the menu's phase is 2, the state the test waits for as taking
        // keys, so the press is not lost.
        until("keys", () -> ((MainMenu) midlet.canvas.currentScreen).phase == 2);
        press(FIRE);
        choose(5, 1);
        screen(ExitScreen.class);
        press(LEFT_SOFT);
        // The end is detected when MIDletBridge no longer reports this instance as the current
        // MIDlet.
        until("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
