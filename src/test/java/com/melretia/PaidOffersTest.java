package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11: a Yes on a paid offer goes to the billing stand-in. Unpaid, its retry prompt asks again or
 * gives up, and the offer's No branch runs. Paid (set by the test), each offer grants what it
 * sells.
 */
public class PaidOffersTest extends DynamicPlay {
    static final String RETRY = "It did not work, try again?";

    @Test
    public void refusedOffersEndAsTheirNo() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        tap(90, 1590); // power 0, not bought yet
        assertMode(11);
        choose(0);
        assertText(RETRY);
        OptionDialog first = context.dialog;
        choose(0);
        until("asked again", () -> context.dialog != first && context.dialog != null);
        assertText(RETRY);
        choose(1);
        until("back to the board", () -> context.dialog == null && GameScreen.getMode() == 0);
        assertEquals(0, GameScreen2.powerCounts[0]);

        play(b, false); // stacked down to the line
        assertMode(15);
        choose(0);
        assertText(RETRY);
        choose(1);
        until("the board is lost", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        until("a life less", () -> map.lives == 2);
        assertEquals(1, map.levelStars[0][0]);
    }

    @Test
    public void boardOffersGrantedWhenPaid() throws Exception {
        BubbleGame b = dynamicBoard();
        Billing.paid = true;
        tap(90, 1590); // a free power level, used at once
        assertMode(11);
        choose(0);
        until("level 1", () -> GameScreen2.powerCounts[0] == 1);
        assertTrue(b.powerTimers[0] > 0);
        assertEquals(0, b.powerCounts[0]);

        tap(90, 1590); // power uses
        assertMode(7);
        choose(0);
        until("3 uses", () -> b.powerCounts[0] == 3);
        assertEquals(3, GameScreen2.powerFlags[0]);

        assertMode(2); // no shot time limit
        choose(0);
        until("granted", () -> GameScreen2.musicOn);
        assertTrue(GameScreen.settings.musicOn);
        pass(11000);
        assertEquals(10, b.shotTimer, 0);
        assertNotEquals("no bar", 0xFFEB2700, pixel(480, 1761));

        play(b, false); // a continue: the board rewinds and plays on
        assertMode(15);
        choose(0);
        until("rewinding", () -> b.state == 5);
        until("playing on", () -> b.state == 1);
        assertEquals(0, BubbleGame.events.size());

        // The skull's explosion, as the board's own code queues it when a burst reaches one.
        call(b, "setState", new Class<?>[] { int.class, int.class }, 6, 5);
        assertMode(16);
        choose(0);
        until("playing on", () -> context.dialog == null && b.state == 1);
        assertEquals(0, BubbleGame.events.size());
    }

    @Test
    public void mapOffersGrantedWhenPaid() throws InterruptedException {
        GameScreen2 map = win(dynamicBoard());
        Billing.paid = true;
        assertMode(12); // the save feature
        choose(0);
        assertText("Game saved!");
        assertTrue(map.saveEnabled);
        assertTrue(GameScreen.settings.gameSaved);
        settle();

        tap(300, 1590); // power 1 costs 110: a free level
        assertMode(11);
        choose(0);
        until("level 1", () -> GameScreen2.powerCounts[1] == 1);
        assertEquals(130, GameScreen2.powerCosts[1][0]);

        tap(900, 1720); // Map
        until("the grid", () -> (Byte) field(map, "phase") == 2);
        long[] had = map.scores.clone();
        tap(658, 503); // board 3, still locked: a gold medal and board 2's bubbles
        tap(658, 503);
        assertMode(20);
        choose(0);
        assertText("I will award the gold medal and the bubbles from level 2");
        for (int i = 0; i < 3; i++)
            assertEquals(had[i] + 15, map.scores[i]);
        assertEquals(5, map.levelStars[0][1]);
        assertEquals(1, map.levelStars[0][2]);
        choose(0);

        tap(990, 1540); // the next map, before this one is done
        tap(990, 1540);
        assertMode(21);
        choose(0);
        assertText("I will award the gold medal and the bubbles from level 3");
        assertEquals(5, map.levelStars[0][2]);
        choose(0);

        // [18] is never raised (its gold count can't fall short); the offer as the map makes it:
        game.setMenuAndShow("To complete this level,  you need 8 gold medals, and you have only 3. Do you want to earn another gold medal?",
                GameScreen.menuLabelsA, (byte) 18);
        choose(0);
        assertText("Gold medal awarded for 4 level.");
        assertEquals(5, map.levelStars[0][3]);
        choose(0);
        until("on to map 2", () -> map.currentLevel == 1);
        assertText("Game saved!");
        choose(0);

        map.lives = 0; // all lives lost: five more
        assertMode(3);
        choose(0);
        until("5 lives", () -> map.lives == 5);
    }

