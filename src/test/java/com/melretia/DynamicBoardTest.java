package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * The Dynamic board. Colour tasks in the top bar, the medal and level clocks, rows that come
 * in from the top; a won board gives its medal and the bubbles popped, which the map then holds.
 * The skull: SoundTest.skullBuzzesIsHeardAndItsBlastLosesTheBoard.
 */
public class DynamicBoardTest extends GameTest {
    static float seconds(int minutes, float seconds) {
        return minutes * 60 + seconds;
    }

    @Test
    public void boardWonForTheGoldMedalAndItsBubbles() throws InterruptedException {
        title();
        seen();
        mode(0);
        assertEquals(2, GameScreen.settings.difficulty);
        assertEquals(2, GameScreen.menuIndex);
        BubbleGame b = board(0);
        assertArrayEquals(new long[] { 10, 10, 10, -1, -1, -1, -1 }, b.taskTargets);
        float level = seconds(b.bronzeShots, b.bronzeTimeLeft), gold = seconds(b.platinumShots, b.platinumTimeLeft);
        pass(3000);
        assertEquals(level - 3, seconds(b.bronzeShots, b.bronzeTimeLeft), 0.5);
        assertEquals(gold - 3, seconds(b.platinumShots, b.platinumTimeLeft), 0.5);
        int rows = b.rowCount;
        until("rows come in from the top", () -> b.rowCount > rows);

        clear(b);
        dialog(1);
        assertEquals(4, b.state);
        for (int i = 0; i < 3; i++)
            assertEquals(10, BubbleGame.taskProgress[i]);
        assertTrue(text(), text().startsWith("You win a gold medal and 100% of collected bubbles!"));
        long[] won = BubbleGame.collected.clone();
        for (int i = 0; i < 7; i++)
            assertEquals(won[i], BubbleGame.earnedBubbles[i]);
        choose(0);

        until("the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        dialog(12);
        assertArrayEquals(won, map.scores);
        assertEquals(5, map.levelStars[0][0]);
        assertEquals(1, map.levelStars[0][1]);
        assertEquals(3, map.lives);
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
        title();
        seen();
        mode(0);
        BubbleGame b = board(0);
        GameScreen2.musicOn = true; // no shot time limit, as its purchase [2] leaves it
        Billing.paid = true;
        int[] x = { 90, 300, 780, 990 };
        for (int p = 0; p < 4; p++) { // level 1 for each, bought through [11] and used at once
            tap(x[p], 1590);
            dialog(11);
            choose(0);
            int power = p;
            until("power " + p + " at level 1", () -> GameScreen2.powerCounts[power] == 1 && context.dialog == null);
        }
        // Eight rows, as a minute of play leaves them, and each charge at its last moment: it
        // fills in its own time (6, 15, 20 and 10 s at level 1) and gives one use.
        holdStill(b, () -> {
            fill(b, 8, -1);
            b.scrollY = -300;
            Arrays.fill(b.powerCharge, 0.99F);
        });
        until("a use of each", () -> b.powerCounts[0] > 0 && b.powerCounts[1] > 0 && b.powerCounts[2] > 0 && b.powerCounts[3] > 0);
        until("the powers end", () -> b.powerTimers[0] <= 0 && b.powerTimers[1] <= 0 && b.state == 1);

        tap(x[0], 1590); // power 0: all stands still for 2 s
        until("power 0 runs", () -> b.powerTimers[0] > 0);
        pass(100);
        int bottom = b.scrollY + (b.rowCount - 1) * 114;
        float clock = seconds(b.platinumShots, b.platinumTimeLeft);
        pass(1000);
        assertEquals(bottom, b.scrollY + (b.rowCount - 1) * 114);
        assertEquals(clock, seconds(b.platinumShots, b.platinumTimeLeft), 0.2);
        until("power 0 ends", () -> b.powerTimers[0] <= 0);

        int top = b.scrollY + (b.rowCount - 1) * 114;
        tap(x[1], 1590); // power 1: the rows go back up for 1 s
        pass(500);
        assertTrue(b.scrollY + (b.rowCount - 1) * 114 < top - 50);

        tap(x[2], 1590); // power 2: a bubble lends its colour to its neighbours
        until("a bubble lends its colour", () -> count(b, 6) == 1);

        tap(x[3], 1590); // power 3: the 3 lowest bubbles fall
        until("3 bubbles fall", () -> count(b, 8) == 3);
        for (int p = 0; p < 4; p++)
            assertEquals(0, b.powerCounts[p]);
    }
}
