package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * A Yes on a paid offer goes to the billing stand-in. Unpaid, its retry prompt asks again or
 * gives up, and the offer's No branch runs. Paid (set by the test), each offer grants what it
 * sells. (The Neverending unlock [53]: NeverendingTest.)
 */
public class PaidOffersTest extends GameTest {
    static final String RETRY = "It did not work, try again?";

    /** Title, the tutorials seen before, Dynamic and its first board. */
    private BubbleGame dynamicBoard() throws InterruptedException {
        title();
        seen();
        GameScreen.settings.ratedGame = true; // the rating prompt was answered before
        mode(0);
        return board(0);
    }

    /** Wins board b (set as in GameTest.clear), closes its medal and returns the map it goes back to. */
    private GameScreen2 win(BubbleGame b) throws InterruptedException {
        clear(b);
        dialog(1);
        choose(0);
        until("the map", () -> game.screen instanceof GameScreen2);
        return (GameScreen2) game.screen;
    }

    @Test
    public void refusedOffersEndAsTheirNo() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        tap(90, 1590); // power 0, not bought yet
        dialog(11);
        choose(0);
        retry();
        assertEquals(RETRY, text());
        OptionDialog first = context.dialog;
        choose(0);
        until("asked again", () -> context.dialog != first && context.dialog != null);
        retry();
        choose(1);
        until("back to the board", () -> context.dialog == null && GameScreen.getMode() == 0);
        assertEquals(0, GameScreen2.powerCounts[0]);

        lose(b);
        dialog(15);
        choose(0);
        retry();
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
        dialog(11);
        choose(0);
        until("level 1, used at once", () -> GameScreen2.powerCounts[0] == 1 && b.powerTimers[0] > 0);
        assertEquals(0, b.powerCounts[0]);

        tap(90, 1590); // power uses
        dialog(7);
        choose(0);
        until("3 uses", () -> b.powerCounts[0] == 3);
        assertEquals(3, GameScreen2.powerFlags[0]);

        holdStill(b, () -> b.shotTimer = 0.5F); // as 9.5 s of aiming leave it
        dialog(2); // no shot time limit
        choose(0);
        until("granted", () -> GameScreen2.musicOn && b.shotTimer == 10);
        assertTrue(GameScreen.settings.musicOn);
        pass(1000);
        assertEquals(10, b.shotTimer, 0);
        assertNotEquals("no bar", 0xFFEB2700, pixel(480, 1761));

        lose(b); // a continue: the board rewinds and plays on
        dialog(15);
        choose(0);
        until("rewinding", () -> b.state == 5);
        until("playing on", () -> b.state == 1);
        assertEquals(0, BubbleGame.events.size());

        // The skull's explosion, as the board's own code queues it when a burst reaches one.
        Method explode = BubbleGame.class.getDeclaredMethod("setState", int.class, int.class);
        explode.setAccessible(true);
        explode.invoke(b, 6, 5);
        dialog(16);
        choose(0);
        until("playing on", () -> context.dialog == null && b.state == 1);
        assertEquals(0, BubbleGame.events.size());
    }

    @Test
    public void mapOffersGrantedWhenPaid() throws InterruptedException {
        GameScreen2 map = win(dynamicBoard());
        Billing.paid = true;
        dialog(12); // the save feature
        choose(0);
        dialog(1);
        assertEquals("Game saved!", text());
        assertTrue(map.saveEnabled);
        assertTrue(GameScreen.settings.gameSaved);
        choose(0);
        until("it closes", () -> context.dialog == null && phase() == 3);

        tap(300, 1590); // power 1 costs 110: a free level
        dialog(11);
        choose(0);
        until("level 1 and its next price", () -> GameScreen2.powerCounts[1] == 1 && GameScreen2.powerCosts[1][0] == 130);

        tap(900, 1720); // Map
        until("the grid", () -> phase() == 2);
        long[] had = map.scores.clone();
        tap(cell(2)[0], cell(2)[1]); // board 3, still locked: a gold medal and board 2's bubbles
        tap(cell(2)[0], cell(2)[1]);
        dialog(20);
        choose(0);
        dialog(1);
        assertEquals("I will award the gold medal and the bubbles from level 2", text());
        for (int i = 0; i < 3; i++)
            assertEquals(had[i] + 15, map.scores[i]);
        assertEquals(5, map.levelStars[0][1]);
        assertEquals(1, map.levelStars[0][2]);
        choose(0);

        tap(990, 1540); // the next map, before this one is done
        tap(990, 1540);
        dialog(21);
        choose(0);
        dialog(1);
        assertEquals("I will award the gold medal and the bubbles from level 3", text());
        assertEquals(5, map.levelStars[0][2]);
        choose(0);

        // [18] is never raised (its gold count can't fall short); the offer as the map makes it:
        game.setMenuAndShow("To complete this level,  you need 8 gold medals, and you have only 3. Do you want to earn another gold medal?",
                GameScreen.yesNoOptions, (byte) 18);
        choose(0);
        dialog(19);
        assertEquals("Gold medal awarded for 4 level.", text());
        assertEquals(5, map.levelStars[0][3]);
        choose(0);
        until("on to map 2", () -> map.currentLevel == 1);
        dialog(1);
        assertEquals("Game saved!", text());
        choose(0);

        map.lives = 0; // all lives lost: five more
        dialog(3);
        choose(0);
        until("5 lives", () -> map.lives == 5);
    }

    @Test
    public void medalOffersGrantedWhenPaid() throws InterruptedException {
        BubbleGame b = dynamicBoard();
        holdStill(b, () -> { // the gold medal's time is over: a silver one
            b.platinumShots = 0;
            b.platinumTimeLeft = 0;
        });
        GameScreen2 map = win(b);
        long[] popped = BubbleGame.collected.clone();
        dialog(14);
        Billing.paid = true;
        choose(0); // the gold medal, the other half of the bubbles, and the save feature
        dialog(1);
        assertEquals("You win another gold medal and extra bubbles :) Game saved!", text());
        assertEquals(5, map.levelStars[0][0]);
        for (int i = 0; i < 7; i++)
            assertEquals(popped[i], map.scores[i]);
        assertTrue(map.saveEnabled);
        choose(0);
        until("it closes", () -> context.dialog == null && phase() == 3);

        tap(900, 1720); // Map
        BubbleGame b2 = board(1);
        holdStill(b2, () -> { // the level clock at its last second
            b2.bronzeShots = 0;
            b2.bronzeTimeLeft = 1;
        });
        dialog(4);
        choose(0); // the gold medal all the same, with no life lost
        until("the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 back = (GameScreen2) game.screen;
        until("gold", () -> back.levelStars[0][1] == 5);
        assertEquals(3, back.lives);
    }

    @Test
    public void easyPeasyGoldGrantedWhenPaid() throws InterruptedException {
        title();
        seen();
        GameScreen.settings.ratedGame = true; // the rating prompt was answered before
        mode(2);
        BubbleGame b = board(0);
        holdStill(b, () -> { // the gold medal's time is over: a silver one
            b.platinumShots = 0;
            b.platinumTimeLeft = 0;
        });
        GameScreen2 back = win(b);
        dialog(13);
        Billing.paid = true;
        choose(0);
        dialog(1);
        assertEquals("The gold medal is yours :) Game saved!", text());
        assertEquals(5, back.levelStars[0][0]);
        assertTrue(GameScreen.settings.gameSaved);
    }
}
