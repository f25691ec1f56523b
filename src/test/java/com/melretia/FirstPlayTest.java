package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * J3: the first Play shows the intro tutorial (page set 0), then "Choose the game type" [50];
 * each of Dynamic, Neverending and Easy-peasy leads into its mode through state 102.
 */
public class FirstPlayTest extends GameTest {
    /** Field `name` of `o`, declared in its class or a superclass. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The tutorial kept in field `name` of `owner`, once it has slid in. */
    static TutorialWidget tutorial(Object owner, String name, int set) throws InterruptedException {
        until("tutorial " + set, () -> field(owner, name) instanceof TutorialWidget
                && ((TutorialWidget) field(owner, name)).pageIndex == set);
        TutorialWidget t = (TutorialWidget) field(owner, name);
        until("it slides in", () -> !t.isPaused());
        return t;
    }

    /** Back on the title screen: Play, once the screen takes touches. */
    static void play(GameTest test) throws InterruptedException {
        until("the title screen", () -> test.game.screen instanceof BubbleSelectScreen
                && (Integer) field(test.game.screen, "state") == 2 && field(test.game.screen, "deferredScreen") == null);
        test.tap(540, 726);
    }

    /** Play on the title screen, up to the intro tutorial. */
    static TutorialWidget intro(GameTest test) throws InterruptedException {
        BubbleSelectScreen title = test.title();
        play(test);
        return tutorial(title, "dialog", 0);
    }

    /** Ends the typing of the page on a tap on its text, then turns to the next page by the arrow. */
    static void nextPage(GameTest test, TutorialWidget t) throws InterruptedException {
        int page = t.currentPage;
        test.tap(t.x + 375, t.y + 400);
        until("the page typed in", () -> (Integer) field(t, "pageState") == 2);
        test.tap(t.x + 690, t.y + t.height - 50);
        if (page + 1 < t.pageTexts.length)
            until("page " + (page + 1), () -> t.currentPage == page + 1);
    }

    /** Taps the tutorial's close image and waits until its owner has let it go. */
    static void close(GameTest test, TutorialWidget t, Object owner, String name) throws InterruptedException {
        test.tap(t.x + 705, t.y + 45);
        until("the tutorial closes", () -> field(owner, name) != t);
    }

    /** From the start, the intro tutorial closed, to option `option` of [50]. */
    static void chooseMode(GameTest test, int option) throws InterruptedException {
        TutorialWidget t = intro(test);
        close(test, t, test.game.screen, "dialog");
        until("Choose the game type", () -> test.context.dialog != null && GameScreen.getMode() == 50);
        assertArrayEquals(new String[] { "Dynamic", "Neverending", "Easy-peasy" }, test.game.menuItems);
        test.choose(option);
    }

    /** From the start to a Neverending board, its tutorial closed. */
    static BubbleGame neverending(GameTest test) throws InterruptedException {
        chooseMode(test, 1);
        until("the Neverending board", () -> test.game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) test.game.screen;
        close(test, tutorial(board, "tutorial", 9), board, "tutorial");
        return board;
    }

    @Test
    public void introThenEasyPeasy() throws InterruptedException {
        TutorialWidget t = intro(this);
        for (int page = 0; page < 4; page++)
            nextPage(this, t);
        until("Choose the game type", () -> context.dialog != null && GameScreen.getMode() == 50);
        assertTrue(GameScreen.settings.configured);
        assertArrayEquals(new String[] { "Dynamic", "Neverending", "Easy-peasy" }, game.menuItems);
        choose(2);
        until("the Easy-peasy map", () -> game.state == 100 && game.screen instanceof GameScreen2);
        assertEquals(1, GameScreen.settings.difficulty);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    public void dynamic() throws InterruptedException {
        chooseMode(this, 0);
        until("the Dynamic map", () -> game.state == 100 && game.screen instanceof GameScreen2);
        assertEquals(2, GameScreen.settings.difficulty);
        assertEquals(2, GameScreen.menuIndex);
    }

    @Test
    public void neverendingUsesTheFreeGame() throws InterruptedException {
        chooseMode(this, 1);
        until("the Neverending board", () -> game.state == 101 && game.screen instanceof BubbleGame);
        assertEquals(3, GameScreen.settings.difficulty);
        assertEquals(3, GameScreen.menuIndex);
        assertEquals(52, GameScreen.settings.unlockState);
    }
}
