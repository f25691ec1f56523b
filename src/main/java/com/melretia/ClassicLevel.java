package com.melretia;

import java.util.Random;

/**
 * Builds the 98 Easy-peasy boards (mode 1) from the board index alone. Rows, colours in play,
 * descent speed and medal deadlines grow with the index, and the colours come from a Random
 * seeded with it, so a board is the same every time. BubbleGame.resetLevel clears the grid before
 * load and places the board after it.
 */
public final class ClassicLevel {

    private final BubbleGame game;

    public ClassicLevel(BubbleGame game) {
        this.game = game;
    }

    /**
     * Fills board level (0 to 97): rows 5 to 9 from row 0 down (even rows 8 cells, odd rows 7),
     * colours 3 to 7, speed toScaledFloat(1 + level / 64) = 5.4 to 13.7 px/s, so the lowest row
     * starts at least 399 px above the line. The gold deadline is 10 s plus bubbles × colours / 8
     * s; silver is 1.5 times gold, bronze twice gold.
     */
    public void load(int level) {
        Random random = new Random(level);
        int rows = Math.min(5 + level / 20, 9);
        game.shotCount = Math.min(3 + level / 20, 7);
        game.speed = LevelConfig.toScaledFloat(1.0F + level / 64.0F);

        int bubbles = 0;
        for (int row = 0; row < rows; row++) {
            int cols = (row & 1) == 0 ? 8 : 7;
            for (int col = 0; col < cols; col++) {
                // One cell in three repeats its left neighbour, so the board has groups to pop.
                game.colors[row][col] = col > 0 && random.nextInt(3) == 0 ? game.colors[row][col - 1]
                        : (byte) random.nextInt(game.shotCount);
                game.anim[row][col] = 1;
                game.exists[row][col] = true;
                game.animTime[row][col] = 0.0F;
                bubbles++;
            }
        }

        int gold = 10 + bubbles * game.shotCount / 8;
        int silver = gold * 3 / 2;
        int bronze = gold * 2;
        game.platinumShots = gold / 60;
        game.platinumTimeLeft = gold % 60;
        game.goldShots = silver / 60;
        game.goldTimeLeft = silver % 60;
        game.silverShots = bronze / 60;
        game.silverTimeLeft = bronze % 60;

        // The first two bubbles copy cells of the board (row < rows, col < 7 fits every row).
        game.currentColor = game.colors[random.nextInt(rows)][random.nextInt(7)];
        game.nextColor = game.colors[random.nextInt(rows)][random.nextInt(7)];
    }
}
