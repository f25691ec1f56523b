package com.melretia;

import static com.melretia.FirstPlayTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * J18: the five sounds play at their events (pop, skull, power, shot, stick), none while muted
 * from the pause menu, and a skull vibrates the device for 350 ms.
 */
@Config(shadows = SoundTest.Speaker.class)
public class SoundTest extends GameTest {
    /** The device's speaker: the sounds started, each known by its length in bytes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        static final List<Integer> played = Collections.synchronizedList(new ArrayList<>());
        static final Map<AudioTrack, Integer> sounds = Collections.synchronizedMap(new WeakHashMap<>());

        @RealObject
        AudioTrack track;

        @Implementation
        @Override
        protected void play() {
            super.play();
            played.add(sounds.get(track));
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
    public void unpaid() {
        ShadowAudioTrack.removeAudioDataListener(loaded);
        Billing.paid = false;
    }

    static int bubbles(BubbleGame b) {
        int n = 0;
        for (boolean[] row : b.exists)
            for (boolean e : row)
                n += e ? 1 : 0;
        return n;
    }

    /** A point in the direction of `at` from the launcher, on the screen below the top bar. */
    static int[] onScreen(int[] at) {
        if (at[1] >= 200)
            return at;
        return new int[] { 563 + (at[0] - 563) * (1627 - 200) / (1627 - at[1]), 200 };
    }

    /** Shoots towards (x, y) once the board is ready, and waits until the bubble has landed. */
    void shoot(BubbleGame board, int x, int y) throws InterruptedException {
        until("ready to shoot", () -> board.state == 1 && context.dialog == null
                && (Byte) field(board, "casinoScreen") == 0);
        int[] at = onScreen(new int[] { x, y });
        int before = bubbles(board);
        tap(at[0], at[1]);
        until("the shot lands", () -> board.state == 1 && board.shotColor == -1 && bubbles(board) != before);
    }

    /**
     * Where to aim: the lowest bubble of the colour to shoot that has a neighbour of its colour,
     * else the lowest of that colour, else null.
     */
    static int[] target(BubbleGame b) {
        int[] single = null;
        for (int r = 17; r >= 0; r--) {
            for (int c = 0; c < ((r & 1) == 0 ? 8 : 7); c++) {
                if (!b.exists[r][c] || b.colors[r][c] != b.currentColor)
                    continue;
                int[] at = { 11 + c * 132 + ((r & 1) * 66) + 66, b.scrollY + r * 114 + 66 };
                if (single == null)
                    single = at;
                int side = (r & 1) == 0 ? c - 1 : c + 1;
                int[][] next = { { r, c - 1 }, { r, c + 1 }, { r - 1, c }, { r - 1, side }, { r + 1, c }, { r + 1, side } };
                for (int[] n : next)
                    if (n[0] >= 0 && n[0] < 18 && n[1] >= 0 && n[1] < ((n[0] & 1) == 0 ? 8 : 7)
                            && b.exists[n[0]][n[1]] && b.colors[n[0]][n[1]] == b.currentColor)
                        return at;
            }
        }
        return single;
    }

    void pause(int option) throws InterruptedException {
        tap(900, 1720);
        until("the pause menu", () -> context.dialog != null && GameScreen.getMode() == 52);
        choose(option);
    }

    @Test
    public void shotAndLandingHeardNoneWhileMuted() throws InterruptedException {
        BubbleGame board = FirstPlayTest.neverending(this);
        int from = Speaker.played.size();
        shoot(board, 563, 700);
        until("the landing is heard", () -> Speaker.played.size() >= from + 2);
        assertEquals(SHOT, (int) Speaker.played.get(from));
        assertTrue(Arrays.asList(STICK, POP).contains(Speaker.played.get(from + 1)));

        pause(4);
        until("Sound ON is offered", () -> game.menuItems != null && "Sound ON".equals(game.menuItems[4]));
        choose(0);
        int muted = Speaker.played.size();
        shoot(board, 400, 700);
        pause(3);
        FirstPlayTest.play(this);
        until("the board again", () -> game.screen instanceof BubbleGame && game.screen != board);
        BubbleGame again = (BubbleGame) game.screen;
        shoot(again, 700, 700);
        pass(500);
        assertEquals("no sound while muted", muted, Speaker.played.size());

        pause(4);
        until("Sound OFF is offered", () -> game.menuItems != null && "Sound OFF".equals(game.menuItems[4]));
        choose(0);
        shoot(again, 563, 700);
        until("the shot is heard", () -> Speaker.played.size() > muted);
        assertEquals(SHOT, (int) Speaker.played.get(muted));
    }

    @Test
    public void popHeard() throws InterruptedException {
        BubbleGame board = FirstPlayTest.neverending(this);
        for (int i = 0; i < 20 && !Speaker.played.contains(POP); i++) {
            until("ready to shoot", () -> board.state == 1 && context.dialog == null);
            int[] at = target(board);
            shoot(board, at == null ? 563 : at[0], at == null ? 700 : at[1]);
            pass(300);
        }
        assertTrue(Speaker.played.contains(POP));
    }

    @Test
    public void powerHeard() throws InterruptedException {
        FirstPlayTest.neverending(this);
        // The power's first level is bought, which the billing stand-in grants once paid.
        Billing.paid = true;
        tap(95, 1594);
        until("the upgrade offer", () -> context.dialog != null && GameScreen.getMode() == 11);
        choose(0);
        until("the power is heard", () -> Speaker.played.contains(POWER));
    }

    /** Shoots towards target(board), if there is one. */
    void aim(BubbleGame board) throws InterruptedException {
        int[] at = target(board);
        if (at != null)
            tap(onScreen(at)[0], onScreen(at)[1]);
    }

    @Test
    public void skullVibratesAndIsHeard() throws InterruptedException {
        BubbleGame board = FirstPlayTest.neverending(this);
        Billing.paid = true;
        for (int i = 0; i < 40 && !Speaker.played.contains(SKULL); i++) {
            // Every new pair of rows tries to place a skull (one time in two), as from Neverending
            // level 22 on. Pops keep the board high, where new rows come fast; a lost game is
            // continued, and other tutorials are closed.
            board.continuesLeft = 1;
            if (context.dialog != null && GameScreen.getMode() == 15)
                choose(0);
            TutorialWidget t = (TutorialWidget) field(board, "tutorial");
            if (t != null && t.pageIndex != 7 && !t.isPaused())
                tap(t.x + 705, t.y + 45);
            if (board.state == 1 && context.dialog == null && t == null)
                aim(board);
            pass(1500);
        }
        assertTrue(Speaker.played.contains(SKULL));
        assertEquals(350, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        FirstPlayTest.tutorial(board, "tutorial", 7);
    }
}
