package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/** J14: once the first board is won the map asks for a rating [65]. */
public class RatingTest extends EasyPeasyTest {
    private GameScreen2 mapAfterTheFirstBoard() throws InterruptedException {
        title();
        tutorialsSeen();
        GameScreen2 map = easyPeasy();
        until("the grid", () -> phase() == 2);
        map.levelStars[0][0] = 4; // as a board won with silver leaves it
        dialog(65);
        assertTrue(text().startsWith("Since it looks like you are doing very good"));
        return map;
    }

    /** Evaluate opens the game's store page and is not asked again. */
    @Test
    public void evaluateOpensTheStorePage() throws InterruptedException {
        mapAfterTheFirstBoard();
        choose(0);
        until("it closes", () -> context.dialog == null);
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertTrue(GameScreen.settings.ratedGame);
        assertTrue(game.running);
    }

    /** Later only closes it, and it stays closed while the map is shown. */
    @Test
    public void laterCloses() throws InterruptedException {
        mapAfterTheFirstBoard();
        choose(1);
        until("it closes", () -> context.dialog == null);
        pass(1000);
        assertNull(context.dialog);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertFalse(GameScreen.settings.ratedGame);
    }
}
