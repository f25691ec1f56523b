package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first Play shows the intro tutorial (page set 0), then "Choose the game type" [50];
 * Easy-peasy leads into its map through state 102.
 */
public class FirstPlayTest extends GameTest {
    @Test
    public void introThenEasyPeasy() throws InterruptedException {
        title();
        tap(540, 726);
        closeTutorial(0);
        dialog(50);
        assertTrue(GameScreen.settings.configured);
        assertArrayEquals(new String[] { "Dynamic", "Neverending", "Easy-peasy" }, game.menuItems);
        choose(2);
        until("the Easy-peasy map", () -> game.state == 100 && game.screen instanceof GameScreen2);
        assertEquals(1, GameScreen.settings.difficulty);
        assertEquals(1, GameScreen.menuIndex);
    }
}
