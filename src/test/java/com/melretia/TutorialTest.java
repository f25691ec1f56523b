/*
 * Drives tutorial page sets by taps and keys, reading the private pageState, where 1 is a page
 * still typing and 2 a page typed in. The tests check that the Neverending board holds its scroll
 * while set 9 is open, that the map's sets 1, 2 and 4 step GameScreen2.screenState page by page,
 * and that closing sets the matching settings flag so the set is not shown again.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorials (TutorialWidget page sets 0-11) show once at their place, type their pages
 * in, turn pages by the arrows, close by the close image and tell their owner, which marks the
 * set as seen in Settings.
 */
public class TutorialTest extends GameTest {
    static int pageState(TutorialWidget t) {
        return (Integer) field(t, "pageState");
    }

    /** Ends the typing of the page on a tap on its text, then turns to the next page by the arrow. */
    void nextPage(TutorialWidget t) throws InterruptedException {
        int page = t.currentPage;
        tap(t.x + 375, t.y + 400);
        until("the page typed in", () -> pageState(t) == 2);
        tap(t.x + 690, t.y + t.height - 50);
        // The last page has no next one to wait for, so what the arrow tap does there is left to
        // the calling test.
        if (page + 1 < t.pageTexts.length)
            until("page " + (page + 1), () -> t.currentPage == page + 1);
    }

    @Test
    public void neverendingBoardTutorial() throws InterruptedException {
        BubbleGame board = (BubbleGame) mode(1);
        TutorialWidget t = tutorial(9);
        assertEquals(1, pageState(t));
        int scrollY = board.scrollY;
        until("the page typed in", () -> pageState(t) == 2);
        assertEquals("the board waits", scrollY, board.scrollY);

        tap(t.x + 690, t.y + t.height - 50);
        until("page 2", () -> t.currentPage == 1);
        until("the collected bubbles light up", () -> GameScreen2.screenState == 18);
        // Key -5 finishes the typing at once in place of a tap on the text. Key -3 then turns back
        // a page, which also clears the lit part.
        key(-5);
        until("page 2 typed in at once", () -> pageState(t) == 2);
        key(-3);
        until("page 1 again", () -> t.currentPage == 0);
        until("nothing lit", () -> GameScreen2.screenState == 0);

        closeTutorial(9);
        assertTrue(GameScreen.settings.casinoTutorialDone);
        until("the board runs", () -> board.scrollY != scrollY);

        tap(900, 1720);
        dialog(52);
        choose(3);
        title();
        tap(540, 726);
        until("the Neverending board", () -> game.screen instanceof BubbleGame && game.screen != board);
        BubbleGame again = (BubbleGame) game.screen;
        pass(1000);
        // After 1000 of running, the new board's tutorial field is still null, since
        // casinoTutorialDone was set when set 9 closed.
        assertNull("set 9 shows once", field(again, "tutorial"));
    }

    @Test
    public void easyPeasyMapTutorialsLightTheirParts() throws InterruptedException {
        GameScreen2 map = (GameScreen2) mode(2);
        TutorialWidget t1 = tutorial(1);
        nextPage(t1);
        until("it closes", () -> field(map, "popup") != t1);
        assertTrue(GameScreen.settings.introSeen);

        TutorialWidget t2 = tutorial(2);
        assertEquals("the boards light up", 3, GameScreen2.screenState);
        int[] lit = { 4, 5, 6, 7, 8 };
        // Pages 2 to 6 light parts 4 to 8 in order. For example, after the first turn (page 2),
        // screenState must reach lit[0] = 4.
        for (int page = 0; page < 5; page++) {
            nextPage(t2);
            int state = lit[page];
            until("page " + (page + 2) + " lights its part", () -> GameScreen2.screenState == state);
        }
        nextPage(t2);
        until("it closes", () -> field(map, "popup") == null);
        assertTrue(GameScreen.settings.helpSeen);
        assertEquals(0, GameScreen2.screenState);
    }

    @Test
    public void lockedLastPageClosesByPlay() throws InterruptedException {
        GameScreen2 map = (GameScreen2) mode(0);
        closeTutorial(1);
        closeTutorial(2);
        TutorialWidget t = tutorial(4);
        for (int page = 0; page < 4; page++)
            nextPage(t);
        until("the Play button lights up", () -> GameScreen2.screenState == 2);
        nextPage(t);
        // On set 4's last page, neither the arrow nor key -4 closes it: after 1000 it is still
        // open at index 4.
        key(-4);
        pass(1000);
        assertEquals(4, t.currentPage);
        assertSame(t, field(map, "popup"));

        // Only the tap on the lit Play button closes the set, setting powersHelpSeen and opening
        // the first board, where set 11 then shows.
        tap(900, 1720);
        until("it closes", () -> field(map, "popup") == null);
        assertTrue(GameScreen.settings.powersHelpSeen);
        until("the first board", () -> game.screen instanceof BubbleGame);
        tutorial(11);
    }
}
