/*
 * Pairs an image with x and y scale factors, both starting at 1.
 */
package com.melretia;

public final class MenuItem extends Entity {
    ImageBuffer image;
    int scaleX = 1;
    int scaleY = 1;
}
