package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

/**
 * Once the first board is won the map asks for a rating [65]; Evaluate opens the game's
 * store page and is not asked again (Later: EasyPeasyBoardTest.crossingTheLineLosesTheBoard).
 */
public class RatingTest extends GameTest {
    @Test
    public void evaluateOpensTheStorePage() throws InterruptedException {
        title();
        seen();
        GameScreen2 map = (GameScreen2) mode(2);
        until("the grid", () -> phase() == 2);
        map.levelStars[0][0] = 4; // as a board won with silver leaves it
        dialog(65);
        assertTrue(text().startsWith("Since it looks like you are doing very good"));
        choose(0);
        until("the store page", () -> shadowOf(context).peekNextStartedActivity() != null);
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        assertTrue(GameScreen.settings.ratedGame);
        assertTrue(game.running);
    }
}
