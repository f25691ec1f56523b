package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Dynamic powers screen shows the bubbles collected per colour; a power level is bought
 * with them after the cost dialog [17], and one out of reach offers [11] instead.
 */
public class PowersScreenTest extends GameTest {
    @Test
    public void powerLevelBoughtWithBubblesElseOffered() throws InterruptedException {
        title();
        seen();
        GameScreen2 map = (GameScreen2) mode(0);
        until("the grid", () -> phase() == 2);
        System.arraycopy(new long[] { 20, 15, 12, 1, 0, 0, 0 }, 0, map.scores, 0, 7); // as the boards won before leave them
        tap(185, 1725); // Powers
        until("the powers screen", () -> phase() == 3);

        long[] had = map.scores.clone();
        tap(780, 1590); // power 2, 45 bubbles of any colour
        dialog(17);
        long[] left = had.clone();
        int paid = 0;
        for (int i = 0; i < 7; i++) {
            left[i] -= GameScreen2.powerCost[i];
            paid += GameScreen2.powerCost[i];
        }
        assertEquals(45, paid);
        choose(0);
        until("bought", () -> GameScreen2.powerCounts[2] == 1 && GameScreen2.powerCosts[2][0] == 220);
        assertArrayEquals(left, map.scores);
        assertArrayEquals(new int[] { 220, 2, 0, 0, 0 }, GameScreen2.powerCosts[2]);

        tap(780, 1590); // its next level also wants 2 green bubbles
        dialog(11);
        choose(1);
        until("No closes it", () -> context.dialog == null);
        pass(500);
        assertEquals(1, GameScreen2.powerCounts[2]);
        assertArrayEquals(left, map.scores);
    }

    /** The charge tryBuyPowers works out for power n (at its price row) from stock `had`. */
    int[] charge(int n, long... had) throws InterruptedException {
        GameScreen2.tryBuyPowers(game, n, had, GameCanvas.loadImage("bubm"));
        until("its dialog", () -> context.dialog != null);
        int[] cost = GameScreen2.powerCost.clone();
        game.clearMenu();
        return cost;
    }

    @Test
    public void priceSplitOverTheColours() throws InterruptedException {
        title();
        // 130 of any colour: shared evenly by the first three, the last one short by one
        GameScreen2.powerCosts[1] = BubbleGame.getLevelThresholds(1, 1, 2);
        assertArrayEquals(new int[] { 44, 44, 42, 0, 0, 0, 0 }, charge(1, 50, 50, 43, 0, 0, 0, 0));
        assertEquals(17, GameScreen.getMode());

        // 300 of any colour, 120 green and 40 cyan: the first three can't pay the 300, so they are
        // emptied and the other 7 go to the rest, on top of their own prices
        GameScreen2.powerCosts[0] = BubbleGame.getLevelThresholds(0, 4, 2);
        assertArrayEquals(new int[] { 100, 100, 93, 123, 43, 1, 0 }, charge(0, 100, 100, 93, 125, 45, 2, 0));

        // one green short: no charge, the offer [11] instead
        charge(0, 100, 100, 93, 119, 45, 2, 0);
        assertEquals(11, GameScreen.getMode());
        assertEquals(0, BubbleGame.upgradePower);
    }
}
