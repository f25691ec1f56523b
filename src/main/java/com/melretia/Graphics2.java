package com.melretia;

import android.graphics.Canvas;

/**
 * J2ME Graphics over an Android Canvas.
 */
public final class Graphics2 {
    public Graphics2(Canvas canvas) {
    }
    public void translate(int x, int y) {}
    public int getTranslateX() { return 0; }
    public int getTranslateY() { return 0; }
    public void setClip(int x, int y, int w, int h) {}
    public void clipRect(int x, int y, int w, int h) {}
    public int getClipX() { return 0; }
    public int getClipY() { return 0; }
    public int getClipWidth() { return 0; }
    public int getClipHeight() { return 0; }
    public void setColor(int rgb) {}
    public void fillRect(int x, int y, int w, int h) {}
    public void drawRect(int x, int y, int w, int h) {}
    public void drawImage(ImageBuffer img, int x, int y, int anchor) {}
    public void drawRegion(ImageBuffer img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {}
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h) {}
}
