/*
 * Runs the game on two threads of its own: the worker, which owns all game logic and takes FIFO
 * messages that post() queues from any thread, and a paint loop that redraws about every 20 ms
 * while drawing is enabled. The two share the volatile screen widget and the flags and dialog
 * fields of GameContext; the paint loop only reads the widget and draws it, while the worker
 * replaces it. Subclasses fill in the protected hooks (tick, wrapState, loadState, writeState,
 * errorMessage and others), which do nothing by default here. Stores are whole files rewritten on
 * each save, and their records are length-prefixed packets read and written with the big-endian
 * helpers at the end.
 */
package com.melretia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Random;

/**
 * The engine. The worker thread (run) builds the tables and fonts, starts the game through tick()
 * and then handles the posted messages: 10 quit, 11 switch state, 17 event, 18 dialog choice, and
 * the input, text box, purchase and ranking results. The paint thread renders the screen widget
 * and the dialog into context.screenImage (1080x1776). Records live in stores (see Logger), and
 * packets are a 4-byte length followed by the bytes.
 */
public abstract class GameCanvas implements Runnable {
    // Messages of the engine itself, next to the game's 10, 11, 17 and 18.
    private static final int POINTER = 1, KEY = 2, COMMAND = 3, PURCHASE = 4, REPLY = 5;

    /**
     * In state 2 with a cachedImage set, the paint loop draws that image instead of the screen
     * widget; switchTo sets the state from wrapState.
     */
    protected int state;
    public GameContext context;
    protected ImageBuffer cachedImage;
    protected int loadStep;
    /**
     * In state 2 the paint loop wakes threads waiting on cachedImage once elapsedTime() reaches
     * this value.
     */
    protected long startTime;
    protected NameMap nameMap;
    protected SpecialNameMap specialNameMap;
    /**
     * Shared empty stream that unpackPacket returns for bad data; a read from it fails at once in
     * readNumber with "end of packet".
     */
    public static ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
    /**
     * Passed with quit message 10 by GameContext.onDestroy; handle ignores the argument of that
     * message.
     */
    public static final Object emptyThread = new Object();
    protected int[] easeInTable, easeInCubicTable, easeOutCubicTable, easeSineTable, easeInOutTable;
    public boolean active, ready, initialized;
    public BitmapFont bigFont, dialogFont, optionFont, defaultFont;

    /**
     * Volatile because the worker replaces it in switchTo while the paint thread and
     * GameContext.setScreen read it.
     */
    volatile Widget screen;
    /**
     * Both loops stop when this is false; the paint loop also checks it inside its wait, so
     * clearing it must be followed by notifyAll on context.
     */
    volatile boolean running;
    private Thread worker;
    /**
     * Guarded by its own monitor; each entry is an Object[] of a boxed message code and its
     * argument.
     */
    private final LinkedList queue = new LinkedList();
    private static final Random random = new Random();

    // The engine's own dialog on screen (a retry prompt or a notice) and what its options do.
    private OptionDialog ownDialog;
    /**
     * A single pair: each call to ask replaces the callbacks of any earlier prompt.
     */
    private Runnable onYes, onNo;
    /**
     * Remembered by showErrorCode so the PURCHASE message can pass it to onOption.
     */
    private int purchaseId;