    @Test
    public void medalOffersGrantedWhenPaid() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        b.platinumShots = 0; // the gold medal's time is over: a silver one
        b.platinumTimeLeft = 0;
        GameScreen2 map = win(b);
        long[] popped = BubbleGame.collected.clone();
        assertMode(14);
        Billing.paid = true;
        choose(0); // the gold medal, the other half of the bubbles, and the save feature
        assertText("You win another gold medal and extra bubbles :) Game saved!");
        assertEquals(5, map.levelStars[0][0]);
        for (int i = 0; i < 7; i++)
            assertEquals(popped[i], map.scores[i]);
        assertTrue(map.saveEnabled);
        settle();

        tap(900, 1720); // Map
        until("the grid", () -> (Byte) field(map, "phase") == 2);
        tap(900, 1720); // Play
        until("board 2", () -> game.screen instanceof BubbleGame);
        BubbleGame b2 = (BubbleGame) game.screen;
        b2.bronzeShots = 0; // the level clock at its last second
        b2.bronzeTimeLeft = 1;
        assertMode(4);
        choose(0); // the gold medal all the same, with no life lost
        until("the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 back = (GameScreen2) game.screen;
        until("gold", () -> back.levelStars[0][1] == 5);
        assertEquals(3, back.lives);
    }

    @Test
    public void easyPeasyGoldGrantedWhenPaid() throws InterruptedException {
        title();
        tap(540, 726);
        pass(800);
        for (int i = 0; i < 20 && context.dialog == null; i++) {
            tap(1034, 564);
            pass(400);
        }
        choose(2); // Easy-peasy
        until("its map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        closeTutorial(1);
        closeTutorial(2);
        tap(150, 503); // board 1
        until("board 1", () -> game.screen instanceof BubbleGame);
        BubbleGame b = (BubbleGame) game.screen;
        closeTutorial(10);
        b.platinumShots = 0; // the gold medal's time is over: a silver one
        b.platinumTimeLeft = 0;
        GameScreen2 back = win(b);
        assertMode(13);
        Billing.paid = true;
        choose(0);
        assertText("The gold medal is yours :) Game saved!");
        assertEquals(5, back.levelStars[0][0]);
        assertTrue(GameScreen.settings.gameSaved);
    }

    @Test
    public void neverendingUnlockedWhenPaid() throws InterruptedException {
        title();
        tap(540, 726);
        pass(800);
        for (int i = 0; i < 20 && context.dialog == null; i++) {
            tap(1034, 564);
            pass(400);
        }
        choose(1); // Neverending: its one free game
        until("the board", () -> game.screen instanceof BubbleGame);
        BubbleGame b = (BubbleGame) game.screen;
        closeTutorial(9);
        play(b, false);
        assertMode(15);
        choose(1);
        until("the free game is used", () -> GameScreen.settings.unlockState == 33);
        for (int i = 0; i < 50 && !(game.screen instanceof BubbleSelectScreen); i++) {
            if (context.dialog != null && GameScreen.getMode() == 54)
                choose(1); // no ranking
            pass(200);
        }
        title();
        tap(540, 726);
        assertMode(50);
        choose(1);
        assertMode(53);
        Billing.paid = true;
        choose(0);
        until("Neverending again", () -> game.screen instanceof BubbleGame);
        assertEquals(9, GameScreen.settings.unlockState);
    }
}
