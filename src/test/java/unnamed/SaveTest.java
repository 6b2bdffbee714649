/*
 * Checks that a paused game is written to record 1 of the "save" record store, and that the
 * GameBoard stream constructor reads it back with the same fields. It then checks that game over
 * ranks the score into the best results and resets the board for a new game. Both tests use the
 * shared MIDlet and PlayTest's board helpers, and test b continues from the game test a resumes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @Test
    public void a_pausingSavesTheGameAsItIsReadBackAtStart() throws Exception {
        startPastTheWelcome();
        press(FIRE);
        screen(GameScreen.class);
        choose(3500, 0);
        GameBoard board = PlayTest.setUp(1, 1);
        press(LEFT);
        // Score 20 is two dots at 10 each, counted from a score of 0.
        until("two dots eaten", () -> board.score == 20);
        // As the phone does: another screen comes up, then the MIDlet is paused.
        midlet.canvas.display.setCurrent(new Form("Call"));
        until("the game hidden", () -> !midlet.canvas.visible);
        // pauseApp is called only after the canvas reports it is no longer visible, which keeps
        // the order the phone uses.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Record 1 holds the whole board, so decoding its bytes alone must reproduce the running
        // board's fields.
        GameBoard saved = new GameBoard(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(20, saved.score);
        assertEquals(board.level, saved.level);
        assertEquals(board.lives, saved.lives);
        assertArrayEquals(board.tiles, saved.tiles);
        assertArrayEquals(board.houseTimers, saved.houseTimers);
        assertArrayEquals(board.entityCol, saved.entityCol);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // startApp leads to dialog 3600, and its option 1 continues the game for test b.
        choose(3600, 1);
    }

    @Test
    public void b_gameOverRanksTheScoreAndStartsANewGame() throws Exception {
        GameBoard board = PlayTest.farDot(PlayTest.setUp());
        synchronized (board.lock) {
            // A score of 4000 against 5000, 3000 and 100 must be inserted at index 1, shifting the
            // list to 5000, 4000, 3000, 100.
            board.scores[0] = 5000;
            board.scores[1] = 3000;
            board.scores[2] = 100;
            board.score = 4000;
            board.playCount = 2;
            board.lives = 1;
        }
        press(LEFT);
        until("the player at the wall", () -> board.entityCol[4] == 6);
        synchronized (board.lock) {
            board.entityCol[3] = board.entityCol[4];
            board.entityRow[3] = board.entityRow[4];
            board.entityMode[3] = 3;
            board.houseTimers[3] = -1;
        }
        choose(2100, 3);
        screen(HighScoreScreen.class);
        Thread.sleep(500);
        // All four rows are drawn above Back: the header's separator and one below each row.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image shown = (Image) buffer.get(midlet.canvas);
        int[] column = new int[320];
        shown.getRGB(column, 0, 1, 120, 0, 1, 320);
        int separators = 0;
        for (int y = 1; y < 320; y++) {
            // With alpha masked off, a separator begins at each y with colour 14518425 whose pixel
            // above has another colour; the header's separator plus four rows gives 5.
            separators += (column[y] & 0xFFFFFF) == 14518425 && (column[y - 1] & 0xFFFFFF) != 14518425 ? 1 : 0;
        }
        assertEquals(5, separators);
        assertArrayEquals(new int[] { 5000, 4000, 3000, 100 }, new int[] { board.scores[0], board.scores[1],
            board.scores[2], board.scores[3] });
        assertEquals(1, board.highlightIndex);
        // The ranked entry records level 1 and a positive time, while the board itself is reset to
        // level 1, 3 lives and score 0.
        assertEquals(1, board.levels[1]);
        assertTrue(board.times[1] > 0);
        assertEquals(1, board.level);
        assertEquals(3, board.lives);
        assertEquals(0, board.score);
        press(RIGHT_SOFT);
        screen(LevelIntroScreen.class);
    }
}
