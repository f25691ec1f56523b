package com.melretia;

import android.app.AlertDialog;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/**
 * Plays the boards as a user does: closes tutorials with their close image, reaches the
 * Neverending board through the title screen, aims and shoots, types the nick, and starts the
 * Activity again.
 */
public abstract class BoardPlay extends GameTest {
    /** A field of o that the test may read but the program keeps private. */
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

    /** Record id of the game store ("" by name), as the engine keeps it; null if missing. */
    static byte[] record(int id) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("readStore", String.class);
            m.setAccessible(true);
            byte[][] records = (byte[][]) m.invoke(null, "");
            return records == null || id > records.length ? null : records[id - 1];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The tutorial the widget shows: title screen, map or board. */
    static TutorialWidget tutorialOf(Widget owner) {
        String name = owner instanceof BubbleGame ? "tutorial" : owner instanceof GameScreen2 ? "popup" : "dialog";
        return (TutorialWidget) field(owner, name);
    }

    /** Waits for the widget's tutorial and closes it with its close image. */
    protected void closeTutorial(Widget owner) throws InterruptedException {
        until("a tutorial", () -> tutorialOf(owner) != null && !tutorialOf(owner).isPaused());
        TutorialWidget t = tutorialOf(owner);
        tap(t.x + t.posX + 40, t.y + t.posY + 40);
        until("the tutorial closes", () -> tutorialOf(owner) == null);
    }

    protected int casinoScreen(BubbleGame board) {
        return ((Number) field(board, "casinoScreen")).intValue();
    }

    /** Waits for dialog id to be on screen. */
    protected void dialog(int id) throws InterruptedException {
        until("dialog " + id, () -> GameScreen.getMode() == id && context.dialog != null);
    }

    /** The title screen, once it takes input (after a restart there is no story to wait for). */
    protected BubbleSelectScreen menu() throws InterruptedException {
        BubbleSelectScreen title = title();
        until("the menu takes input", () -> ((Integer) field(title, "state")).intValue() == 2);
        return title;
    }

    /** Waits until no shot flies and no bubble pops or falls. */
    protected void settle(BubbleGame board) throws InterruptedException {
        until("the board settles", () -> {
            if (board.state != 1)
                return false;
            for (int row = 0; row < 18; row++)
                for (int col = 0; col < 8; col++)
                    if (board.anim[row][col] >= 3 && board.anim[row][col] <= 5 || board.anim[row][col] == 9)
                        return false;
            return true;
        });
    }

    /** First play: title, Play, the intro tutorial, [50] Neverending, its tutorial. */
    protected BubbleGame neverending() throws InterruptedException {
        BubbleSelectScreen title = title();
        tap(540, 726);
        closeTutorial(title);
        dialog(50);
        choose(1);
        until("the Neverending board", () -> game.screen instanceof BubbleGame);
        BubbleGame board = (BubbleGame) game.screen;
        closeTutorial(board);
        return board;
    }

    /** Shoots at the lowest bubble of the loaded colour, or straight up. */
    protected void shoot(BubbleGame board, boolean aim) throws InterruptedException {
        int x = 540, y = 800;
        for (int row = 0; row < 18 && aim; row++) {
            for (int col = 0; col < ((row & 1) == 1 ? 7 : 8); col++) {
                if (board.exists[row][col] && board.colors[row][col] == board.currentColor) {
                    x = 11 + col * 132 + ((row & 1) == 1 ? 66 : 0) + 66;
                    y = board.scrollY + row * 114 + 66;
                }
            }
        }
        tap(x, Math.max(150, Math.min(y, 1400)));
        pass(300);
    }

    /** Aims and shoots until the condition holds. */
    protected void play(BubbleGame board, String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            shoot(board, true);
        until(what, done);
    }

    /** Plays a Neverending game to its end: points first, then the game over [15], answered No. */
    protected void playToTheEnd(BubbleGame board) throws InterruptedException {
        play(board, "points", () -> board.points > 0 || context.dialog != null);
        for (int i = 0; i < 300 && context.dialog == null; i++)
            shoot(board, false);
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

    /** Destroys the Activity and starts it again, as after the system ended it. */
    protected void restart() throws InterruptedException {
        controller.pause().stop().destroy();
        until("the engine stops", () -> !game.running);
        controller = Robolectric.buildActivity(GameContext.class).setup();
        context = controller.get();
        game = (GameScreen) context.canvas;
    }
}