    /**
     * The order matters: running must be true before the paint thread starts, since paintLoop
     * exits as soon as it reads false, and tick runs only after the fonts, tables and IGNORE
     * dialog exist.
     */
    public void run() {
        worker = Thread.currentThread();
        SharedPreferences prefs = context.getPreferences(0);
        ready = prefs.getBoolean("ready", false);
        initialized = prefs.getBoolean("initialized", false);
        buildEaseTables();
        bigFont = optionFont = new BitmapFont(loadImage("fontb"), (String) null, 36);
        dialogFont = defaultFont = new BitmapFont(loadImage("fontm"), (String) null, 26);
        onIdle();
        GameContext.IGNORE = OptionDialog.createDialog(null, 0, 0, 0, null, null, 0);
        running = true;
        new Thread(this::paintLoop).start();
        tick();
        while (running) {
            Object[] message;
            synchronized (queue) {
                // Looping on isEmpty guards against spurious wakeups; an interrupt is ignored and
                // the worker goes back to waiting.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                message = (Object[]) queue.removeFirst();
            }
            // A RuntimeException from one message is printed and dropped so the loop keeps
            // handling later ones.
            try {
                handle(((Integer) message[0]).intValue(), message[1]);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(int what, Object arg) {
        // Input goes to the dialog when one is shown, otherwise to the screen widget, and is
        // dropped while drawEnabled is false.
        Widget target = context.hasDialog() ? context.dialog : screen;
        switch (what) {
        case POINTER: {
            int[] a = (int[]) arg;
            if (context.isReady() && target != null)
                target.onPointerAction(a[0], a[1] - target.x, a[2] - target.y);
            break;
        }
        case KEY: {
            int[] a = (int[]) arg;
            if (context.isReady() && target != null)
                target.onPointerPressed(a[0], a[1]);
            break;
        }
        case COMMAND:
            screen.onEvent((Event) arg);
            break;
        case PURCHASE: {
            // The game stays covered until the result is handled, so that it opens no prompt of
            // its own before it.
            OptionDialog shown = context.dialog;
            onOption(purchaseId, ((Boolean) arg).booleanValue());
            screen.onActivate(((Boolean) arg).booleanValue());
            if (context.dialog == shown)
                context.setScreen(GameContext.NONE);
            break;
        }
        case REPLY:
            screen.onBytes((byte[]) arg);
            break;
        case 10:
            // In this class the check passes only on the thread that ran run(), which is the one
            // handling messages.
            if (verifyWorker(Thread.currentThread())) {
                running = false;
                // Wakes the paint thread out of its drawEnabled wait so it sees running is false
                // and ends.
                synchronized (context) {
                    context.notifyAll();
                }
                context.runOnUiThread(context::finish);
            }
            break;
        case 11:
            switchTo(((Integer) arg).intValue());
            break;
        case 17:
            onEvent(arg);
            break;
        case 18:
            // ownDialog is cleared before the callback runs, so a callback that calls ask again
            // (as request's and showErrorCode's retries do) sets a fresh one. Option 0 runs onYes,
            // any other option onNo.
            if (ownDialog != null && context.dialog == ownDialog) {
                Runnable choice = ownDialog.getSelected() == 0 ? onYes : onNo;
                ownDialog = null;
                choice.run();
            } else if (screen != null) {
                screen.onData(null);
            }
            break;
        }
    }

    /**
     * Each pass draws one frame into screenImage and then sleeps 20 ms, so frames come at most
     * about every 20 ms plus the drawing time.
     */
    private void paintLoop() {
        while (running) {
            try {
                synchronized (context) {
                    while (!context.drawEnabled && running)
                        context.wait();
                }
                long t = elapsedTime();
                // A dialog deferred through nextDialog is shown here, on the paint thread, before
                // the frame is drawn.
                OptionDialog next = context.nextDialog;
                if (next != null) {
                    context.nextDialog = null;
                    context.setScreen(next);
                }
                Graphics2 g = context.screenImage.getGraphics();
                // Read once, since the worker may replace screen while this frame is drawn.
                Widget w = screen;
                if (state == 2 && cachedImage != null) {
                    g.drawImage(cachedImage, 0, 0, 20);
                    if (t >= startTime) {
                        synchronized (cachedImage) {
                            cachedImage.notifyAll();
                        }
                    }
                } else if (w != null) {
                    w.render(t, g);
                }
                OptionDialog d = context.dialog;
                if (d != null) {
                    // The dialog background is rebuilt once per newly set dialog, reusing the
                    // previous buffer; otherwise the dialog is repainted whenever the widget
                    // underneath asked for a repaint.
                    if (context.dialogFresh) {
                        context.dialogFresh = false;
                        context.dialogBackground = OptionDialog.renderBackground(d, context.dialogBackground);
                        d.needsRepaint = true;
                    } else if (w != null && w.needsRepaint) {
                        d.needsRepaint = true;
                    }
                    d.render(t, g);
                }
                // Locks the same object as the view's onDraw, so the view never draws a
                // half-copied frame.
                synchronized (context.shownImage) {
                    context.shownImage.getGraphics().drawImage(context.screenImage, 0, 0, 20);
                }
                context.view.postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Uptime milliseconds since boot, unaffected by changes to the wall clock.
     */
    public long elapsedTime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Callable from any thread; the message is handled later on the worker, in posting order.
     */
    public void post(int what, Object arg) {
        synchronized (queue) {
            queue.addLast(new Object[] { new Integer(what), arg });
            queue.notifyAll();
        }
    }

    /**
     * releaseCache may pick a different state before wrapState builds it; wrapState returns the
     * new widget and its state number, and the new widget gets MESSAGE_WAKE.
     */
    public void switchTo(int s) {
        int next = releaseCache(s);
        Object[] r = wrapState(next);
        screen = (Widget) r[0];
        state = ((Integer) r[1]).intValue();
        if (screen != null)
            screen.onMessage(Widget.MESSAGE_WAKE);
    }

    /**
     * Returns true only on the call that creates the "BBAD" store, written as an empty store of 0
     * records; every later call returns false.
     */
    public boolean ensureStarted() {
        if (Logger.storeFile("BBAD").exists())
            return false;
        writeStore("BBAD", new byte[0][]);
        return true;
    }

    public boolean restart() {
        ready = initialized = true;
        // commit writes the preferences before returning, so both flags are stored before
        // ensureStarted runs.
        context.getPreferences(0).edit().putBoolean("ready", true).putBoolean("initialized", true).commit();
        return ensureStarted();
    }

    /**
     * Record ids start at 1 (id 1 is records[0]); the store is never grown here, so a missing
     * store or an id past its end throws RecordStoreBusyException.
     */
    protected void saveRecord(String store, int id) {
        byte[][] records = readStore(store);
        if (records == null || id > records.length)
            throw new RecordStoreBusyException();
        ByteArrayOutputStream out = newPacketStream();
        writeState(store, id, out);
        records[id - 1] = packPacket(out);
        writeStore(store, records);
    }

    protected void loadRecord(String store, int id) {
        byte[][] records = readStore(store);
        // A missing store, an id past its end or an empty slot reaches loadState as null.
        byte[] bytes = records == null || id > records.length ? null : records[id - 1];
        try {
            loadState(store, id, bytes == null ? null : unpackPacket(bytes));
        } catch (RecordStoreException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new RecordStoreException();
        }
    }

    protected void saveRecords(String store, byte[][] records) {
        writeStore(store, records);
    }

    protected void handleSaveError(RecordStoreException e) {
        ask("The game could not be saved.", OptionDialog.okOptions, () -> context.setScreen(GameContext.NONE), null);
    }

    /** Shows the engine's own dialog; choosing its first option runs yes, another no. */
    private void ask(String text, String[] options, Runnable yes, Runnable no) {
        onYes = yes;
        onNo = no;
        context.setScreen(ownDialog = OptionDialog.createTyped(context, 0, text, options));
    }

    /**
     * File layout: a record count, then per record a length (-1 for an empty slot) and its bytes.
     * Records 01 02 03 and empty give 00000002 00000003 010203 FFFFFFFF. A missing file gives
     * null; a truncated one throws.
     */
    private static byte[][] readStore(String name) {
        File f = Logger.storeFile(name);
        if (!f.exists())
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[][] records = new byte[in.readInt()][];
            for (int i = 0; i < records.length; i++) {
                int n = in.readInt();
                if (n >= 0) {
                    records[i] = new byte[n];
                    in.readFully(records[i]);
                }
            }
            return records;
        } catch (IOException e) {
            throw new RecordStoreException();
        }
    }

    private static void writeStore(String name, byte[][] records) {
        // Each write replaces the whole file with the given records.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(Logger.storeFile(name)))) {
            out.writeInt(records.length);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i] == null ? -1 : records[i].length);
                if (records[i] != null)
                    out.write(records[i]);
            }
        } catch (IOException e) {
            throw new RecordStoreException();
        }
    }

    /**
     * Shows `wait`, posts `body` to `url` and hands the reply to the screen's onBytes. On a
     * failure `retry` asks whether to try again; No hands on null.
     */
    public void request(String wait, String url, byte[] body, String retry) {
        // Blocks the calling thread for the whole exchange, with 10 s connect and read timeouts.
        context.setScreen(OptionDialog.createInfo(context, wait));
        byte[] reply = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body until read reports end of stream.
                for (int n; (n = in.read(buffer)) > 0;)
                    bytes.write(buffer, 0, n);
                reply = bytes.toByteArray();
            }
        } catch (IOException e) {
            // Yes repeats the whole request from the message-18 handling; No closes the dialog and
            // calls onBytes(null) directly instead of posting it.
            ask(retry, OptionDialog.yesNoOptions, () -> request(wait, url, body, retry), () -> {
                context.setScreen(GameContext.NONE);
                screen.onBytes(null);
            });
            return;
        }
        context.setScreen(GameContext.NONE);
        // On success the reply reaches onBytes through the queue, on the worker.
        post(REPLY, reply);
    }

    public void showAd() {
        Ads.show(context);
    }

    public void exitGame() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (RuntimeException e) {
        }
    }

    public void refreshMenu() {
        Widget w = screen;
        // A new Object differs by identity from any tag set before.
        if (w != null)
            w.stateTag = new Object();
        OptionDialog d = context.dialog;
        if (d != null)
            d.stateTag = new Object();
    }

    /** Touch (0 press, 1 drag, 2 release) at canvas coordinates, from the UI thread. */
    void pointer(int action, int x, int y) {
        // x and y are already scaled to the 1080x1776 screen by the view.
        post(POINTER, new int[] { action, x, y });
    }

    /** A key (0 press, 1 release, 2 repeat) by its J2ME code, from the UI thread. */
    void key(int action, int code) {
        post(KEY, new int[] { action, code });
    }

    /** A command of the text box, from the UI thread. */
    void command(Event event) {
        post(COMMAND, event);
    }

    public static int randomInt(int n) {
        // Returns 0 for n <= 0, where Random.nextInt would throw.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /** The class-path image "/" + name + ".png"; a missing one is an 8x8 magenta square. */
    public static ImageBuffer loadImage(String name) {
        Bitmap bitmap = null;
        try (InputStream in = openResource("/" + name + ".png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the image's own pixel size instead of scaling it for screen
            // density.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFFF00FF);
        }
        return new ImageBuffer(bitmap);
    }

    /** A nine-patch of 4t x 4t cut into columns and rows of t, 2t and t: 9 tiles, row by row. */
    public static ImageBuffer[] splitImage(ImageBuffer img) {
        Bitmap b = img.image;
        int w = b.getWidth(), h = b.getHeight();
        // For a 64x64 image the cuts are 0, 16, 48, 64, so the corners are 16x16 and the centre
        // tile is 32x32. Tile i comes from column i % 3 and row i / 3.
        int[] xs = { 0, w >> 2, w - (w >> 2), w };
        int[] ys = { 0, h >> 2, h - (h >> 2), h };
        ImageBuffer[] tiles = new ImageBuffer[9];
        for (int i = 0; i < 9; i++) {
            int c = i % 3, r = i / 3;
            tiles[i] = new ImageBuffer(Bitmap.createBitmap(b, xs[c], ys[r], xs[c + 1] - xs[c], ys[r + 1] - ys[r]));
        }
        return tiles;
    }

    /** A frame of w x h at (0,0): corners, tiled edges and a tiled centre. */
    public static void drawNinePatch(Graphics2 g, ImageBuffer[] tiles, int w, int h, int corner) {
        // The caller's clip is saved and restored; the edge and centre tiles repeat in steps of
        // the centre tile's size, and clipping cuts the last partial tile off before the corners.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int right = w - corner, bottom = h - corner;
        int stepX = tiles[4].image.getWidth(), stepY = tiles[4].image.getHeight();
        g.drawImage(tiles[0], 0, 0, 20);
        g.drawImage(tiles[2], right, 0, 20);
        g.drawImage(tiles[6], 0, bottom, 20);
        g.drawImage(tiles[8], right, bottom, 20);
        g.clipRect(corner, 0, right - corner, h);
        for (int x = corner; x < right; x += stepX) {
            g.drawImage(tiles[1], x, 0, 20);
            g.drawImage(tiles[7], x, bottom, 20);
        }
        g.setClip(cx, cy, cw, ch);
        g.clipRect(0, corner, w, bottom - corner);
        for (int y = corner; y < bottom; y += stepY) {
            g.drawImage(tiles[3], 0, y, 20);
            g.drawImage(tiles[5], right, y, 20);
        }
        // This clip is intersected with the previous one, which already holds the centre rows.
        g.clipRect(corner, corner, right - corner, bottom - corner);
        for (int y = corner; y < bottom; y += stepY)
            for (int x = corner; x < right; x += stepX)
                g.drawImage(tiles[4], x, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * The dialog's scroll bar, 12 px wide at x over viewH; pos is the distance scrolled. The
     * palette holds the track colour, then the knob's idle (style 1) and dragged (2) colours.
     */
    public static void drawScrollTrack(Graphics2 g, int contentH, int viewH, int pos, int x, int[][] palette, int style) {
        g.setColor(palette[0][0]);
        g.fillRect(x, 0, 12, viewH);
        int length = viewH, top = 0;
        if (contentH > viewH) {
            // The knob is viewH squared over contentH long, at least 12: content 1000 in a 400
            // view scrolled 300 gives length 160 and top 300 × 240 / 600 = 120. pos is clamped to
            // 0 to 600 there, and content that fits fills the whole track.
            length = Math.max(viewH * viewH / contentH, 12);
            top = Math.max(0, Math.min(pos, contentH - viewH)) * (viewH - length) / (contentH - viewH);
        }
        g.setColor(palette[style][0]);
        g.fillRect(x + 2, top, 8, length);
    }

    public static int[][] createPalettes() {
        // Indexed as drawScrollTrack reads it: 0 track, 1 idle knob, 2 dragged knob.
        return new int[][] { { 0x303030 }, { 0xB0B0B0 }, { 0xFFB020 } };
    }

    /**
     * A bar `w` wide at (x, y) over viewH with a knob `knob` wide (and at least as long), centred;
     * colours are ARGB, and one with alpha 0 is not drawn.
     */
    public static void drawScrollBar(Graphics2 g, int contentH, int viewH, int pos, int x, int y, int w, int knob, int trackARGB, int knobARGB) {
        // Testing the alpha byte with an unsigned shift skips fully transparent colours.
        if (trackARGB >>> 24 != 0) {
            g.setColor(trackARGB);
            g.fillRect(x, y, w, viewH);
        }
        int length = viewH, top = y;
        if (contentH > viewH) {
            length = Math.max(viewH * viewH / contentH, knob);
            top += Math.max(0, Math.min(pos, contentH - viewH)) * (viewH - length) / (contentH - viewH);
        }
        if (knobARGB >>> 24 != 0) {
            g.setColor(knobARGB);
            // The knob is centred across the bar: w 20 with knob 8 starts 6 px in.
            g.fillRect(x + ((w - knob) >> 1), top, knob, length);
        }
    }

    public static InputStream openResource(String path) {
        return GameCanvas.class.getResourceAsStream(path);
    }

    public static ByteArrayOutputStream newPacketStream() {
        return new ByteArrayOutputStream();
    }

    public static byte[] packPacket(ByteArrayOutputStream out) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The length goes first as 4 big-endian bytes: a 3-byte body becomes 00 00 00 03 and then
        // the body.
        writeUnsigned(packet, out.size(), 4);
        packet.write(out.toByteArray(), 0, out.size());
        return packet.toByteArray();
    }

    /** The bytes of a packet, or emptyStream when there is none or its length is wrong. */
    public static ByteArrayInputStream unpackPacket(byte[] data) {
        if (data == null || data.length < 4)
            return emptyStream;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        if (readNumber(in, 4) != data.length - 4)
            return emptyStream;
        // The returned stream is already past the length, at the first byte of the body.
        return in;
    }

    public static long readNumber(ByteArrayInputStream in, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0)
                throw new IllegalStateException("end of packet");
            // Big-endian: bytes 01 02 read with n 2 give 258; up to 8 bytes fit in the long.
            v = (v << 8) | b;
        }
        return v;
    }

    public static void writeUnsigned(ByteArrayOutputStream out, long v, int n) {
        for (int i = n - 1; i >= 0; i--)
            out.write((int) (v >>> (i << 3)));
    }

    public static float readFloat(ByteArrayInputStream in) {
        // The unsigned 4-byte value cast back to int restores the sign bit of the float's raw
        // bits.
        return Float.intBitsToFloat((int) readNumber(in, 4));
    }

    public static void writeFloat(ByteArrayOutputStream out, float v) {
        writeUnsigned(out, Float.floatToIntBits(v), 4);
    }

    public static String readString(ByteArrayInputStream in) {
        try {
            // Reads DataInput's modified UTF-8 with a 2-byte length, the format writeString
            // writes.
            return new DataInputStream(in).readUTF();
        } catch (IOException e) {
            throw new IllegalStateException("end of packet");
        }
    }

    public static void writeString(ByteArrayOutputStream out, String s) {
        try {
            new DataOutputStream(out).writeUTF(s);
        } catch (IOException e) {
        }
    }

    public static String getServerUrl() {
        // ResourceLoader.context is set in GameContext.onCreate before the engine thread starts.
        return ResourceLoader.context.getString(R.string.ranking_url);
    }

    /**
     * The hooks below are defaults for subclasses: state numbers pass through unchanged and the
     * rest do nothing or return a neutral value.
     */
    protected int releaseCache(int next) {
        return next;
    }

    public int findKeyByName(String name) {
        return -1;
    }

    protected void tick() {
    }

    public void onOption(int id, boolean ok) {
    }

    public void onEvent(Object arg) {
        // Message 17 is forwarded to the screen widget, if any.
        if (screen != null)
            screen.onMessage(arg);
    }

    protected void loadState(String store, int id, ByteArrayInputStream in) throws RecordStoreException {
    }

    protected void writeState(String store, int id, ByteArrayOutputStream out) {
    }

    protected boolean verifyWorker(Thread thread) {
        return thread == worker;
    }

    public void onIdle() {
    }

    public void resetRecords(String store) {
    }

    protected Object[] wrapState(int s) {
        // The default state has no widget, so the paint loop draws nothing beneath a dialog.
        return new Object[] { null, new Integer(s) };
    }

    /** Buys product `id` through the billing stand-in; a refusal offers errorMessage() again. */
    public void showErrorCode(int id) {
        purchaseId = id;
        // Either way the result reaches handle as a PURCHASE message, which calls onOption with
        // purchaseId; a refusal asks again, Yes repeats the purchase and No posts false.
        if (Billing.purchase(id)) {
            screen.usesState = false;
            post(PURCHASE, Boolean.TRUE);
        } else {
            ask(errorMessage(), OptionDialog.yesNoOptions, () -> showErrorCode(id), () -> post(PURCHASE, Boolean.FALSE));
        }
    }

    public void openInput(int id) {
    }

    protected String errorMessage() {
        return null;
    }

    protected void onTick() {
    }

    /** Five curves of 40 steps from 0 to 1024. */
    protected void buildEaseTables() {
        int n = 40;
        easeInTable = new int[n];
        easeInCubicTable = new int[n];
        easeOutCubicTable = new int[n];
        easeSineTable = new int[n];
        easeInOutTable = new int[n];
        for (int i = 0; i < n; i++) {
            // t runs from 0 to 1 in 39 steps, so every table starts at 0 and ends at 1024; at i
            // 20, t is about 0.513 and easeInTable holds 269, the casts truncating.
            double t = i / (double) (n - 1);
            easeInTable[i] = (int) (1024 * t * t);
            easeInCubicTable[i] = (int) (1024 * t * t * t);
            easeOutCubicTable[i] = (int) (1024 * (1 - (1 - t) * (1 - t) * (1 - t)));
            easeSineTable[i] = (int) (1024 * Math.sin(t * Math.PI / 2));
            easeInOutTable[i] = (int) (1024 * (1 - Math.cos(t * Math.PI)) / 2);
        }
    }
}
