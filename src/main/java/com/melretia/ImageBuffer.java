package com.melretia;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An image: an Android Bitmap with J2ME Image access.
 */
public final class ImageBuffer {
    public final Bitmap image;

    public ImageBuffer(Bitmap image) {
        this.image = image;
    }

    public static ImageBuffer create(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // drawn 1:1, never scaled by density
        b.setDensity(Bitmap.DENSITY_NONE);
        return new ImageBuffer(b);
    }

    // A fresh Graphics2: whole image, no translation.
    public Graphics2 getGraphics() {
        return new Graphics2(new Canvas(image));
    }

    // The image from (0,0), ARGB (not premultiplied), scan ints a line.
    public void getPixels(int[] out, int scan, int width, int height) {
        image.getPixels(out, 0, scan, 0, 0, width, height);
    }
}
