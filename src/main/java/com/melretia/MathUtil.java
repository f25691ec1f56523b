/*
 * Approximates the arctangent by summing 40 terms of its alternating power series in double
 * precision, then narrowing the sum to float.
 */
package com.melretia;

public final class MathUtil {
    public static final float arctan(double value) {
        double sum = 0.0D;
        double square = value * value;

        // Alternating power series x - x^3/3 + x^5/5 - ... over 40 terms
        for(int i = 0; i < 40; ++i) {
            if (i > 0) {
                value *= square;
            }

            sum = (i & 1) == 0?sum + value / (double)((i << 1) + 1):sum - value / (double)((i << 1) + 1);
        }

        return (float)sum;
    }
}
