package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Easy-peasy map and its board grid. */
public class EasyPeasyMapTest extends GameTest {
    /** Canvas centres of the arrows to the previous and the next map. */
    private static final int[] PREVIOUS = { 97, 1539 }, NEXT = { 983, 1539 };

    /**
     * The map is revealed dot by dot, then the grid with the lives: a tap selects a cell, a
     * second (or Play) plays it; a locked board offers [20], the next map of an unfinished one
     * [21].
     */
    @Test
    public void mapGridSelectAndPlay() throws InterruptedException {
        GameScreen2 map = (GameScreen2) mode(2);
        assertEquals(1, phase());
        until("the path is revealed", () -> ((Number) field(map, "mapRow")).intValue() >= 3);
        closeTutorial(1);
        until("the grid", () -> phase() == 2);
        closeTutorial(2);
        assertEquals(3, map.lives);
        assertEquals("Level 1 of 8", field(map, "levelText"));
        assertEquals(1, map.levelStars[0][0]);
        assertEquals(0, map.levelStars[0][1]);

        tap(cell(1)[0], cell(1)[1]);
        until("a tap selects", () -> map.levelIndex == 1);
        tap(cell(1)[0], cell(1)[1]);
        dialog(20);
        assertSame(GameScreen.yesNoOptions, game.menuItems);
        choose(1);
        until("No closes it", () -> context.dialog == null);

        tap(NEXT[0], NEXT[1]);
        until("the arrow is selected", () -> map.levelIndex == 16);
        tap(900, 1725); // Play
        dialog(21);
        choose(1);
        until("No closes it", () -> context.dialog == null);
        assertEquals(0, map.currentLevel);

        BubbleGame board = board(0);
        assertEquals(0, BubbleGame.level);
        assertEquals(0, BubbleGame.theme);
        assertEquals(1, BubbleGame.bestMedal);
        assertTrue(board.exists[0][0]);
    }

    /**
     * With map 1 finished and map 2 visited (set while the map is revealed, as the boards won
     * before leave them), the arrows step between the two maps: right lands on the first board,
     * left on the last.
     */
    @Test
    public void arrowsStepBetweenMaps() throws InterruptedException {
        title();
        seen();
        GameScreen.settings.ratedGame = true;
        GameScreen2 map = (GameScreen2) mode(2);
        for (int n = 0; n < 16; n++)
            map.levelStars[0][n] = 4;
        map.levelStars[1][0] = 1;
        until("the grid", () -> phase() == 2);

        tap(NEXT[0], NEXT[1]);
        tap(NEXT[0], NEXT[1]);
        until("the map moves", () -> phase() == 1);
        until("the grid of map 2", () -> phase() == 2);
        assertEquals(1, map.currentLevel);
        assertEquals(0, map.levelIndex);
        assertEquals("Level 2 of 8", field(map, "levelText"));

        tap(PREVIOUS[0], PREVIOUS[1]);
        until("the arrow is selected", () -> map.levelIndex == -1);
        tap(PREVIOUS[0], PREVIOUS[1]);
        until("the map moves", () -> phase() == 1);
        until("the grid of map 1", () -> phase() == 2);
        assertEquals(0, map.currentLevel);
        assertEquals(15, map.levelIndex);
    }
}
