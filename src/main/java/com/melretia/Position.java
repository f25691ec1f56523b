/*
 * Holds a mutable pair of float coordinates, both starting at zero.
 */
package com.melretia;

public final class Position {
    public float x = 0.0F;
    public float y = 0.0F;

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
