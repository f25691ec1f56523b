/*
 * Two tests start from launch and wait for the first-launch story dialog, kind 1. Choosing option
 * 0 accepts it, and option 1 exits, which stops the game loop and finishes the Activity.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, then the title screen and, on a first launch, the story with Accept / Exit. */
public class StartTest extends GameTest {
    @Test
    public void splashThenTitleAndStoryAccepted() throws InterruptedException {
        until("the splash", () -> game.state == 2);
        // Still state 2 after 1000 have passed, so the splash does not give way at once.
        pass(1000);
        assertEquals(2, game.state);
        until("the story on the title screen", () -> game.screen instanceof BubbleSelectScreen && context.dialog != null);
        assertEquals(1, context.dialog.kind);
        choose(0);
        until("the story closes", () -> context.dialog == null);
        assertTrue(game.ready);
        // Accepting must also store the flag under "ready" in preferences. The default of false
        // means a missing key fails the check.
        assertTrue(context.getPreferences(0).getBoolean("ready", false));
    }

    @Test
    public void exitOnTheStoryQuits() throws InterruptedException {
        until("the story", () -> context.dialog != null && context.dialog.kind == 1);
        choose(1);
        until("the game stops", () -> !game.running);
        until("the Activity finishes", () -> context.isFinishing());
    }
}
