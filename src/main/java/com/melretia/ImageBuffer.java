package com.melretia;

import android.graphics.Bitmap;

/**
 * An image: an Android Bitmap with J2ME Image access.
 */
public final class ImageBuffer {
    public final Bitmap image;

    public ImageBuffer(Bitmap image) {
        this.image = image;
    }

    public static ImageBuffer create(int width, int height) {
        return null; // SKELETON
    }

    public Graphics2 getGraphics() {
        return null; // SKELETON
    }

    public void getPixels(int[] out, int scan, int width, int height) {
    }
}
