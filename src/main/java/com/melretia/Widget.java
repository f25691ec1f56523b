/*
 * Base class for a drawable panel whose subclasses implement paint(). render() stores the frame
 * time and computes a paused-adjusted elapsed time. It decides whether a repaint is needed,
 * translates the graphics to the widget's origin around paint(), and then drops the graphics
 * reference. pause() and resume() keep a clock that leaves out paused spans. saveState() and
 * restoreState() form a stack of clip and translation values that can be used only during paint(),
 * while graphics is set.
 */
package com.melretia;

public abstract class Widget {
    public long time;
    public long elapsed;
    public Graphics2 graphics;
    public final GameContext game;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean needsRepaint;
    public boolean usesState;
    /**
     * Volatile so a tag written on another thread is seen; render compares it by identity with the
     * last tag it saw.
     */
    public volatile Object stateTag;
    private Object lastStateTag;
    /**
     * A value of 0 means not paused.
     */
    private long pauseStart = 0L;
    private long pausedTime;
    private int[][] savedStates;
    private int stateDepth;

    public static final Object MESSAGE_WAKE = new Object();

    public Widget(GameContext game, int width, int height) {
        this(game, 0, 0, width, height);
    }

    public Widget(GameContext game, int x, int y, int width, int height) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.needsRepaint = true;
        this.usesState = true;
    }

    public void onFocusChanged(int index, boolean hasFocus) {
    }

    public final void render(long time, Graphics2 graphics) {
        this.time = time;
        // With pausedTime 300 and time 1000, elapsed is 700; while paused, elapsed stays frozen at
        // pauseStart - pausedTime.
        this.elapsed = (pauseStart != 0L ? pauseStart : time) - pausedTime;
        this.graphics = graphics;

        if (!usesState) {
            needsRepaint = true;
        } else {
            Object tag = stateTag;
            if (tag != lastStateTag) {
                lastStateTag = tag;
                needsRepaint = true;
            }
        }

        graphics.translate(x, y);
        // paint() can read the flag set just above; its return value then replaces the flag for
        // the next frame.
        needsRepaint = paint();
        graphics.translate(-x, -y);
        this.graphics = null;
    }

    public abstract boolean paint();

    public void onEvent(Event event) {
    }

    public void onData(Object data) {
    }

    public void onActivate(boolean active) {
    }

    public void onBytes(byte[] data) {
    }

    public boolean onPointerPressed(int x, int y) {
        return true;
    }

    public boolean onPointerAction(int action, int x, int y) {
        return true;
    }

    public boolean onMessage(Object message) {
        if (message == MESSAGE_WAKE) {
            usesState = true;
            return true;
        }
        return false;
    }

    public void reset() {
        // The state stack is dropped only when reset() is called outside a render.
        boolean canUseCache = graphics != null;
        if (!canUseCache) {
            savedStates = null;
        }
    }

    public final long adjustedTime(long time) {
        return (pauseStart != 0L ? pauseStart : time) - pausedTime;
    }

    public void pause() {
        pauseStart = game.canvas.elapsedTime();
    }

    public final void resume() {
        long now = game.canvas.elapsedTime();
        // Must be called only while paused; otherwise pauseStart is 0 and the whole current time
        // would be added. For a pause at 2000 and a resume at 2600, pausedTime grows by 600.
        pausedTime += now - pauseStart;
        pauseStart = 0L;
    }

    public final boolean isPaused() {
        return pauseStart != 0L;
    }

    // Pushes the current clip rectangle and translation onto the state stack.
    public final void saveState() {
        if (savedStates == null) {
            savedStates = new int[3][6];
        } else if (stateDepth >= savedStates.length) {
            int[][] grown = new int[savedStates.length + 3][];
            for (int i = 0; i < grown.length; i++) {
                grown[i] = i < savedStates.length ? savedStates[i] : new int[6];
            }
            savedStates = grown;
        }
        int[] state = savedStates[stateDepth++];
        state[0] = graphics.getClipX();
        state[1] = graphics.getClipY();
        state[2] = graphics.getClipWidth();
        state[3] = graphics.getClipHeight();
        state[4] = graphics.getTranslateX();
        state[5] = graphics.getTranslateY();
    }

    /**
     * Must pair with an earlier saveState(). translate is relative, so the difference from the
     * current translation is applied.
     */
    public final void restoreState() {
        stateDepth--;
        int[] state = savedStates[stateDepth];
        graphics.translate(state[4] - graphics.getTranslateX(), state[5] - graphics.getTranslateY());
        graphics.setClip(state[0], state[1], state[2], state[3]);
    }

    /**
     * Reapplies the top entry without popping it, so a later restoreState() still finds it.
     */
    protected final void peekState() {
        int[] state = savedStates[stateDepth - 1];
        graphics.translate(state[4] - graphics.getTranslateX(), state[5] - graphics.getTranslateY());
        graphics.setClip(state[0], state[1], state[2], state[3]);
    }

}
