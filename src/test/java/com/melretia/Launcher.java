/*
 * Replays a text script of input against the game's launcher Activity under Robolectric. main runs
 * the one test, play, through JUnitCore and exits with its result. play reads the script, sets up
 * the Activity and turns each line into touches, key events, dialog input or a PNG of the decor
 * view. touch, idle and pass all drive the main Looper: each touch runs the pending main-thread
 * work, and pass advances real time and the Looper's clock together, in 10 ms steps. After each
 * command the line is echoed and 50 ms pass.
 */
package com.melretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game's launcher Activity under Robolectric, in a 1080x1776 window, and replays a
 * script, one command a line (coordinates are the game's canvas):
 *   tap X Y              press and release
 *   drag X1 Y1 X2 Y2     press, move, release
 *   wait MS              let MS milliseconds pass
 *   type TEXT            into the text box on screen, then its OK
 *   key NAME             an Android key, e.g. BACK
 *   shot FILE            a PNG of the window
 *   # ...                a comment
 * The script comes from -Dplayer.script=FILE (or the first argument of main), else stdin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h592dp-xxhdpi")
public class Launcher {
    static {
        // The default is set only when no value was given, so a -D on the command line still wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
    }

    public static void main(String[] args) {
        // The path travels as a system property because JUnitCore creates the test instance
        // itself, so play cannot receive main's arguments.
        if (args.length > 0) System.setProperty("player.script", args[0]);
        Result r = new JUnitCore().run(Launcher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        // Any failure exits with 1, including the exception raised for an unknown command or a
        // missing argument.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("player.script");
        BufferedReader in = script == null || script.equals("-")
                ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(Paths.get(script));
        // setup() takes the Activity through create, start and resume, so the decor view is laid
        // out and sized before the first tap or shot.
        ActivityController<GameContext> controller = Robolectric.buildActivity(GameContext.class).setup();
        GameContext activity = controller.get();
        View root = activity.getWindow().getDecorView();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Only the command word is split off, so w[1] keeps the raw rest of the line for type,
            // while a holds the arguments split on whitespace.
            String[] w = line.split("\\s+", 2);
            String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
            switch (w[0]) {
                case "tap":
                    touch(root, MotionEvent.ACTION_DOWN, a[0], a[1]);
                    touch(root, MotionEvent.ACTION_UP, a[0], a[1]);
                    break;
                case "drag":
                    touch(root, MotionEvent.ACTION_DOWN, a[0], a[1]);
                    // Ten moves, 20 ms apart. For example, drag 0 0 100 50 moves to (10,5),
                    // (20,10) and so on up to (100,50), so the last move lands on the release
                    // point.
                    for (int i = 1; i <= 10; i++) {
                        float x = Float.parseFloat(a[0]) + (Float.parseFloat(a[2]) - Float.parseFloat(a[0])) * i / 10;
                        float y = Float.parseFloat(a[1]) + (Float.parseFloat(a[3]) - Float.parseFloat(a[1])) * i / 10;
                        touch(root, MotionEvent.ACTION_MOVE, "" + x, "" + y);
                        pass(20);
                    }
                    touch(root, MotionEvent.ACTION_UP, a[2], a[3]);
                    break;
                case "wait":
                    pass(Long.parseLong(a[0]));
                    break;
                case "type": {
                    // Idling first lets a dialog that is requested on the main thread appear
                    // before its field is filled. A bare type enters an empty string.
                    idle();
                    AlertDialog box = activity.display.textDialog;
                    activity.display.textField.setText(w.length > 1 ? w[1] : "");
                    box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                }
                case "key": {
                    // The name gets a KEYCODE_ prefix, so BACK becomes KEYCODE_BACK.
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[0]);
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                }
                case "shot": {
                    idle();
                    // The bitmap takes the decor view's current size, and the class's NATIVE
                    // graphics mode is what makes the drawing real.
                    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bmp));
                    File f = new File(a[0]);
                    // A bare file name has no parent, so it is written in the working directory.
                    if (f.getParentFile() != null) f.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(f)) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            // The line is echoed only after its command succeeds, so the log stops at the last
            // completed line.
            System.out.println("[launcher] " + line);
            pass(50);
        }
        controller.pause().stop().destroy();
    }

    private static void touch(View root, int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates arrive as strings and are parsed here, which is why drag turns its computed
        // floats back into strings.
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Lets ms pass for the game's threads (real time) and for its clock (the main Looper's). */
    static void pass(long ms) throws InterruptedException {
        // The time is rounded up to whole 10 ms steps: 25 gives three steps, or 30 ms, and 0 or
        // less does nothing.
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Runs the tasks already due on the main Looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
