/*
 * Walks the title menu: About opens dialog kind 4, closed by option 0. Exit opens kind 5, where
 * option 0 keeps the game running and option 1 stops it.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About shows the story with Close; Exit asks, No! stays and Yes quits. */
public class TitleMenuTest extends GameTest {
    @Test
    public void aboutThenExit() throws InterruptedException {
        title();
        tap(540, 1021);
        until("the story", () -> context.dialog != null);
        assertEquals(4, context.dialog.kind);
        choose(0);
        until("it closes", () -> context.dialog == null);

        tap(540, 1316);
        until("the question", () -> context.dialog != null);
        assertEquals(5, context.dialog.kind);
        choose(0);
        until("No! closes it", () -> context.dialog == null);
        // Waiting 500 first means a late stop after No! would still fail the check.
        pass(500);
        assertTrue(game.running);

        tap(540, 1316);
        choose(1);
        until("Yes quits", () -> !game.running);
    }
}
