package com.melretia;

import android.app.Activity;

/**
 * The launcher Activity: the display side of the game.
 */
public class GameContext extends Activity {
    public static OptionDialog NONE = null;
    public static OptionDialog IGNORE;

    public GameCanvas canvas;
    public volatile OptionDialog nextDialog;
    public int screenWidth = 1080, screenHeight = 1776;
    public ImageBuffer screenImage, dialogBackground;
    public int inputMode;
    public Display display;
    public TextBox textBox;
    public Event okCommand;
    public boolean textEntryActive, drawEnabled;
    public int screenIndex;

    public void setScreen(OptionDialog dialog) {}
    public boolean hasDialog() { return false; }
    public void pollInput() {}
    public boolean isReady() { return drawEnabled; }
    public void activate(int index) {}
}
