package com.melretia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The engine: worker thread, states, paint loop, records, packets and the ranking exchange.
 */
public abstract class GameCanvas implements Runnable {
    protected int state;
    public GameContext context;
    protected ImageBuffer cachedImage;
    protected int loadStep;
    protected long startTime;
    protected NameMap nameMap;
    protected SpecialNameMap specialNameMap;
    public static ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
    public static final Object emptyThread = new Object();
    protected int[] easeInTable, easeInCubicTable, easeOutCubicTable, easeSineTable, easeInOutTable;
    public boolean active, ready, initialized;
    public BitmapFont bigFont, dialogFont, optionFont, defaultFont;

    public void run() {}
    public long elapsedTime() { return 0; }
    public void post(int what, Object arg) {}
    public void switchTo(int s) {}
    public boolean ensureStarted() { return false; }
    public boolean restart() { return false; }
    protected void saveRecord(String store, int id) {}
    protected void loadRecord(String store, int id) {}
    protected void saveRecords(String store, byte[][] records) {}
    protected void handleSaveError(RecordStoreException e) {}
    public void request(String wait, String url, byte[] body, String retry) {}
    public void showAd() {}
    public void exitGame() {}
    public void refreshMenu() {}
    public static int randomInt(int n) { return 0; }
    public static ImageBuffer loadImage(String name) { return null; }
    public static ImageBuffer[] splitImage(ImageBuffer img) { return null; }
    public static void drawNinePatch(Graphics2 g, ImageBuffer[] tiles, int w, int h, int corner) {}
    public static void drawScrollTrack(Graphics2 g, int contentH, int viewH, int pos, int x, int[][] palette, int style) {}
    public static int[][] createPalettes() { return null; }
    public static void drawScrollBar(Graphics2 g, int contentH, int viewH, int pos, int x, int y, int w, int knob, int trackARGB, int knobARGB) {}
    public static InputStream openResource(String path) { return null; }
    public static ByteArrayOutputStream newPacketStream() { return null; }
    public static byte[] sack(ByteArrayOutputStream out) { return null; }
    public static ByteArrayInputStream unpackPacket(byte[] data) { return null; }
    public static long readNumber(ByteArrayInputStream in, int n) { return 0; }
    public static void writeUnsigned(ByteArrayOutputStream out, long v, int n) {}
    public static float readFloat(ByteArrayInputStream in) { return 0; }
    public static void writeFloat(ByteArrayOutputStream out, float v) {}
    public static String readString(ByteArrayInputStream in) { return null; }
    public static void writeString(ByteArrayOutputStream out, String s) {}
    public static String getServerUrl() { return null; }

    protected int releaseCache(int next) { return next; }
    public int findKeyByName(String name) { return -1; }
    protected void tick() {}
    public void onOption(int id, boolean ok) {}
    public void onEvent(Object arg) {}
    protected void loadState(String store, int id, ByteArrayInputStream in) throws RecordStoreException {}
    protected void writeState(String store, int id, ByteArrayOutputStream out) {}
    protected boolean verifyWorker(Thread thread) { return false; }
    public void onIdle() {}
    public void resetRecords(String store) {}
    protected Object[] wrapState(int s) { return null; }
    public void showErrorCode(int id) {}
    public void onLayout(int id) {}
    protected String errorMessage() { return null; }
    protected void onTick() {}
    protected void buildEaseTables() {}
}
