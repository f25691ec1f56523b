package com.melretia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;

/**
 * Helpers for the Dynamic mode: the way there as a user, closing tutorials, and a player that
 * aims each bubble where it joins the most of its colour (or, to lose, the least).
 */
public abstract class DynamicPlay extends GameTest {
    /**
     * As in a new process: no map or board left over from the test before, which GameScreen keeps
     * in statics (a map left there would be written as the Easy-peasy checkpoint, record 1).
     */
    @Before
    public void noScreensLeftOver() throws ReflectiveOperationException {
        for (String name : new String[] { "classicLevel", "bubbleLevel" }) {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void unpaid() {
        Billing.paid = false;
    }

    /** A field of the game that is not public (the tutorial on screen, for one). */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    /** Runs a private method of the game, as its own code would. */
    static Object call(Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /** The tutorial panel open on the map or the board, or null. */
    TutorialWidget tutorial() {
        Widget w = game.screen;
        return (TutorialWidget) field(w, w instanceof GameScreen2 ? "popup" : "tutorial");
    }

    /** Waits for tutorial page set `set` and closes it with its close image. */
    void closeTutorial(int set) throws InterruptedException {
        until("tutorial " + set, () -> tutorial() != null && tutorial().pageIndex == set);
        TutorialWidget t = tutorial();
        pass(700);
        tap(t.x + t.posX + 30, t.y + t.posY + 30);
        until("tutorial " + set + " closes", () -> tutorial() != t);
    }

    /** As a user from the start: Play, the intro tutorial, "Choose the game type" [50], Dynamic. */
    GameScreen2 dynamicMap() throws InterruptedException {
        title();
        tap(540, 726);
        pass(800);
        for (int i = 0; i < 20 && context.dialog == null; i++) {
            tap(1034, 564);
            pass(400);
        }
        assertMode(50);
        choose(0);
        until("the Dynamic map", () -> game.screen instanceof GameScreen2);
        return (GameScreen2) game.screen;
    }

    /** On to board 1: the map's tutorials (closing the powers one starts the board), then its own. */
    BubbleGame dynamicBoard() throws InterruptedException {
        dynamicMap();
        closeTutorial(1);
        closeTutorial(2);
        closeTutorial(4);
        until("board 1", () -> game.screen instanceof BubbleGame);
        closeTutorial(11);
        return (BubbleGame) game.screen;
    }

    /** The text of the dialog on screen. */
    String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Widget w : (Widget[]) field(context.dialog, "children"))
            if (w instanceof WrappedTextWidget)
                text.append(String.join(" ", (String[]) field(w, "lines"))).append(' ');
        return text.toString();
    }

    /** Plays board b to a win, closes the medal dialog and returns the map it goes back to. */
    GameScreen2 win(BubbleGame b) throws InterruptedException {
        play(b, true);
        assertMode(1);
        choose(0);
        until("the map", () -> game.screen instanceof GameScreen2);
        return (GameScreen2) game.screen;
    }

    /** On the map: No to the medal offers, Later to the rating, OK to news, tutorials closed. */
    void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 3;) {
            pass(500);
            if (context.dialog != null) {
                int mode = GameScreen.getMode();
                choose(mode == 1 || mode == 64 ? 0 : 1);
                quiet = 0;
            } else if (tutorial() != null) {
                closeTutorial(tutorial().pageIndex);
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    /** Waits for a dialog that reads `text`. */
    void assertText(String text) throws InterruptedException {
        until(text, () -> context.dialog != null && dialogText().trim().equals(text));
    }

    /** The colour on screen at (x, y), from the last whole frame. */
    int pixel(int x, int y) {
        synchronized (context.shownImage) {
            return context.shownImage.image.getPixel(x, y);
        }
    }

    /** Waits for dialog [id]. */
    void assertMode(int id) throws InterruptedException {
        until("dialog [" + id + "]", () -> context.dialog != null && GameScreen.getMode() == id);
    }

    /** Plays until the board is won (state 4) or a dialog opens. */
    void play(BubbleGame b, boolean well) throws InterruptedException {
        for (int i = 0; i < 100 && b.state != 4 && b.state != 3 && context.dialog == null; i++) {
            until("the next bubble", () -> b.state == 1 || b.state == 3 || b.state == 4 || context.dialog != null);
            if (b.state == 1 && context.dialog == null) {
                int[] p = aim(b, well);
                tap(p[0], p[1]);
                pass(200);
            }
        }
    }

    static int centreX(int r, int c) {
        return 11 + c * 132 + ((r & 1) == 1 ? 66 : 0) + 66;
    }

    /** The size of the group of the current colour at (r, c) once the bubble lands at (lr, lc). */
    static int group(BubbleGame b, int r, int c, boolean[][] seen, int lr, int lc) {
        if (r < 0 || r >= 18 || c < 0 || c >= ((r & 1) == 1 ? 7 : 8) || seen[r][c])
            return 0;
        if (!(r == lr && c == lc) && (!b.exists[r][c] || b.colors[r][c] != b.currentColor))
            return 0;
        seen[r][c] = true;
        int n = 1 + group(b, r, c - 1, seen, lr, lc) + group(b, r, c + 1, seen, lr, lc);
        int k = (r & 1) == 1 ? c : c - 1;
        for (int dr = -1; dr <= 1; dr += 2)
            n += group(b, r + dr, k, seen, lr, lc) + group(b, r + dr, k + 1, seen, lr, lc);
        return n;
    }

    /** The free cell where a shot at angle a from the launcher comes to rest, or null. */
    static int[] landing(BubbleGame b, double a) {
        double x = 563, y = 1627, dx = Math.cos(a), dy = -Math.sin(a);
        for (int i = 0; i < 3000; i++) {
            x += dx * 4;
            y += dy * 4;
            if (x < 77 || x > 1003) {
                x = x < 77 ? 154 - x : 2006 - x;
                dx = -dx;
            }
            boolean hit = y - b.scrollY < 132;
            for (int r = 0; r < 18 && !hit; r++)
                for (int c = 0; c < ((r & 1) == 1 ? 7 : 8); c++)
                    hit |= b.exists[r][c] && Math.hypot(x - centreX(r, c), y - b.scrollY - r * 114 - 66) < 110;
            if (hit) {
                int[] best = null;
                double near = 1e9;
                for (int r = 0; r < 18; r++)
                    for (int c = 0; c < ((r & 1) == 1 ? 7 : 8); c++) {
                        double d = Math.hypot(x - centreX(r, c), y - b.scrollY - r * 114 - 66);
                        if (!b.exists[r][c] && d < near) {
                            near = d;
                            best = new int[] { r, c };
                        }
                    }
                return best;
            }
        }
        return null;
    }

    /**
     * The point to touch: where the bubble joins the biggest group of its colour, as high as
     * possible (well), or the smallest group as low as possible.
     */
    static int[] aim(BubbleGame b, boolean well) {
        int best = Integer.MIN_VALUE;
        double bestA = Math.PI / 2;
        for (int deg = 26; deg <= 154; deg++) {
            double a = Math.toRadians(deg);
            int[] at = landing(b, a);
            if (at == null)
                continue;
            int n = group(b, at[0], at[1], new boolean[18][8], at[0], at[1]);
            int score = well ? n * 100 - at[0] : at[0] - n * 100;
            if (score > best) {
                best = score;
                bestA = a;
            }
        }
        double len = 230 / Math.sin(bestA);
        return new int[] { (int) (563 + len * Math.cos(bestA)), (int) (1627 - len * Math.sin(bestA)) };
    }
}
