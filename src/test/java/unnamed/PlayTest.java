/*
 * Plays one game of the shared MIDlet in name order, editing the board directly so that each
 * outcome follows from a single key press. setUp waits for an active game screen with no dialog,
 * holds the four ghosts in their house, clears tile values 1, 2 and 11 to 20, and lays chosen
 * tiles left of entity 4, the player. farDot adds one remote dot, so that eating the laid items
 * does not end the level. Later tests reuse midlet.saveData and the screen the previous test left.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** One game from the main menu's Play: scoring, a lost life, a locked level, the next level and the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /** Ghosts held in their house, every item cleared, then the given items put left of the player. */
    static GameBoard setUp(int... itemsToTheLeft) throws Exception {
        GameBoard board = midlet.saveData;
        until("a halted game", () -> midlet.canvas.currentScreen instanceof GameScreen
            && ((GameScreen) midlet.canvas.currentScreen).isActive() && !midlet.canvas.hasOverlay());
        // Every board edit in these tests is made while holding board.lock.
        synchronized (board.lock) {
            for (int i = 0; i < 4; i++) {
                // A large timer for each of the four ghosts keeps them held for the span of a
                // test.
                board.houseTimers[i] = 600000;
            }
            for (int i = 0; i < board.tiles.length; i++) {
                // && binds tighter than ||, so the last part reads as 11 <= t <= 20.
                if (board.tiles[i] == 1 || board.tiles[i] == 2 || board.tiles[i] >= 11 && board.tiles[i] <= 20) {
                    board.tiles[i] = 0;
                }
            }
            board.dotsLeft = 0;
            board.keysLeft = 0;
            // The player's cell is row × width + col, and item i goes i + 1 cells to its left;
            // setUp(1, 2, 1, 1) fills cell − 1 to cell − 4.
            int cell = board.entityRow[4] * board.width + board.entityCol[4];
            for (int i = 0; i < itemsToTheLeft.length; i++) {
                board.tiles[cell - 1 - i] = (byte) itemsToTheLeft[i];
                // Only values up to 2 count in dotsLeft, so with it reset to 0 the level ends when
                // the last laid dot is eaten, unless farDot adds one.
                board.dotsLeft += itemsToTheLeft[i] <= 2 ? 1 : 0;
            }
        }
        return board;
    }

    /** A dot far away keeps the level going. */
    static GameBoard farDot(GameBoard board) {
        synchronized (board.lock) {
            // width + 6 is column 6 of row 1, away from the player's path.
            board.tiles[board.width + 6] = 1;
            board.dotsLeft++;
        }
        return board;
    }

    @Test
    public void a_dotsPillsAndFrightenedGhostsScore() throws Exception {
        startPastTheWelcome();
        press(FIRE);
        screen(LevelIntroScreen.class);
        screen(GameScreen.class);
        choose(3500, 0);
        GameBoard board = farDot(setUp(1, 2, 1, 1));
        int score = board.score;
        press(LEFT);
        // A 1 and a 2 together give 60; SaveTest shows two 1s give 20, so a 1 is worth 10 and a 2
        // is worth 50.
        until("a dot and a pill eaten", () -> board.score == score + 60);
        assertEquals(12, board.entityMode[4]);
        until("the player at the wall", () -> board.entityCol[4] == 6);
        synchronized (board.lock) {
            // Ghost 3 is put on the player's cell with mode 5; the score must then rise at least
            // 200 beyond the 60 already gained.
            board.entityCol[3] = board.entityCol[4];
            board.entityRow[3] = board.entityRow[4];
            board.entityMode[3] = 5;
        }
        until("a ghost eaten", () -> board.score >= score + 260);
    }

    @Test
    public void b_aGhostTakesALifeAndTheLevelRestarts() throws Exception {
        GameBoard board = midlet.saveData;
        int lives = board.lives;
        synchronized (board.lock) {
            board.entityCol[3] = board.entityCol[4];
            board.entityRow[3] = board.entityRow[4];
            // Here ghost 3 gets mode 3 and a house timer of −1 instead, and meeting the player
            // this way costs a life.
            board.entityMode[3] = 3;
            board.houseTimers[3] = -1;
        }
        until("the life lost", () -> board.lives == lives - 1);
        assertEquals(13, board.entityMode[4]);
        until("the restart", () -> board.entityMode[4] == 11 && ((GameScreen) midlet.canvas.currentScreen).isActive());
        // After the restart, the player's cell (row × width + col) must equal its entityStarts
        // entry.
        assertEquals(board.entityStarts[4], board.entityRow[4] * board.width + board.entityCol[4]);
    }

    @Test
    public void c_withoutAKeyTheLevelIsLockedAndARefusedPurchaseRestartsIt() throws Exception {
        GameBoard board = setUp(1);
        press(LEFT);
        choose(2400, 0);
        choose(0, 1);
        // dotsLeft returning to 244 shows that the level was laid out again, still on level 1 and
        // with neither flag 256 nor 8 set.
        until("the level restarted", () -> board.dotsLeft == 244);
        assertEquals(1, board.level);
        assertFalse(board.hasAnyFlag(256 | 8));
    }

    @Test
    public void d_withTheKeyTheNextLevelsIntroFollows() throws Exception {
        // 16 sits one cell left with a dot behind it; only the dot counts in dotsLeft (16 > 2), so
        // eating both ends the level with the 16 collected.
        GameBoard board = setUp(16, 1);
        press(LEFT);
        LevelIntroScreen intro = (LevelIntroScreen) screen(LevelIntroScreen.class);
        assertEquals(2, board.level);
        assertTrue(intro != null);
    }

    @Test
    public void e_showingTheGameAgainPostsOneQueuedMessageAndKeepsTheRest() throws Exception {
        GameBoard board = setUp();
        Thread.sleep(1000); // the game's slide in ends and the show's own message is handled
        board.push(GameScreen.SCORE_EVENT);
        board.push(GameScreen.LEVEL_EVENT);
        // Event 17 with Widget.resumeToken is posted as the game's showing would be; one queued
        // message must then leave the queue.
        midlet.postEvent(17, Widget.resumeToken);
        until("a message posted", () -> board.messages.size() < 2);
        // The extra 300 ms lets a second post show up if one were made.
        Thread.sleep(300);
        assertEquals(1, board.messages.size());
        // The later-pushed LEVEL_EVENT is the one taken, so SCORE_EVENT remains at the head.
        assertTrue(board.messages.peek() == GameScreen.SCORE_EVENT);
    }

    @Test
    public void f_aKeyHeldWhileThePhoneIsTurnedDoesNotStopTheGameTurnedBack() throws Exception {
        farDot(setUp());
        midlet.canvas.keyPressed(LEFT);
        // Turning to 320×240 while LEFT is held pauses the game; LEFT is released only after
        // turning back, and the game must still resume.
        midlet.canvas.sizeChangedMainApp(320, 240);
        until("the game paused", () -> midlet.canvas.paused);
        Thread.sleep(1000); // past the key's repeat delay
        midlet.canvas.sizeChangedMainApp(240, 320);
        midlet.canvas.keyReleased(LEFT);
        until("the game going on", () -> !midlet.canvas.paused);
        press(RIGHT_SOFT);
        // RIGHT_SOFT leaves dialog 3600 shown for test g.
        dialog(3600);
    }

    @Test
    public void g_refusingAddLifeAfterTheLastLifeEndsTheGameInBestResults() throws Exception {
        GameBoard board = midlet.saveData;
        synchronized (board.lock) {
            board.lives = 0;
            board.keysLeft = 1;
        }
        // With 0 lives, this path leads to dialog 0, whose option 1 refuses the added life, so the
        // game ends on the best results.
        choose(3600, 0);
        choose(2100, 0);
        choose(0, 1);
        screen(HighScoreScreen.class);
        // A highlightIndex of 0 or more means the final score was given a row.
        assertTrue(board.highlightIndex >= 0);
    }
}
