package com.melretia;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The launcher Activity and the display side of the game: it creates the GameScreen, shows its
 * 1080x1776 screen image scaled in a plain View, forwards touch and keys to the engine, holds the
 * dialog on screen and the nick text box.
 */
public class GameContext extends Activity {
    public static final OptionDialog NONE = null;
    public static OptionDialog IGNORE;

    public GameCanvas canvas;
    public volatile OptionDialog nextDialog;
    public int screenWidth = 1080, screenHeight = 1776;
    public ImageBuffer screenImage, dialogBackground;
    public int inputMode;
    public Display display;
    public TextBox textBox;
    public Event okCommand;
    public volatile boolean textEntryActive, drawEnabled;
    public int screenIndex;

    volatile OptionDialog dialog;
    volatile boolean dialogFresh;
    View view;
    // The last whole frame, which the view shows while the next one is drawn into screenImage.
    ImageBuffer shownImage;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ResourceLoader.context = this;
        display = new Display(this);
        screenImage = ImageBuffer.create(screenWidth, screenHeight);
        shownImage = ImageBuffer.create(screenWidth, screenHeight);
        view = new View(this) {
            private final Rect window = new Rect();

            @Override
            protected void onDraw(Canvas c) {
                window.set(0, 0, getWidth(), getHeight());
                synchronized (shownImage) {
                    c.drawBitmap(shownImage.image, null, window, null);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                int action;
                switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    action = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    action = 2;
                    break;
                default:
                    return true;
                }
                canvas.pointer(action, (int) (e.getX() * screenWidth / getWidth()),
                        (int) (e.getY() * screenHeight / getHeight()));
                return true;
            }
        };
        setContentView(view);
        drawEnabled = true;
        // A new run starts with no dialog, though an earlier run's statics may remain.
        GameScreen.setMode(0);
        canvas = new GameScreen();
        canvas.context = this;
        new Thread(canvas).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return key(event.getRepeatCount() > 0 ? 2 : 0, keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return key(1, keyCode);
    }

    /** Hands a key to the engine by its J2ME code. */
    private boolean key(int action, int keyCode) {
        int code;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            code = -1;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            code = -2;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            code = -3;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            code = -4;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            code = -5;
            break;
        case KeyEvent.KEYCODE_MENU:
            code = -6;
            break;
        case KeyEvent.KEYCODE_BACK:
            code = -7;
            break;
        case KeyEvent.KEYCODE_POUND:
            code = 35;
            break;
        case KeyEvent.KEYCODE_STAR:
            code = 42;
            break;
        case KeyEvent.KEYCODE_7:
            code = 55;
            break;
        case KeyEvent.KEYCODE_9:
            code = 57;
            break;
        default:
            return false;
        }
        canvas.key(action, code);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (canvas.running)
            canvas.onTick();
    }

    @Override
    protected void onDestroy() {
        canvas.post(10, GameCanvas.emptyThread);
        super.onDestroy();
    }

    /**
     * Shows `d` now; NONE closes the dialog and wakes the screen. A dialog shown now replaces one
     * the paint thread deferred before it (nextDialog), which would otherwise cover it while
     * GameScreen.mode and menu already name `d`.
     */
    public void setScreen(OptionDialog d) {
        Widget screen = canvas.screen;
        if (d != NONE)
            nextDialog = null;
        dialog = d;
        dialogFresh = true;
        if (screen != null) {
            if (d == NONE)
                screen.onMessage(Widget.MESSAGE_WAKE);
            else
                screen.usesState = false;
        }
    }

    public boolean hasDialog() {
        return dialog != NONE;
    }

    public void pollInput() {
    }

    public boolean isReady() {
        return drawEnabled;
    }

    /** Shows the game view again after the text box. */
    public void activate(int index) {
        view.postInvalidate();
        canvas.refreshMenu();
    }
}
