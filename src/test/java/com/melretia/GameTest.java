package com.melretia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * The tests of a class share one JVM, so the program's statics of an earlier test are unset
     * first, as a new process has them: a map or board left there would be saved into this test's
     * records.
     */
    @Before
    public void startGame() throws ReflectiveOperationException {
        for (String name : new String[] { "classicLevel", "bubbleLevel" }) {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        GameScreen.settings = null;
        GameScreen.menuIndex = 0;
        GameScreen.setMode(0);
        Billing.paid = false;
        controller = Robolectric.buildActivity(GameContext.class).setup();
        context = controller.get();
        game = (GameScreen) context.canvas;
    }

    @After
    public void stopGame() throws InterruptedException {
        controller.pause().stop().destroy();
        until("the engine stops", () -> !game.running);
    }

    /** Destroys the Activity and starts it again, as after the system ended it. */
    protected void restart() throws InterruptedException {
        stopGame();
        controller = Robolectric.buildActivity(GameContext.class).setup();
        context = controller.get();
        game = (GameScreen) context.canvas;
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

    /** Field `name` of o (of a class: its static field), declared there or in a superclass. */
    static Object field(Object o, String name) {
        boolean statics = o instanceof Class;
        for (Class<?> c = statics ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(statics ? null : o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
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

    /** Chooses option i of the dialog on screen: i steps right, each once the last is shown, then the banner. */
    protected void choose(int i) throws InterruptedException {
        until("a dialog", () -> context.dialog != null);
        OptionDialog d = context.dialog;
        for (int k = 1; k <= i; k++) {
            key(-4);
            int option = k;
            until("option " + k, () -> d.getSelected() == option && (Integer) field(d, "pendingIndex") == -1);
        }
        tapOption();
    }

    /** Waits for the game's dialog [id] on screen. */
    protected void dialog(int id) throws InterruptedException {
        until("dialog [" + id + "]", () -> context.dialog != null && context.dialog == game.menu && GameScreen.getMode() == id);
    }

    /** The text of the dialog on screen. */
    protected String text() {
        StringBuilder text = new StringBuilder();
        for (Widget w : (Widget[]) field(context.dialog, "children"))
            if (w instanceof WrappedTextWidget)
                text.append(String.join(" ", (String[]) field(w, "lines"))).append(' ');
        return text.toString().trim();
    }

    /** Waits for the engine's own retry prompt on screen. */
    protected void retry() throws InterruptedException {
        until("the retry prompt", () -> context.dialog != null && context.dialog == field(game, "ownDialog"));
    }

    /** The colour on screen at (x, y), from the last whole frame. */
    protected int pixel(int x, int y) {
        synchronized (context.shownImage) {
            return context.shownImage.image.getPixel(x, y);
        }
    }

    /** From the start to the title screen, accepting the story on a first launch, once it takes touches. */
    protected BubbleSelectScreen title() throws InterruptedException {
        until("the title screen", () -> game.screen instanceof BubbleSelectScreen);
        if (!game.ready) {
            choose(0);
            until("the story closes", () -> context.dialog == null);
        }
        BubbleSelectScreen title = (BubbleSelectScreen) game.screen;
        until("the title takes touches", () -> (Integer) field(title, "state") == 2 && field(title, "deferredScreen") == null);
        return title;
    }

    /** Marks every tutorial seen, as a user who has closed each once leaves the settings. */
    protected static void seen() {
        Settings s = GameScreen.settings;
        s.configured = s.introSeen = s.helpSeen = s.powersHelpSeen = s.levelHelpSeen = s.upgradeHelpSeen = true;
        s.skullTutorialDone = s.casinoSaveTutorialDone = s.casinoTutorialDone = s.classicTutorialDone = s.timedTutorialDone = true;
    }

    /**
     * Title, Play, the intro tutorial closed on a first play, and option i of "Choose the game
     * type" [50] (0 Dynamic, 1 Neverending, 2 Easy-peasy): the mode's map or board.
     */
    protected Widget mode(int i) throws InterruptedException {
        title();
        tap(540, 726);
        if (!GameScreen.settings.configured)
            closeTutorial(0);
        dialog(50);
        choose(i);
        until("the mode", () -> game.screen instanceof GameScreen2 || game.screen instanceof BubbleGame);
        return game.screen;
    }

    /** The tutorial panel of the screen shown (title, map or board), or null. */
    protected TutorialWidget tutorial() {
        Widget s = game.screen;
        return (TutorialWidget) field(s, s instanceof BubbleGame ? "tutorial" : s instanceof GameScreen2 ? "popup" : "dialog");
    }

    /** The tutorial of page set `set` on the screen shown, once it has slid in (it ignores taps while it slides). */
    protected TutorialWidget tutorial(int set) throws InterruptedException {
        until("tutorial " + set, () -> tutorial() != null && tutorial().pageIndex == set && !tutorial().isPaused());
        return tutorial();
    }

    /** Taps the close image of tutorial page set `set` and waits until its screen has saved and dropped it. */
    protected void closeTutorial(int set) throws InterruptedException {
        TutorialWidget t = tutorial(set);
        tap(t.x + 705, t.y + 45);
        until("tutorial " + set + " closes", () -> tutorial() != t);
    }

    /** What the map shows: 1 the animated map, 2 the grid, 3 powers, 4 the end screen. */
    protected static int phase() {
        return ((Number) field(GameScreen2.class, "phase")).intValue();
    }

    /** Canvas centre of cell n of the map's grid. */
    protected static int[] cell(int n) {
        return new int[] { 77 + (n % 4) * 253 + 75, 428 + (n / 4) * 253 + 75 };
    }

    /** On the map's grid: taps cell n to select it (unless it is) and again to play it. */
    protected BubbleGame board(int n) throws InterruptedException {
        until("the grid", () -> game.screen instanceof GameScreen2 && phase() == 2);
        if (((GameScreen2) game.screen).levelIndex != n)
            tap(cell(n)[0], cell(n)[1]);
        tap(cell(n)[0], cell(n)[1]);
        until("the board", () -> game.screen instanceof BubbleGame);
        return (BubbleGame) game.screen;
    }

    /**
     * Holds the board still, as the game's own board writer holds it, once a frame has begun since
     * (one begun before may still have been painting).
     */
    protected static void hold(BubbleGame board) throws InterruptedException {
        board.stopped = true;
        long frame = board.time;
        until("the board is held", () -> board.time != frame && !board.painting);
    }

    /** Changes the board while it is held still. */
    protected static void holdStill(BubbleGame board, Runnable change) throws InterruptedException {
        hold(board);
        change.run();
        board.stopped = false;
    }

    /** The bubbles on the board. */
    protected static int bubbles(BubbleGame board) {
        int n = 0;
        for (boolean[] row : board.exists)
            for (boolean b : row)
                if (b)
                    n++;
        return n;
    }

    /** A bubble to shoot: no shot flies, no dialog or other screen covers the board. */
    protected boolean ready(BubbleGame board) {
        return board.state == 1 && context.dialog == null && (Byte) field(board, "casinoScreen") == 0;
    }

    /**
     * Aims with a drag towards the centre of board cell (row, col) and shoots on release. The
     * pointer aims only below the top bar and above the line (y 1443), so a cell out of that is
     * aimed at along the same ray from the launcher (563, 1627).
     */
    protected void shootAt(BubbleGame board, int row, int col) throws InterruptedException {
        until("a bubble to shoot", () -> ready(board));
        int x = col * 132 + ((row & 1) == 1 ? 66 : 0) + 66 + 11;
        int y = row * 114 + board.scrollY + 66;
        if (y < 200 || y > 1400) {
            int to = y < 200 ? 200 : 1400;
            x = 563 + (x - 563) * (1627 - to) / (1627 - y);
            y = to;
        }
        touch(MotionEvent.ACTION_DOWN, 563, 1300);
        touch(MotionEvent.ACTION_MOVE, (563 + x) / 2, (1300 + y) / 2);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Leaves two bubbles of the colour to shoot in the top row, as a long game's pops leave them
     * (in Dynamic with every colour task met but for the three of that colour), and shoots the
     * third beside them: the board is cleared.
     */
    protected void clear(BubbleGame board) throws InterruptedException {
        until("a bubble to shoot", () -> ready(board));
        holdStill(board, () -> {
            for (int r = 0; r < 18; r++)
                for (int c = 0; c < 8; c++) {
                    board.exists[r][c] = r == 0 && c > 2 && c < 5;
                    board.anim[r][c] = (byte) (board.exists[r][c] ? 1 : 0);
                    board.colors[r][c] = board.currentColor;
                }
            if (GameScreen.menuIndex != 1)
                board.scrollY = -400; // far from the next rows, which come in at -228
            for (int i = 0; i < 7 && GameScreen.menuIndex == 2; i++)
                BubbleGame.taskProgress[i] = Math.max(0, board.taskTargets[i] - (i == board.currentColor ? 3 : 0));
        });
        shootAt(board, 0, 2);
    }

    /**
     * Sets rows 0 to n-1 of the board full and the rest empty, in colour c (-1: a pattern of the
     * board's colours). For a board held still.
     */
    protected static void fill(BubbleGame board, int n, int c) {
        for (int r = 0; r < 18; r++)
            for (int col = 0; col < 8; col++) {
                board.exists[r][col] = r < n && col < ((r & 1) == 1 ? 7 : 8);
                board.anim[r][col] = (byte) (board.exists[r][col] ? 1 : 0);
                board.colors[r][col] = (byte) (c >= 0 ? c : (r + col) % board.shotCount);
            }
        board.rowCount = n;
    }

    /**
     * Fills 15 rows down to the line with a colour the shot is not, as a long game leaves them
     * (modes 2 and 3); the shot can't stick above the line, and the game is over.
     */
    protected void lose(BubbleGame board) throws InterruptedException {
        until("a bubble to shoot", () -> ready(board));
        holdStill(board, () -> {
            fill(board, 15, (board.currentColor + 1) % board.shotCount);
            board.scrollY = 1443 - 132 - 14 * 114;
        });
        shootAt(board, 15, 3);
    }

    /** Plays a Neverending game to its end: points first, then the game over [15], answered No. */
    protected void playToTheEnd(BubbleGame board) throws InterruptedException {
        long before = board.points;
        clear(board);
        until("points", () -> board.points > before);
        lose(board);
        dialog(15);
        choose(1);
    }

    /** Types text into the nick box and presses its OK (or Cancel). */
    protected void nick(String text, boolean ok) throws InterruptedException {
        until("the nick box", () -> context.display.textDialog != null && context.display.textDialog.isShowing());
        context.display.textField.setText(text);
        context.display.textDialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        pass(100);
    }
}
