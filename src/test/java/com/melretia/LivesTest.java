package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** All lives lost, [3] offers another 5; No reloads the checkpoint or ends the game. */
public class LivesTest extends GameTest {
    /**
     * Without a checkpoint (the tutorials were seen before, so nothing on the map saved one), No
     * ends the game: "Game over :(" [58] and back to the title, where a mode must be chosen again.
     */
    @Test
    public void noMoreLivesEndsTheGame() throws InterruptedException {
        title();
        seen();
        GameScreen2 map = (GameScreen2) mode(2);
        until("the grid", () -> phase() == 2);
        map.lives = 0; // as the third lost board leaves it
        dialog(3);
        assertEquals("You have lost all lives :( Do you want another 5?", text());
        choose(1);
        dialog(58);
        assertEquals("Game over :(", text());
        assertEquals(0, GameScreen.settings.difficulty);
        choose(0);
        until("the title screen", () -> game.screen instanceof BubbleSelectScreen);
        tap(540, 726);
        dialog(50);
    }

    /**
     * Closing the map's tutorial saved the map as the checkpoint (record 1); No reloads it:
     * "Game over :( Game loaded!", the stars of the checkpoint and its lives.
     */
    @Test
    public void noMoreLivesReloadsTheCheckpoint() throws InterruptedException {
        GameScreen2 map = (GameScreen2) mode(2);
        GameScreen.settings.ratedGame = true; // the rating prompt was answered before
        for (int n = 0; n < 3; n++)
            map.levelStars[0][n] = 5; // as three boards won before the map's tutorial leave it
        map.levelStars[0][3] = 1;
        closeTutorial(1);
        until("the grid", () -> phase() == 2);
        closeTutorial(2);
        map.levelStars[0][3] = 4; // a board won after the checkpoint
        map.lives = 0;
        dialog(3);
        choose(1);
        dialog(1);
        assertEquals("Game over :( Game loaded!", text());
        choose(0);
        until("it closes", () -> context.dialog == null);
        assertTrue(game.screen == map && phase() == 2);
        assertEquals(5, map.levelStars[0][2]);
        assertEquals(1, map.levelStars[0][3]);
        assertEquals(3, map.lives);
        assertEquals(1, GameScreen.settings.difficulty);
    }
}
