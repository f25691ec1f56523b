package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.Test;

/**
 * Pausing the app, going back to the menu and ending the Activity save the board or the
 * map; choosing the mode again resumes it (state 102); Game reset erases the mode's records.
 */
public class SaveResumeTest extends GameTest {
    private static final byte[] ERASED = { 0, 0, 0, 1, 1 };

    /** Record id of the game store ("" by name), as the engine keeps it; null if missing. */
    static byte[] record(int id) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("readStore", String.class);
            m.setAccessible(true);
            byte[][] records = (byte[][]) m.invoke(null, "");
            return records == null || id > records.length ? null : records[id - 1];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no shot flies and no bubble pops or falls, opens the pause menu and returns the collected bubbles. */
    private long[] pause(BubbleGame board) throws InterruptedException {
        until("the board settles", () -> {
            if (board.state != 1)
                return false;
            for (int row = 0; row < 18; row++)
                for (int col = 0; col < 8; col++)
                    if (board.anim[row][col] >= 3 && board.anim[row][col] <= 5 || board.anim[row][col] == 9)
                        return false;
            return true;
        });
        tap(895, 1725);
        dialog(52);
        return BubbleGame.collected.clone();
    }

    /** A resumed board: another instance with the points and collected bubbles it was left with. */
    private void assertResumed(BubbleGame left, long points, long[] collected) {
        BubbleGame board = (BubbleGame) game.screen;
        assertNotSame(left, board);
        assertEquals(points, board.points);
        assertArrayEquals(collected, BubbleGame.collected);
    }

    @Test
    public void theNeverendingBoardResumes() throws InterruptedException {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        clear(board);
        until("points", () -> board.points > 0);
        long[] collected = pause(board);
        long points = board.points;
        assertArrayEquals(ERASED, record(7));

        controller.pause();
        assertEquals(0, record(7)[4]);
        assertTrue(record(7).length > 1000);
        controller.resume();

        restart();
        title();
        tap(540, 726);
        until("the board again", () -> game.screen instanceof BubbleGame);
        assertResumed(board, points, collected);

        BubbleGame resumed = (BubbleGame) game.screen;
        clear(resumed);
        until("more points", () -> resumed.points > points);
        collected = pause(resumed);
        long morePoints = resumed.points;
        choose(3);
        title();
        tap(540, 726);
        until("the board again", () -> game.screen instanceof BubbleGame);
        assertResumed(resumed, morePoints, collected);
    }

    /** A damaged game store can't be saved to: Back to menu still reaches the title. */
    @Test
    public void aDamagedStoreStillLeavesTheBoard() throws Exception {
        title();
        seen();
        pause((BubbleGame) mode(1));
        Files.write(Logger.storeFile("").toPath(), new byte[] { 0, 0, 0, 7 }); // 7 records, cut off
        choose(3);
        title();
    }

    /**
     * Game reset [62] from the pause menu [51]: No goes back to the menu, Yes erases the board and
     * the map and goes to the title, where Play asks for a mode at once (the intro stays seen).
     * The new map is saved on leaving the app and resumes.
     */
    @Test
    public void gameResetErasesAndTheMapResumes() throws InterruptedException {
        title();
        seen();
        mode(2);
        board(0);
        controller.pause();
        controller.resume();
        assertEquals(0, record(3)[4]);

        tap(895, 1725);
        dialog(51);
        assertSame(GameScreen.pauseOptions, game.menuItems);
        assertArrayEquals(new String[] { "Continue", "Change mode", "Game reset", "Back to menu", "Sound OFF" }, game.menuItems);
        choose(2);
        dialog(62);
        choose(0);
        dialog(51);
        choose(2);
        dialog(62);
        choose(1);
        title();
        assertEquals(0, GameScreen.settings.difficulty);
        assertArrayEquals(ERASED, record(3));
        assertArrayEquals(ERASED, record(2));
        tap(540, 726);
        dialog(50);
        assertNull(field(game.screen, "dialog"));
        choose(2);
        until("a new map", () -> game.screen instanceof GameScreen2 && phase() == 2);
        GameScreen2 fresh = (GameScreen2) game.screen;
        assertEquals(0, fresh.levelIndex);
        tap(cell(6)[0], cell(6)[1]);
        until("cell 7 selected", () -> fresh.levelIndex == 6);

        restart();
        title();
        tap(540, 726);
        until("the map again", () -> game.screen instanceof GameScreen2);
        assertNotSame(fresh, game.screen);
        assertEquals(100, game.state);
        assertEquals(6, ((GameScreen2) game.screen).levelIndex);
    }
}
