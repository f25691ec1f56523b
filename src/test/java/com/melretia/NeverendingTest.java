package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Neverending. One free game (unlockState 69 -> 52 -> 33) with collected bubbles, its
 * powers screen and ads (BubbleGame's 120 s limit, and one after the game); then the unlock offer
 * [53], which the unpaid billing stand-in leaves locked, and a paid one unlocks.
 */
public class NeverendingTest extends GameTest {
    @Test
    public void oneFreeGameThenTheUnlockOffer() throws InterruptedException {
        BubbleGame board = (BubbleGame) mode(1);
        closeTutorial(9);
        assertEquals(52, GameScreen.settings.unlockState);
        assertEquals(3, GameScreen.settings.difficulty);
        assertEquals(3, GameScreen.menuIndex);
        clear(board);
        until("points", () -> board.points > 0);

        // The powers screen shows the collected bubbles; an ad when leaving it, once in 120 s.
        tap(185, 1725);
        until("the powers screen", () -> (Byte) field(board, "casinoScreen") == 5);
        closeTutorial(5);
        assertTrue(GameScreen.settings.levelHelpSeen);
        long total = 0;
        for (int i = 0; i < 7; i++) {
            assertEquals(BubbleGame.formatScore(BubbleGame.collected[i]), ((String[]) field(board, "collectedTexts"))[i]);
            total += BubbleGame.collected[i];
        }
        assertEquals(Long.toString(total), field(board, "totalText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        tap(185, 1725);
        until("an ad", () -> ShadowToast.shownToastCount() == 1);
        until("back to the board", () -> (Byte) field(board, "casinoScreen") == 0);
        tap(185, 1725);
        until("the powers screen", () -> (Byte) field(board, "casinoScreen") == 5);
        tap(185, 1725);
        until("back to the board", () -> (Byte) field(board, "casinoScreen") == 0);
        assertEquals(1, ShadowToast.shownToastCount());

        // The game ends: the free game is used, an ad shows, and the ranking is offered. Its nick
        // box cancelled, the title screen takes touches again.
        lose(board);
        dialog(15);
        choose(1);
        dialog(54);
        assertEquals(33, GameScreen.settings.unlockState);
        assertEquals(0, GameScreen.settings.difficulty);
        until("an ad after the game", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("An ad would show here", ShadowToast.getTextOfLatestToast());
        choose(0);
        dialog(55);
        choose(0);
        nick("", false);
        title();
        assertTrue(context.isReady());

        // Neverending again: the unlock offer; Yes meets the unpaid stand-in, whose No keeps it
        // locked; once paid, Yes unlocks it.
        tap(540, 726);
        dialog(50);
        choose(1);
        dialog(53);
        choose(0);
        retry();
        choose(1);
        dialog(50);
        assertEquals(33, GameScreen.settings.unlockState);
        assertTrue(game.screen instanceof BubbleSelectScreen);
        choose(1);
        dialog(53);
        Billing.paid = true;
        choose(0);
        until("Neverending again", () -> game.screen instanceof BubbleGame);
        assertEquals(9, GameScreen.settings.unlockState);
    }

    /**
     * Endless stages: each time the colour tasks are met the next stage is configured on top of
     * the earlier ones. The test brings the task progress to the targets, between two of the
     * game's steps; the game's own step does the rest.
     */
    @Test
    public void stagesFollowOneAnother() throws InterruptedException {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        GameScreen2.musicOn = true; // no shot time limit: no shot is fired
        assertEquals(0, BubbleGame.level);
        for (int stage = 1; stage <= 15; stage++) {
            holdStill(board, () -> System.arraycopy(board.taskTargets, 0, BubbleGame.taskProgress, 0, 7));
            int next = stage;
            until("stage " + stage, () -> BubbleGame.level == next);
        }
        assertEquals(4, board.shotCount);
        assertEquals(87.12453f, board.speed, 0);
        assertEquals(LevelConfig.toScaledInt(425), board.slowDistance);
        for (int i = 0; i < 7; i++) {
            assertEquals(0, BubbleGame.taskProgress[i]);
            assertTrue(i < 4 ? board.taskTargets[i] >= 8 && board.taskTargets[i] <= 10 : board.taskTargets[i] == 0);
        }
    }
}
