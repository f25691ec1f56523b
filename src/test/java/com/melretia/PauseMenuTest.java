package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The right soft button (or Back) on a board opens the pause menu, [51] (Continue, Change
 * mode, Game reset, Back to menu, Sound ON/OFF) or in Neverending [52] (Online Ranking in place
 * of Game reset). Game reset: SaveResumeTest; Sound and Back to menu: SoundTest; Online Ranking:
 * RankingTest.
 */
public class PauseMenuTest extends GameTest {
    @Test
    public void continueAndChangeMode() throws InterruptedException {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        key(-7);
        dialog(52);
        assertSame(GameScreen.casinoPauseOptions, game.menuItems);
        assertArrayEquals(new String[] { "Continue", "Online Ranking", "Change mode", "Back to menu", "Sound OFF" },
                game.menuItems);
        choose(0);
        until("play goes on", () -> context.dialog == null && (Byte) field(board, "casinoScreen") == 0);
        int scrollY = board.scrollY;
        until("the board moves", () -> board.scrollY != scrollY);

        tap(900, 1720);
        dialog(52);
        choose(2);
        dialog(50);
        choose(2);
        until("the Easy-peasy map", () -> game.state == 100 && game.screen instanceof GameScreen2);
        assertEquals(1, GameScreen.settings.difficulty);
        assertEquals(1, GameScreen.menuIndex);
    }
}
