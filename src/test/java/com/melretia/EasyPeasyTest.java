package com.melretia;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Before;

/**
 * Helpers of the Easy-peasy tests: the way a user reaches the map and a board, closes the
 * tutorials, aims and shoots, and reads what the dialog on screen says.
 */
public abstract class EasyPeasyTest extends GameTest {
    /**
     * The tests of a class share one JVM, so the program's statics of an earlier test are unset
     * first, as a new process has them: a map or board left there would be saved into this test's
     * records.
     */
    @Before
    @Override
    public void startGame() {
        set(GameScreen.class, "classicLevel", null);
        set(GameScreen.class, "bubbleLevel", null);
        GameScreen.menuIndex = 0;
        GameScreen.setMode(0);
        super.startGame();
    }

    /**
     * Taps the close image of the tutorial panel the screen holds in its field `name`, once it
     * has slid in (it ignores taps while it slides), and waits until it is closed.
     */
    protected void closeTutorial(String name, BooleanSupplier closed) throws InterruptedException {
        until("the tutorial slides in", () -> {
            Widget t = (Widget) get(game.screen.getClass(), game.screen, name);
            return t != null && !t.isPaused();
        });
        Widget t = (Widget) get(game.screen.getClass(), game.screen, name);
        tap(t.x + t.width - 45, t.y + 45);
        // The screen drops the panel after it has saved what the closing changed.
        until("the tutorial closes", () -> closed.getAsBoolean() && get(game.screen.getClass(), game.screen, name) == null);
    }

    /** Title, Play, the intro tutorial, "Choose the game type" [50], Easy-peasy: the map. */
    protected GameScreen2 easyPeasy() throws InterruptedException {
        title();
        tap(540, 726);
        if (!GameScreen.settings.configured)
            closeTutorial("dialog", () -> context.dialog != null);
        until("Choose the game type", () -> context.dialog != null && GameScreen.getMode() == 50);
        choose(2);
        until("the map", () -> game.screen instanceof GameScreen2);
        return (GameScreen2) game.screen;
    }

    /** The map's board grid, after the map's two tutorials on a first visit. */
    protected GameScreen2 grid() throws InterruptedException {
        return toTheGrid(easyPeasy());
    }

    /** From the map shown to its grid, closing the map's tutorials on a first visit. */
    protected GameScreen2 toTheGrid(GameScreen2 map) throws InterruptedException {
        if (!GameScreen.settings.introSeen)
            closeTutorial("popup", () -> GameScreen.settings.introSeen);
        until("the grid", () -> phase() == 2);
        if (!GameScreen.settings.helpSeen)
            closeTutorial("popup", () -> GameScreen.settings.helpSeen);
        return map;
    }

    /** Marks the tutorials as seen, as a user who has closed them once leaves the settings. */
    protected void tutorialsSeen() {
        GameScreen.settings.configured = true;
        GameScreen.settings.introSeen = true;
        GameScreen.settings.helpSeen = true;
        GameScreen.settings.classicTutorialDone = true;
    }

    /** Canvas centre of grid cell n. */
    protected static int[] cell(int n) {
        return new int[] { 77 + (n % 4) * 253 + 75, 428 + (n / 4) * 253 + 75 };
    }

    /** Taps cell n to select it (unless it is) and again to play it: the board, its tutorial closed. */
    protected BubbleGame play(int n) throws InterruptedException {
        if (((GameScreen2) game.screen).levelIndex != n)
            tap(cell(n)[0], cell(n)[1]);
        tap(cell(n)[0], cell(n)[1]);
        until("the board", () -> game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) game.screen;
        if (!GameScreen.settings.classicTutorialDone)
            closeTutorial("tutorial", () -> GameScreen.settings.classicTutorialDone);
        return board;
    }

    /**
     * Aims with a drag towards the centre of board cell (row, col) and shoots on release. The
     * pointer aims only above the line (y 1443), so a low cell is aimed at along the same ray.
     */
    protected void shootAt(BubbleGame board, int row, int col) throws InterruptedException {
        until("a bubble to shoot", () -> board.state == 1);
        int x = col * 132 + ((row & 1) == 1 ? 66 : 0) + 66 + 11;
        int y = row * 114 + board.scrollY + 66;
        if (y > 1400) {
            x = 563 + (x - 563) * (1627 - 1400) / (1627 - y);
            y = 1400;
        }
        touch(MotionEvent.ACTION_DOWN, 563, 1300);
        touch(MotionEvent.ACTION_MOVE, (563 + x) / 2, (1300 + y) / 2);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Changes the board while it is held still, as the game's own board writer holds it. */
    protected void holdStill(BubbleGame board, Runnable change) throws InterruptedException {
        board.stopped = true;
        until("the frame ends", () -> !board.painting);
        change.run();
        board.stopped = false;
    }

    /**
     * Leaves two bubbles of the colour to shoot in the top row, as a long game's pops leave them,
     * and shoots the third beside them: the board is cleared.
     */
    protected void clear(BubbleGame board) throws InterruptedException {
        holdStill(board, () -> {
            for (int r = 0; r < 18; r++)
                for (int c = 0; c < 8; c++) {
                    board.exists[r][c] = r == 0 && c > 2 && c < 5;
                    board.anim[r][c] = (byte) (board.exists[r][c] ? 1 : 0);
                    board.colors[r][c] = board.currentColor;
                }
        });
        shootAt(board, 0, 2);
    }

    protected static int bubbles(BubbleGame board) {
        int n = 0;
        for (boolean[] row : board.exists)
            for (boolean b : row)
                if (b)
                    n++;
        return n;
    }

    /** What the map shows: 1 the animated map, 2 the grid, 3 powers, 4 the end screen. */
    protected static int phase() {
        return ((Number) get(GameScreen2.class, null, "phase")).intValue();
    }

    /** Waits for the game's dialog id on screen. */
    protected void dialog(int id) throws InterruptedException {
        until("dialog " + id, () -> context.dialog != null && context.dialog == game.menu && GameScreen.getMode() == id);
    }

    /** The text of the dialog on screen. */
    protected String text() {
        Object[] children = (Object[]) get(OptionDialog.class, context.dialog, "children");
        return String.join(" ", (String[]) get(WrappedTextWidget.class, children[0], "lines")).trim();
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
