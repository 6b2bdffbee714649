package unnamed;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pl.ctsms.pacman.PacmanMidlet;
import stubs.WebStandIn;

import static org.junit.Assert.fail;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives it by keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static PacmanMidlet midlet;

    static PacmanMidlet start() throws Exception {
        if (midlet == null) {
            WebStandIn.start(new File("stubs/web"));
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                PacmanMidlet.class.getName() });
            until("the main menu", () -> MIDletBridge.getCurrentMIDlet() instanceof PacmanMidlet
                && ((PacmanMidlet) MIDletBridge.getCurrentMIDlet()).canvas.currentScreen instanceof MainMenu);
            midlet = (PacmanMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Accepts the welcome and declines the activation prompt: the main menu takes keys. */
    static void startPastTheWelcome() throws Exception {
        start();
        choose(1, 0);
        choose(6, 1);
        until("the menu", () -> !midlet.canvas.hasOverlay() && midlet.state == 0);
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            midlet.canvas.keyPressed(code);
            midlet.canvas.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Waits for a shown dialog of that type. */
    static Dialog dialog(int type) throws InterruptedException {
        until("dialog " + type, () -> midlet.canvas.currentOverlay != null && midlet.canvas.currentOverlay.type == type
            && midlet.canvas.currentOverlay == midlet.canvas.pendingOverlay);
        return midlet.canvas.currentOverlay;
    }

    /** Picks option n of the shown dialog of that type. */
    static void choose(int type, int option) throws InterruptedException {
        dialog(type);
        for (int i = 0; i < option; i++) {
            press(RIGHT);
            Thread.sleep(300); // the option slides over 200 ms before the next step counts
        }
        press(FIRE);
    }

    static Widget screen(Class<?> type) throws InterruptedException {
        until(type.getSimpleName(), () -> type.isInstance(midlet.canvas.currentScreen) && midlet.state == 0);
        return midlet.canvas.currentScreen;
    }
}
