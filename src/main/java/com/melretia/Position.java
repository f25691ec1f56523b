package com.melretia;

/**
 * Mutable coordinate pair, starting at (0, 0).
 */
public final class Position {
    public float posX = 0.0F;
    public float posY = 0.0F;

    public final void set(float x, float y) {
        this.posX = x;
        this.posY = y;
    }
}
