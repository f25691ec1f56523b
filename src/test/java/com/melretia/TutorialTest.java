package com.melretia;

import static com.melretia.FirstPlayTest.close;
import static com.melretia.FirstPlayTest.field;
import static com.melretia.FirstPlayTest.nextPage;
import static com.melretia.FirstPlayTest.tutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J17: the tutorials (TutorialWidget page sets 0-11) show once at their place, type their pages
 * in, turn pages by the arrows, close by the close image and tell their owner, which marks the
 * set as seen in Settings.
 */
public class TutorialTest extends GameTest {
    static int pageState(TutorialWidget t) {
        return (Integer) field(t, "pageState");
    }

    @Test
    public void neverendingBoardTutorial() throws InterruptedException {
        FirstPlayTest.chooseMode(this, 1);
        until("the Neverending board", () -> game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) game.screen;
        TutorialWidget t = tutorial(board, "tutorial", 9);
        assertEquals(1, pageState(t));
        int scrollY = board.scrollY;
        until("the page typed in", () -> pageState(t) == 2);
        assertEquals("the board waits", scrollY, board.scrollY);

        tap(t.x + 690, t.y + t.height - 50);
        until("page 2", () -> t.currentPage == 1);
        until("the collected bubbles light up", () -> GameScreen2.screenState == 18);
        key(-5);
        until("page 2 typed in at once", () -> pageState(t) == 2);
        key(-3);
        until("page 1 again", () -> t.currentPage == 0);
        until("nothing lit", () -> GameScreen2.screenState == 0);

        close(this, t, board, "tutorial");
        assertTrue(GameScreen.settings.casinoTutorialDone);
        until("the board runs", () -> board.scrollY != scrollY);

        tap(185, 1720);
        close(this, tutorial(board, "tutorial", 5), board, "tutorial");
        assertTrue(GameScreen.settings.levelHelpSeen);

        tap(185, 1720);
        until("back on the board", () -> (Byte) field(board, "casinoScreen") == 0);
        tap(900, 1720);
        choose(3);
        FirstPlayTest.play(this);
        until("the Neverending board", () -> game.screen instanceof BubbleGame);
        BubbleGame again = (BubbleGame) game.screen;
        pass(1000);
        assertNull("set 9 shows once", field(again, "tutorial"));
    }

    @Test
    public void easyPeasyMapTutorialsLightTheirParts() throws InterruptedException {
        FirstPlayTest.chooseMode(this, 2);
        until("the Easy-peasy map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        TutorialWidget t1 = tutorial(map, "popup", 1);
        nextPage(this, t1);
        until("it closes", () -> field(map, "popup") != t1);
        assertTrue(GameScreen.settings.introSeen);

        TutorialWidget t2 = tutorial(map, "popup", 2);
        assertEquals("the boards light up", 3, GameScreen2.screenState);
        int[] lit = { 4, 5, 6, 7, 8 };
        for (int page = 0; page < 5; page++) {
            nextPage(this, t2);
            int state = lit[page];
            until("page " + (page + 2) + " lights its part", () -> GameScreen2.screenState == state);
        }
        nextPage(this, t2);
        until("it closes", () -> field(map, "popup") == null);
        assertTrue(GameScreen.settings.helpSeen);
        assertEquals(0, GameScreen2.screenState);
    }

    @Test
    public void lockedLastPageClosesByPlay() throws InterruptedException {
        FirstPlayTest.chooseMode(this, 0);
        until("the Dynamic map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        close(this, tutorial(map, "popup", 1), map, "popup");
        close(this, tutorial(map, "popup", 2), map, "popup");
        TutorialWidget t = tutorial(map, "popup", 4);
        for (int page = 0; page < 4; page++)
            nextPage(this, t);
        until("the Play button lights up", () -> GameScreen2.screenState == 2);
        nextPage(this, t);
        key(-4);
        pass(1000);
        assertEquals(4, t.currentPage);
        assertSame(t, field(map, "popup"));

        tap(900, 1720);
        until("it closes", () -> field(map, "popup") == null);
        assertTrue(GameScreen.settings.powersHelpSeen);
        until("the first board", () -> game.screen instanceof BubbleGame);
        tutorial(game.screen, "tutorial", 11);
    }
}
