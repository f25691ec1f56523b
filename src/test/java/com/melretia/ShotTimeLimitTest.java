package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Each shot has 10 s, shown by a bar. When they run out, [2] asks "Disable the time
 * limit?": No shoots the bubble; Yes asks the billing stand-in, and its refusal ends the same way.
 */
public class ShotTimeLimitTest extends GameTest {
    @Test
    public void timeUpShootsTheBubble() throws InterruptedException {
        title();
        seen();
        mode(0);
        BubbleGame b = board(0);
        until("the clock runs", () -> b.shotTimer < 9);
        assertEquals("the bar", 0xFFEB2700, pixel(480, 1761));
        dialog(2);
        assertEquals("The shoot time is up! Disable the time limit?", text());
        byte next = b.nextColor;
        choose(1);
        until("the bubble flies", () -> b.state == 2);
        assertEquals(10, b.shotTimer, 0);
        assertEquals(next, b.currentColor);

        until("the next bubble", () -> b.state == 1);
        holdStill(b, () -> b.shotTimer = 0.5F); // as 9.5 s of aiming leave it
        dialog(2);
        choose(0);
        retry();
        assertEquals("It did not work, try again?", text());
        choose(1);
        until("the bubble flies", () -> b.state == 2);
        assertFalse(GameScreen2.musicOn);
        assertFalse(GameScreen.settings.musicOn);
        until("the next bubble", () -> b.state == 1);
        until("the clock runs again", () -> b.shotTimer < 9.5);
        assertNull(context.dialog);
    }
}
