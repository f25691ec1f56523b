package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last board of a map won, the map walks on to the next map; after the last map the end
 * screen, Menu, [61] and the title. Finishing a map as a user takes 16 boards, so each test sets
 * the map's stars while the map is revealed, as the boards won before would have left them. The
 * game is not rated: each map asks for a rating [65], answered Later.
 */
public class MapCompletedTest extends GameTest {
    @Test
    public void lastBoardWalksToTheNextMap() throws InterruptedException {
        wonBefore(0, 15);
        BubbleGame board = board(15);
        assertEquals(15, BubbleGame.level);
        win(board);
        until("back on the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 next = (GameScreen2) game.screen;
        until("it walks to map 2", () -> phase() == 1 && next.currentLevel == 1);
        dialog(1);
        assertEquals("Game saved!", text());
        assertEquals(5, next.levelStars[0][15]);
        assertEquals("the first board of map 2 opens", 1, next.levelStars[1][0]);
        choose(0);
        until("the grid of map 2", () -> phase() == 2);
        assertEquals(0, next.levelIndex);
        assertEquals("Level 2 of 8", field(next, "levelText"));
    }

    @Test
    public void lastMapEndsTheGame() throws InterruptedException {
        wonBefore(7, 5);
        BubbleGame board = board(5);
        assertEquals(97, BubbleGame.level);
        win(board);
        until("the end screen", () -> game.screen instanceof GameScreen2 && phase() == 4);
        dialog(65); // shown on the end screen too
        choose(1); // Later
        until("the prompt closes", () -> context.dialog == null);
        tap(900, 1725); // Menu
        dialog(61);
        assertEquals("Game completed! Congratulations! You can learn about other game modes.", text());
        choose(0);
        until("the title screen", () -> game.screen instanceof BubbleSelectScreen);
        assertEquals(0, GameScreen.settings.difficulty);
    }

    /** The map's grid with every board before board `last` of map `level` won with gold. */
    private void wonBefore(int level, int last) throws InterruptedException {
        title();
        seen();
        GameScreen2 map = (GameScreen2) mode(2);
        assertEquals(1, phase());
        for (int l = 0; l <= level; l++)
            for (int n = 0; n < map.levelSize[l]; n++)
                map.levelStars[l][n] = (byte) (l < level || n < last ? 5 : n == last ? 1 : 0);
        map.currentLevel = (byte) level;
        map.levelIndex = (byte) last;
        until("the grid", () -> phase() == 2);
        dialog(65); // not rated yet
        choose(1); // Later
    }

    /** Clears the board and closes its gold medal. */
    private void win(BubbleGame board) throws InterruptedException {
        clear(board);
        dialog(1);
        assertTrue(text().startsWith("You win a gold medal"));
        choose(0);
    }
}
