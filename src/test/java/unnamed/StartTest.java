/*
 * Launches the shared MIDlet and checks that the welcome dialog is shown over the main menu.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void startShowsTheWelcomeOverTheMainMenu() throws Exception {
        Phone.start();
        Phone.dialog(1);
        assertTrue(Phone.midlet.canvas.currentScreen instanceof MainMenu);
    }
}
