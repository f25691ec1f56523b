package com.melretia;

import static com.melretia.FirstPlayTest.close;
import static com.melretia.FirstPlayTest.field;
import static com.melretia.FirstPlayTest.tutorial;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J9: the right soft button (or Back) on a board opens the pause menu, [51] (Continue, Change
 * mode, Game reset, Back to menu, Sound ON/OFF) or in Neverending [52] (Online Ranking in place
 * of Game reset).
 */
public class PauseMenuTest extends GameTest {
    /** Opens the pause menu `id` by the right soft button. */
    void pause(int id) throws InterruptedException {
        tap(900, 1720);
        until("the pause menu", () -> context.dialog != null && GameScreen.getMode() == id);
    }

    /** From the start to the first Easy-peasy board, the tutorials on the way closed. */
    BubbleGame easyPeasy() throws InterruptedException {
        FirstPlayTest.chooseMode(this, 2);
        until("the Easy-peasy map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        close(this, tutorial(map, "popup", 1), map, "popup");
        close(this, tutorial(map, "popup", 2), map, "popup");
        tap(150, 500);
        tap(150, 500);
        until("the board", () -> game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) game.screen;
        close(this, tutorial(board, "tutorial", 10), board, "tutorial");
        return board;
    }

    @Test
    public void neverendingPauseMenu() throws InterruptedException {
        BubbleGame board = FirstPlayTest.neverending(this);
        pause(52);
        assertSame(GameScreen.casinoPauseOptions, game.menuItems);
        assertArrayEquals(new String[] { "Continue", "Online Ranking", "Change mode", "Back to menu", "Sound OFF" },
                game.menuItems);
        choose(4);
        until("Sound ON in the same menu", () -> context.dialog != null && game.menuItems != null && "Sound ON".equals(game.menuItems[4]));
        assertEquals(52, GameScreen.getMode());
        assertSame(GameScreen.casinoPauseOptions, game.menuItems);
        assertTrue(GameScreen.settings.muted);

        choose(0);
        until("play goes on", () -> context.dialog == null && (Byte) field(board, "casinoScreen") == 0);
        int scrollY = board.scrollY;
        until("the board moves", () -> board.scrollY != scrollY);

        key(-7);
        until("the pause menu", () -> context.dialog != null && GameScreen.getMode() == 52);
        choose(3);
        until("the title screen", () -> game.state == 3 && game.screen instanceof BubbleSelectScreen);
        assertNull(context.dialog);
    }

    @Test
    public void changeModeFromABoard() throws InterruptedException {
        FirstPlayTest.neverending(this);
        pause(52);
        choose(2);
        until("Choose the game type", () -> context.dialog != null && GameScreen.getMode() == 50);
        choose(2);
        until("the Easy-peasy map", () -> game.state == 100 && game.screen instanceof GameScreen2);
        assertEquals(1, GameScreen.settings.difficulty);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    public void gameResetAsksThenErases() throws InterruptedException {
        easyPeasy();
        pause(51);
        assertSame(GameScreen.pauseOptions, game.menuItems);
        assertArrayEquals(new String[] { "Continue", "Change mode", "Game reset", "Back to menu", "Sound OFF" },
                game.menuItems);
        choose(2);
        until("are you sure", () -> context.dialog != null && GameScreen.getMode() == 62);
        choose(0);
        until("the pause menu again", () -> context.dialog != null && GameScreen.getMode() == 51);
        choose(2);
        until("are you sure", () -> context.dialog != null && GameScreen.getMode() == 62);
        choose(1);
        until("the title screen", () -> game.state == 3 && game.screen instanceof BubbleSelectScreen);
        assertEquals(0, GameScreen.settings.difficulty);

        FirstPlayTest.play(this);
        until("Choose the game type at once", () -> context.dialog != null && GameScreen.getMode() == 50);
        assertNull(field(game.screen, "dialog"));
    }
}
