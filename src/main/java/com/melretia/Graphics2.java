/*
 * Draws J2ME-style calls onto an Android Canvas while keeping its own translation and clip. Every
 * coordinate passed in is shifted by the translation. The clip is stored in canvas coordinates and
 * applied only during each drawing call: begin saves and clips the canvas, and end restores it, so
 * the canvas state is left as it was found. Rectangles use the solid fill paint, and all image
 * drawing goes through drawRegion with unfiltered bitmap sampling.
 */
package com.melretia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * J2ME Graphics over an Android Canvas.
 * The callers use only anchors 0 and 20 (both top-left) and transforms 0, 2 (mirror) and 3 (rot 180).
 */
public final class Graphics2 {
    private final Canvas canvas;
    // solid colour for rectangles; pixel art: no anti-aliasing, no filtering
    private final Paint fill = new Paint(0);
    private final Paint pixels = new Paint(0);
    private final Rect src = new Rect(), dst = new Rect();
    /**
     * Accumulated translation, added to each drawing and clip coordinate and subtracted again by
     * getClipX and getClipY.
     */
    private int tx, ty;
    // clip in canvas coordinates (not translated); applied around each drawing call
    private int clipX, clipY, clipW, clipH;

    public Graphics2(Canvas canvas) {
        this.canvas = canvas;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF000000);
        pixels.setFilterBitmap(false);
        Rect r = new Rect();
        // getClipBounds returns false for an empty clip, so the clip then stays 0x0 and begin
        // refuses every drawing until setClip gives it a size.
        if (canvas.getClipBounds(r)) {
            clipX = r.left;
            clipY = r.top;
            clipW = r.width();
            clipH = r.height();
        }
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    public int getTranslateX() { return tx; }
    public int getTranslateY() { return ty; }

    public void setClip(int x, int y, int w, int h) {
        // The clip is stored already translated, so a later translate does not move it; getClipX
        // reports it relative to the translation current at that time.
        clipX = x + tx;
        clipY = y + ty;
        clipW = Math.max(w, 0);
        clipH = Math.max(h, 0);
    }

    public void clipRect(int x, int y, int w, int h) {
        // Intersects with the current clip. For example, clip (0,0,100,100), tx 10 and
        // clipRect(50,50,100,100) give left 60 and right min(100,160)=100, so width 40.
        int left = Math.max(clipX, x + tx), top = Math.max(clipY, y + ty);
        int right = Math.min(clipX + clipW, x + tx + w), bottom = Math.min(clipY + clipH, y + ty + h);
        clipX = left;
        clipY = top;
        clipW = Math.max(right - left, 0);
        clipH = Math.max(bottom - top, 0);
    }

    public int getClipX() { return clipX - tx; }
    public int getClipY() { return clipY - ty; }
    public int getClipWidth() { return clipW; }
    public int getClipHeight() { return clipH; }

    public void setColor(int rgb) {
        // The top byte is forced to FF, so any alpha in rgb is overridden and fills are always
        // opaque.
        fill.setColor(0xFF000000 | rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || !begin())
            return;
        canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, fill);
        end();
    }

    // Outline covering w+1 x h+1 pixels.
    public void drawRect(int x, int y, int w, int h) {
        if (w < 0 || h < 0 || !begin())
            return;
        x += tx;
        y += ty;
        // Top and bottom bars are w+1 wide, and the side bars cover only rows y+1 to y+h-1 so that
        // no pixel is painted twice; with w=h=0 a single pixel is drawn.
        canvas.drawRect(x, y, x + w + 1, y + 1, fill);
        canvas.drawRect(x, y + h, x + w + 1, y + h + 1, fill);
        canvas.drawRect(x, y + 1, x + 1, y + h, fill);
        canvas.drawRect(x + w, y + 1, x + w + 1, y + h, fill);
        end();
    }

    public void drawImage(ImageBuffer img, int x, int y, int anchor) {
        Bitmap b = img.image;
        drawRegion(img, 0, 0, b.getWidth(), b.getHeight(), 0, x, y, anchor);
    }

    // The part of the source outside the image is left out; the rest stays where it would be.
    public void drawRegion(ImageBuffer img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
        Bitmap b = img.image;
        int left = Math.max(sx, 0), top = Math.max(sy, 0);
        int right = Math.min(sx + sw, b.getWidth()), bottom = Math.min(sy + sh, b.getHeight());
        if (left >= right || top >= bottom || !begin())
            return;
        boolean flipX = transform == 2 || transform == 3, flipY = transform == 3;
        dx += tx;
        dy += ty;
        // The cut-off part keeps its place. For a 10-wide image with sx -2 and sw 6, the kept
        // columns 0 to 3 start at dx+2 unmirrored, but at dx when mirrored, because the missing
        // columns land on the right.
        int x = flipX ? dx + sx + sw - right : dx + left - sx;
        int y = flipY ? dy + sy + sh - bottom : dy + top - sy;
        src.set(left, top, right, bottom);
        dst.set(x, y, x + right - left, y + bottom - top);
        if (flipX)
            canvas.scale(-1, flipY ? -1 : 1, dst.exactCenterX(), dst.exactCenterY());
        canvas.drawBitmap(b, src, dst, pixels);
        end();
    }

    // ARGB pixels, alpha honoured.
    @SuppressWarnings("deprecation")
    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || !begin())
            return;
        canvas.drawBitmap(argb, offset, scan, x + tx, y + ty, w, h, true, pixels);
        end();
    }

    // Applies the clip; false (and nothing to undo) when it is empty.
    private boolean begin() {
        // Returns before saving, so callers call end only when begin returned true; otherwise a
        // restore would be left without a matching save.
        if (clipW <= 0 || clipH <= 0)
            return false;
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
        return true;
    }

    private void end() {
        canvas.restore();
    }
}
