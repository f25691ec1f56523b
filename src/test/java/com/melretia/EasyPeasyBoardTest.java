package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** An Easy-peasy board, from the map: aim, shoot, pop, fall, descend, and its end. */
public class EasyPeasyBoardTest extends GameTest {
    @Test
    public void shootPopClearAndGetTheMedal() throws InterruptedException {
        mode(2);
        closeTutorial(1);
        closeTutorial(2);
        BubbleGame board = board(0);
        closeTutorial(10);
        assertEquals(0, BubbleGame.level);
        int start = board.scrollY, before = bubbles(board), red = count(board, 0);
        // Board 0: the first bubble (red) sticks under the yellow and orange of row 4 and pops
        // nothing; the second (yellow) joins the yellow group of rows 0 to 4, which pops, and
        // what hung from it falls.
        assertEquals(0, board.currentColor);
        assertEquals(2, board.nextColor);
        shootAt(board, 5, 5);
        until("the red bubble sticks", () -> board.state == 1 && bubbles(board) == before + 1);
        assertEquals(red + 1, count(board, 0));
        shootAt(board, 5, 0);
        until("the yellow group pops", () -> count(board, 2) == 0);
        assertTrue("the orange under it falls", !board.exists[4][3] && !board.exists[3][3]);
        assertTrue("the top row's red stays", board.exists[0][0]);
        assertTrue("the board descends", board.scrollY > start);

        // A long game later two bubbles of the colour to shoot are left in the top row (set as
        // the pops leave them); the third clears the board while the gold clock still runs.
        clear(board);
        dialog(1);
        assertEquals("You win a gold medal", text());
        choose(0);

        until("back on the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        until("the grid", () -> phase() == 2);
        assertEquals(5, map.levelStars[0][0]);
        assertEquals("the next board opens", 1, map.levelStars[0][1]);
        assertEquals(1, map.levelIndex);
        assertEquals(3, map.lives);
        dialog(12);
    }

    /**
     * A bubble that cannot stick above the line loses the board: [4] offers the gold still, No
     * clears it and the map shows a life less. With the gold medal already won, [1] only closes.
     */
    @Test
    public void crossingTheLineLosesTheBoard() throws InterruptedException {
        title();
        seen();
        mode(2);
        BubbleGame board = board(0);
        descendToTheLine(board);
        shootAt(board, 5, 3);
        dialog(4);
        assertEquals("Game over :( Do you still want to win the gold medal?", text());
        choose(1);
        until("the board clears", () -> board.state == 7);
        until("back on the map", () -> game.screen instanceof GameScreen2);
        GameScreen2 map = (GameScreen2) game.screen;
        until("the grid", () -> phase() == 2);
        assertEquals(2, map.lives);
        assertEquals(1, map.levelStars[0][0]);

        // As a won gold medal leaves it; the rating prompt it brings is put off: Later only closes it.
        map.levelStars[0][0] = 5;
        dialog(65);
        choose(1);
        until("it closes", () -> context.dialog == null);
        assertFalse(GameScreen.settings.ratedGame);
        assertNull(shadowOf(context).getNextStartedActivity());
        BubbleGame again = board(0);
        descendToTheLine(again);
        shootAt(again, 5, 3);
        dialog(1);
        assertEquals("Game over :(", text());
        assertSame(GameScreen.closeOptions, game.menuItems);
        choose(0);
        until("back on the map", () -> game.screen instanceof GameScreen2);
        until("the grid", () -> phase() == 2);
        assertEquals(1, ((GameScreen2) game.screen).lives);
        assertEquals(5, ((GameScreen2) game.screen).levelStars[0][0]);
    }

    /**
     * The best clock still running gives the medal: with every clock run out the board is only
     * completed (star 2), with the bronze clock left bronze (3), with the silver one silver (4).
     * Each better result replaces the map's star and is followed by the gold offer [13].
     */
    @Test
    public void theClocksDecideTheMedal() throws InterruptedException {
        title();
        seen();
        GameScreen.settings.ratedGame = true; // the rating prompt was answered before
        mode(2);
        String[] said = {
                "You don't earn a medal for this level\\. You missed the bronze medal by \\d seconds\\.",
                "You win a bronze medal\\. You missed the silver medal by \\d seconds!",
                "You win a silver medal\\. You missed the gold medal by \\d seconds!" };
        String[] offer = { "Map completed! Do you want a gold medal?", "You win a bronze medal. Do you want a gold medal?",
                "You win a silver medal. Do you want a gold medal?" };
        for (int star = 2; star <= 4; star++) {
            BubbleGame board = board(0);
            int ranOut = 5 - star; // clocks run out: gold, then silver, then bronze
            holdStill(board, () -> {
                // as time leaves a clock that ran out 2.5 s ago: 0 minutes and -2.5 s
                if (ranOut >= 1) {
                    board.platinumShots = 0;
                    board.platinumTimeLeft = -2.5F;
                }
                if (ranOut >= 2) {
                    board.goldShots = 0;
                    board.goldTimeLeft = -2.5F;
                }
                if (ranOut >= 3) {
                    board.silverShots = 0;
                    board.silverTimeLeft = -2.5F;
                }
            });
            clear(board);
            dialog(1);
            assertTrue(text(), text().matches(said[star - 2]));
            choose(0);
            until("back on the map", () -> game.screen instanceof GameScreen2);
            GameScreen2 map = (GameScreen2) game.screen;
            dialog(13);
            assertEquals(offer[star - 2], text());
            assertEquals(star, map.levelStars[0][0]);
            choose(1);
            until("No closes it", () -> context.dialog == null && phase() == 2);
        }
    }

    /** Lets the board, set 3 px above the line as a long wait leaves it, descend onto the line. */
    private void descendToTheLine(BubbleGame board) throws InterruptedException {
        until("the rows are counted", () -> board.rowCount == 5);
        holdStill(board, () -> board.scrollY = 1443 - 3 - 132 - 4 * 114);
        until("the board waits on the line", () -> board.bottomTime > 0);
        assertEquals(1443 - 132 - 4 * 114, board.scrollY);
    }

    private static int count(BubbleGame board, int colour) {
        int n = 0;
        for (int r = 0; r < 18; r++)
            for (int c = 0; c < 8; c++)
                if (board.exists[r][c] && board.colors[r][c] == colour)
                    n++;
        return n;
    }
}
