package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The five sounds play at their events (pop, skull, power, shot, stick), none while muted
 * from the pause menu, and a skull vibrates the device for 350 ms.
 */
@Config(shadows = SoundTest.Speaker.class)
public class SoundTest extends GameTest {
    /** The device's speaker: the sounds started, each known by its length in bytes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<Integer> played = Collections.synchronizedList(new ArrayList<>());
        static final Map<AudioTrack, Integer> sounds = Collections.synchronizedMap(new WeakHashMap<>());
        /** While set, a sound's start waits for it. */
        static volatile CountDownLatch gate;

        @RealObject
        AudioTrack track;

        @Implementation
        @Override
        protected void play() {
            super.play();
            played.add(sounds.get(track));
            try {
                if (gate != null)
                    gate.await();
            } catch (InterruptedException e) {
            }
        }
    }

    // The bytes of sound in sb, ss, sp, st and sh.wav.
    static final int POP = 6616, SKULL = 13230, POWER = 11026, SHOT = 4410, STICK = 5292;

    private final ShadowAudioTrack.OnAudioDataWrittenListener loaded = (track, bytes, format) -> Speaker.sounds.put(track, bytes.length);

    @Before
    public void listen() {
        Speaker.played.clear();
        ShadowAudioTrack.addAudioDataListener(loaded);
    }

    @After
    public void stopListening() {
        Speaker.gate = null;
        ShadowAudioTrack.removeAudioDataListener(loaded);
    }

    /** Shoots at cell (row, col) and waits until the bubble has landed. */
    void shoot(BubbleGame board, int row, int col) throws InterruptedException {
        until("ready to shoot", () -> ready(board));
        int before = bubbles(board);
        shootAt(board, row, col);
        until("the shot lands", () -> board.state == 1 && board.shotColor == -1 && bubbles(board) != before);
    }

    /** Opens the pause menu [52] and chooses option i. */
    void pause(int i) throws InterruptedException {
        tap(900, 1720);
        dialog(52);
        choose(i);
    }

    @Test
    public void shotPopStickAndPowerHeardNoneWhileMuted() throws InterruptedException {
        title();
        seen();
        BubbleGame board = (BubbleGame) mode(1);
        int from = Speaker.played.size();
        clear(board);
        until("the pop is heard", () -> Speaker.played.size() >= from + 2);
        assertArrayEquals(new Integer[] { SHOT, POP }, Speaker.played.subList(from, from + 2).toArray());
        int next = Speaker.played.size();
        shoot(board, 0, 3); // into the cleared board: it sticks at the top, alone
        until("the stick is heard", () -> Speaker.played.size() >= next + 2);
        assertArrayEquals(new Integer[] { SHOT, STICK }, Speaker.played.subList(next, next + 2).toArray());
        // The power's first level is bought, which the billing stand-in grants once paid.
        Billing.paid = true;
        tap(95, 1594);
        dialog(11);
        choose(0);
        until("the power is heard", () -> Speaker.played.contains(POWER));

        pause(4);
        until("Sound ON is offered", () -> game.menuItems != null && "Sound ON".equals(game.menuItems[4]));
        dialog(52);
        assertSame(GameScreen.casinoPauseOptions, game.menuItems);
        assertTrue(GameScreen.settings.muted);
        choose(0);
        int muted = Speaker.played.size();
        shoot(board, 0, 2);
        pause(3);
        title();
        tap(540, 726);
        until("the board again", () -> game.screen instanceof BubbleGame && game.screen != board);
        BubbleGame again = (BubbleGame) game.screen;
        shoot(again, 0, 4);
        pass(500);
        assertEquals("no sound while muted", muted, Speaker.played.size());

        pause(4);
        until("Sound OFF is offered", () -> game.menuItems != null && "Sound OFF".equals(game.menuItems[4]));
        dialog(52);
        choose(0);
        shootAt(again, 0, 3);
        until("the shot is heard", () -> Speaker.played.size() > muted);
        assertEquals(SHOT, (int) Speaker.played.get(muted));
    }

    /** A sound asked for while the previous one is still being started is heard too. */
    @Test
    public void aSoundAskedForWhileAnotherStartsIsHeard() throws InterruptedException {
        SoundManager sounds = new SoundManager(new String[] { "sb", "ss", "sp", "st", "sh" });
        Speaker.gate = new CountDownLatch(1);
        sounds.play(0);
        until("the pop starts", () -> Speaker.played.contains(POP));
        sounds.play(3);
        Speaker.gate.countDown();
        until("the shot is heard", () -> Speaker.played.contains(SHOT));
        sounds.shutdown();
    }

    static int skulls(BubbleGame b) {
        int n = 0;
        for (int r = 0; r < 18; r++)
            for (int c = 0; c < 8; c++)
                if (b.anim[r][c] == 10 || b.exists[r][c] && b.colors[r][c] == 7)
                    n++;
        return n;
    }

    /**
     * A skull comes with a buzz of 350 ms, its sound and its tutorial (set 7); a burst that
     * reaches it explodes it [16], and No loses the board.
     */
    @Test
    public void skullBuzzesIsHeardAndItsBlastLosesTheBoard() throws InterruptedException {
        title();
        seen();
        GameScreen.settings.skullTutorialDone = false;
        mode(0);
        BubbleGame b = board(0);
        // Board 1 has no skulls (countdown -10); later boards count pairs of new rows down to one
        // and place a skull with one roll in two. Here: ten rows, the next pair one pixel away,
        // the countdown at its last pair, and the game's random numbers from a seed whose roll
        // places the skull, in row 9.
        holdStill(b, () -> {
            fill(b, 10, -1);
            b.scrollY = -228;
            b.skullInterval = 3;
            b.skullCountdown = 1;
            ((Random) field(GameCanvas.class, "random")).setSeed(2);
        });
        until("the next pair of rows", () -> b.skullCountdown != 1);
        assertEquals(3, b.skullCountdown);
        assertEquals(1, skulls(b));
        assertTrue(b.anim[9][6] == 10 || b.colors[9][6] == 7);
        Vibrator buzz = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        until("a buzz", () -> shadowOf(buzz).getMilliseconds() == 350);
        until("the skull is heard", () -> Speaker.played.contains(SKULL));
        closeTutorial(7);

        until("the skull", () -> b.exists[9][6] && b.colors[9][6] == 7);
        holdStill(b, () -> { // all the rest one colour, so the shot's burst reaches the skull
            for (int r = 0; r < 18; r++)
                for (int c = 0; c < 8; c++)
                    if (b.exists[r][c] && b.colors[r][c] != 7)
                        b.colors[r][c] = b.currentColor;
        });
        shootAt(b, 12, 1);
        dialog(16);
        assertEquals("The deadly skull exploded! Do you want to continue?", text());
        choose(1);
        until("the board is lost", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        until("a life less", () -> map.lives == 2);
        assertEquals(1, map.levelStars[0][0]);
    }
}
