package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
