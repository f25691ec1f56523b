package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: Neverending. One free game (unlockState 69 -> 52 -> 33) with collected bubbles, its
 * powers screen and ads (BubbleGame's 120 s limit, and one after the game); then the unlock offer
 * [53], which the unpaid billing stand-in leaves locked.
 */
public class NeverendingTest extends BoardPlay {
    @Test
    public void oneFreeGameThenTheUnlockOffer() throws InterruptedException {
        BubbleGame board = neverending();
        assertEquals(52, GameScreen.settings.unlockState);
        assertEquals(3, GameScreen.menuIndex);
        play(board, "points", () -> board.points > 0);

        // The powers screen shows the collected bubbles; an ad when leaving it, once in 120 s.
        tap(185, 1725);
        until("the powers screen", () -> casinoScreen(board) == 5);
        closeTutorial(board);
        long total = 0;
        for (int i = 0; i < 7; i++) {
            assertEquals(BubbleGame.formatScore(BubbleGame.collected[i]), ((String[]) field(board, "collectedTexts"))[i]);
            total += BubbleGame.collected[i];
        }
        assertEquals(Long.toString(total), field(board, "totalText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        tap(185, 1725);
        until("back to the board", () -> casinoScreen(board) == 0);
        assertEquals(1, ShadowToast.shownToastCount());
        tap(185, 1725);
        until("the powers screen", () -> casinoScreen(board) == 5);
        tap(185, 1725);
        until("back to the board", () -> casinoScreen(board) == 0);
        assertEquals(1, ShadowToast.shownToastCount());

        // The game ends: the free game is used, an ad shows, and the ranking is offered.
        playToTheEnd(board);
        dialog(54);
        assertEquals(33, GameScreen.settings.unlockState);
        assertEquals(0, GameScreen.settings.difficulty);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("An ad would show here", ShadowToast.getTextOfLatestToast());
        choose(1);
        menu();

        // Neverending again: the unlock offer; Yes meets the unpaid stand-in, whose No keeps it locked.
        tap(540, 726);
        dialog(50);
        choose(1);
        dialog(53);
        choose(0);
        until("the retry prompt", () -> context.dialog != null && context.dialog == field(game, "ownDialog"));
        choose(1);
        dialog(50);
        assertEquals(33, GameScreen.settings.unlockState);
        assertTrue(game.screen instanceof BubbleSelectScreen);
    }

    /**
     * Endless stages: each time the colour tasks are met the next stage is configured on top of
     * the earlier ones. The test brings the task progress to the targets; the game's own step
     * does the rest.
     */
    @Test
    public void stagesFollowOneAnother() throws InterruptedException {
        BubbleGame board = neverending();
        assertEquals(0, BubbleGame.level);
        for (int stage = 1; stage <= 15; stage++) {
            System.arraycopy(board.taskTargets, 0, BubbleGame.taskProgress, 0, 7);
            int next = stage;
            until("stage " + stage, () -> BubbleGame.level == next);
        }
        assertEquals(4, board.shotCount);
        assertEquals(87.12453f, board.levelSize, 0);
        assertEquals(LevelConfig.toScaledInt(425), board.dropLimit);
        for (int i = 0; i < 7; i++) {
            assertEquals(0, BubbleGame.taskProgress[i]);
            assertTrue(i < 4 ? board.taskTargets[i] >= 8 && board.taskTargets[i] <= 10 : board.taskTargets[i] == 0);
        }
    }
}
