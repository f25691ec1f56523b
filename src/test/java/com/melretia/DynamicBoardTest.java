package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import org.junit.Test;

/**
 * J7: the Dynamic board. Colour tasks in the top bar, the medal and level clocks, rows that come
 * in from the top; a won board gives its medal and the bubbles popped, which the map then holds.
 */
public class DynamicBoardTest extends DynamicPlay {
    static float seconds(int minutes, float seconds) {
        return minutes * 60 + seconds;
    }

    @Test
    public void boardWonForTheGoldMedalAndItsBubbles() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        assertArrayEquals(new long[] { 10, 10, 10, -1, -1, -1, -1 }, b.taskTargets);
        float level = seconds(b.bronzeShots, b.bronzeTimeLeft), gold = seconds(b.platinumShots, b.platinumTimeLeft);
        int rows = b.rowCount;
        pass(3000);
        assertEquals(level - 3, seconds(b.bronzeShots, b.bronzeTimeLeft), 0.5);
        assertEquals(gold - 3, seconds(b.platinumShots, b.platinumTimeLeft), 0.5);
        assertTrue("rows come in from the top", b.rowCount > rows && b.scrollY < 0);

        play(b, true);
        assertEquals(4, b.state);
        for (int i = 0; i < 3; i++)
            assertEquals(10, BubbleGame.taskProgress[i]);
        assertMode(1);
        assertTrue(dialogText(), dialogText().startsWith("You win a gold medal and 100% of collected bubbles!"));
        long[] won = BubbleGame.collected.clone();
        for (int i = 0; i < 7; i++)
            assertEquals(won[i], BubbleGame.earnedBubbles[i]);
        choose(0);

        until("the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        assertMode(12);
        assertArrayEquals(won, map.scores);
        assertEquals(5, map.levelStars[0][0]);
        assertEquals(1, map.levelStars[0][1]);
        assertEquals(3, map.lives);
    }

    /** Holds the board (its stopped flag, as while it is saved) for a change of its cells. */
    static void hold(BubbleGame b, boolean on) throws InterruptedException {
        b.stopped = on;
        until("the frame ends", () -> !b.painting);
    }

    static int skulls(BubbleGame b) {
        int n = 0;
        for (int r = 0; r < 18; r++)
            for (int c = 0; c < 8; c++)
                if (b.anim[r][c] == 10 || b.exists[r][c] && b.colors[r][c] == 7)
                    n++;
        return n;
    }

    @Test
    public void skullComesWithABuzzAndItsBlastLosesTheBoard() throws InterruptedException {
        dynamicMap();
        closeTutorial(1);
        closeTutorial(2);
        closeTutorial(4);
        until("board 1", () -> game.screen instanceof BubbleGame);
        BubbleGame b = (BubbleGame) game.screen;
        until("its tutorial, which holds it", () -> tutorial() != null);
        // Board 1 has no skulls (countdown -10); later boards count pairs of new rows down to one.
        // Here: ten rows, the next pair one pixel away, and the countdown at its last pair.
        b.maxContinues = 3;
        for (int tries = 0; tries < 20 && skulls(b) == 0; tries++) {
            hold(b, true);
            for (int r = 0; r < 18; r++)
                for (int c = 0; c < ((r & 1) == 1 ? 7 : 8); c++) {
                    b.exists[r][c] = r < 10;
                    b.anim[r][c] = (byte) (r < 10 ? 1 : 0);
                }
            b.scrollY = -228;
            b.continuesLeft = 1;
            hold(b, false);
            if (tries == 0)
                closeTutorial(11);
            until("the next pair of rows", () -> b.continuesLeft != 1);
        }
        assertEquals(1, skulls(b));
        assertEquals(3, b.continuesLeft);
        Vibrator buzz = (Vibrator) context.getSystemService("vibrator");
        until("a buzz", () -> shadowOf(buzz).getMilliseconds() == 350);
        closeTutorial(7);

        until("a skull", () -> {
            for (int r = 0; r < 18; r++)
                for (int c = 0; c < 8; c++)
                    if (b.exists[r][c] && b.colors[r][c] == 7)
                        return true;
            return false;
        });
        hold(b, true); // all the rest one colour, so the shot's burst reaches the skull
        for (int r = 0; r < 18; r++)
            for (int c = 0; c < 8; c++)
                if (b.exists[r][c] && b.colors[r][c] != 7)
                    b.colors[r][c] = b.currentColor;
        hold(b, false);
        play(b, true);
        assertMode(16);
        assertText("The deadly skull exploded! Do you want to continue?");
        choose(1);
        until("the board is lost", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        until("a life less", () -> map.lives == 2);
        assertEquals(1, map.levelStars[0][0]);
    }

    static int count(BubbleGame b, int anim) {
        int n = 0;
        for (int r = 0; r < 18; r++)
            for (int c = 0; c < 8; c++)
                if (b.anim[r][c] == anim)
                    n++;
        return n;
    }

    @Test
    public void powersChargeUsesAndAct() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        Billing.paid = true;
        int[] x = { 90, 300, 780, 990 };
        for (int p = 0; p < 4; p++) { // level 1 for each, bought through [11] and used at once
            tap(x[p], 1590);
            assertMode(11);
            choose(0);
            int power = p;
            until("power " + p + " at level 1", () -> GameScreen2.powerCounts[power] == 1 && context.dialog == null);
        }
        // Each charge fills in its own time (6, 15, 20 and 10 s at level 1) and gives one use.
        for (int i = 0; i < 40 && !(b.powerCounts[0] > 0 && b.powerCounts[1] > 0 && b.powerCounts[2] > 0 && b.powerCounts[3] > 0); i++) {
            pass(1000);
            if (context.dialog != null && GameScreen.getMode() == 2)
                choose(1);
        }
        until("no dialog", () -> context.dialog == null && b.state == 1);

        int bottom = b.scrollY + (b.rowCount - 1) * 114;
        float clock = seconds(b.platinumShots, b.platinumTimeLeft);
        tap(x[0], 1590); // power 0: all stands still for 2 s
        pass(1000);
        assertEquals(bottom, b.scrollY + (b.rowCount - 1) * 114);
        assertEquals(clock, seconds(b.platinumShots, b.platinumTimeLeft), 0.2);
        until("power 0 ends", () -> b.powerTimers[0] <= 0);

        bottom = b.scrollY + (b.rowCount - 1) * 114;
        tap(x[1], 1590); // power 1: the rows go back up for 1 s
        pass(500);
        assertTrue(b.scrollY + (b.rowCount - 1) * 114 < bottom - 50);

        tap(x[2], 1590); // power 2: a bubble lends its colour to its neighbours
        until("a bubble lends its colour", () -> count(b, 6) == 1);

        tap(x[3], 1590); // power 3: the 3 lowest bubbles fall
        until("3 bubbles fall", () -> count(b, 8) == 3);
        for (int p = 0; p < 4; p++)
            assertEquals(0, b.powerCounts[p]);
    }
}
