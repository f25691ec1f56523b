package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J16: pausing the app, going back to the menu and ending the Activity save the board or the
 * map; choosing the mode again resumes it (state 102); Game reset erases the mode's records.
 */
public class SaveResumeTest extends BoardPlay {
    private static final byte[] ERASED = { 0, 0, 0, 1, 1 };

    /** Settles the board and opens its pause menu; returns the collected bubbles then. */
    private long[] pause(BubbleGame board) throws InterruptedException {
        settle(board);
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
        BubbleGame board = neverending();
        play(board, "points", () -> board.points > 0);
        long[] collected = pause(board);
        long points = board.points;
        assertArrayEquals(ERASED, record(7));

        controller.pause();
        assertEquals(0, record(7)[4]);
        assertTrue(record(7).length > 1000);
        controller.resume();

        restart();
        menu();
        tap(540, 726);
        until("the board again", () -> game.screen instanceof BubbleGame);
        assertResumed(board, points, collected);

        BubbleGame resumed = (BubbleGame) game.screen;
        play(resumed, "more points", () -> resumed.points > points);
        collected = pause(resumed);
        long morePoints = resumed.points;
        choose(3);
        menu();
        tap(540, 726);
        until("the board again", () -> game.screen instanceof BubbleGame);
        assertResumed(resumed, morePoints, collected);
    }

    @Test
    public void gameResetErasesAndTheMapResumes() throws InterruptedException {
        BubbleSelectScreen title = title();
        tap(540, 726);
        closeTutorial(title);
        dialog(50);
        choose(2);
        until("the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        closeTutorial(map);
        closeTutorial(map);
        tap(895, 1725);
        until("the board", () -> game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) game.screen;
        closeTutorial(board);
        controller.pause();
        controller.resume();
        assertEquals(0, record(3)[4]);

        tap(895, 1725);
        dialog(51);
        choose(2);
        dialog(62);
        choose(1);
        menu();
        assertArrayEquals(ERASED, record(3));
        assertArrayEquals(ERASED, record(2));
        tap(540, 726);
        dialog(50);
        choose(2);
        until("a new map", () -> game.screen instanceof GameScreen2 && ((Number) field(game.screen, "phase")).intValue() == 2);
        GameScreen2 fresh = (GameScreen2) game.screen;
        assertEquals(0, ((Number) field(fresh, "levelIndex")).intValue());
        tap(790, 750);
        until("cell 7 selected", () -> ((Number) field(fresh, "levelIndex")).intValue() == 6);

        restart();
        menu();
        tap(540, 726);
        until("the map again", () -> game.screen instanceof GameScreen2);
        assertNotSame(fresh, game.screen);
        assertEquals(100, game.state);
        assertEquals(6, ((Number) field(game.screen, "levelIndex")).intValue());
    }
}
