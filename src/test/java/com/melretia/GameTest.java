package com.melretia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as a device would, in a 1080x1776 window, and drives it as a user: taps on the
 * canvas, keys, and time passing for the game's threads and clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h592dp-xxhdpi")
public abstract class GameTest {
    protected ActivityController<GameContext> controller;
    protected GameContext context;
    protected GameScreen game;

    @Before
    public void startGame() {
        GameScreen.settings = null;
        controller = Robolectric.buildActivity(GameContext.class).setup();
        context = controller.get();
        game = (GameScreen) context.canvas;
    }

    @After
    public void stopGame() throws InterruptedException {
        controller.pause().stop().destroy();
        until("the engine stops", () -> !game.running);
    }

    /** Lets ms pass, for the game's threads (real time) and its clock. */
    protected static void pass(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets time pass until the condition holds, for at most 30 s. */
    protected static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++)
            pass(20);
        assertTrue(what, condition.getAsBoolean());
    }

    protected void touch(int action, int x, int y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        context.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        pass(50);
    }

    protected void tap(int x, int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        pass(100);
    }

    /** Presses a key by its J2ME code. */
    protected void key(int code) throws InterruptedException {
        game.key(0, code);
        pass(50);
        game.key(1, code);
        pass(100);
    }

    /** Taps the option shown in the dialog's banner. */
    protected void tapOption() throws InterruptedException {
        OptionDialog d = context.dialog;
        tap(d.x + d.width / 2, d.y + d.height - 99);
    }

    /** Chooses option i of the dialog on screen: i steps right, then the banner. */
    protected void choose(int i) throws InterruptedException {
        until("a dialog", () -> context.dialog != null);
        OptionDialog d = context.dialog;
        for (int k = 0; k < i; k++) {
            key(-4);
            pass(400);
        }
        until("option " + i, () -> d.getSelected() == i);
        tapOption();
    }

    /** From the start to the title screen, accepting the story on a first launch. */
    protected BubbleSelectScreen title() throws InterruptedException {
        until("the title screen", () -> game.screen instanceof BubbleSelectScreen);
        if (!game.ready) {
            choose(0);
            until("the story closes", () -> context.dialog == null);
        }
        return (BubbleSelectScreen) game.screen;
    }
}
