/*
 * Shows one line per positive number, each with an icon frame and its text; the frame is picked by
 * the number's position in the input array.
 */
package com.melretia;

public final class NumberRow extends Widget {
    private BitmapFont font;
    private ImageBuffer icon;
    private String[] texts;

    private NumberRow(GameContext game, int x, int y, ImageBuffer icon, BitmapFont font, String[] texts) {
        super(game, x, y);
        this.font = font;
        this.icon = icon;
        this.texts = texts;
    }

    /**
     * Numbers of zero or less get no text, so they take no line and no height.
     */
    public static NumberRow create(GameContext game, int y, ImageBuffer icon, int[] numbers) {
        BitmapFont font = game.canvas.dialogFont;
        String[] texts = new String[numbers.length];
        int validCount = 0;

        int computedHeight;
        for(computedHeight = 0; computedHeight < texts.length; ++computedHeight) {
            if (numbers[computedHeight] > 0) {
                texts[computedHeight] = Integer.toString(numbers[computedHeight]);
                ++validCount;
            }
        }

        // Each shown line is the font's line height plus 18, plus 18 overall; with a line height
        // of 30 and two positive numbers the result is 18 + 48 * 2 = 114.
        computedHeight = 18 + (9 + 9 + font.lineHeight) * validCount;
        return new NumberRow(game, y, computedHeight, icon, font, texts);
    }

    @Override
    public void reset() {
        this.icon = null;
        this.font = null;
        if (this.texts != null) {
            for(int i = 0; i < this.texts.length; ++i) {
                this.texts[i] = null;
            }

            this.texts = null;
        }
    }

    @Override
    public boolean paint() {
        // Lines are stacked from y 9, with icon and text centred in each line; the icon column
        // moves 45 pixels for every array slot, so a skipped number also skips its frame.
        int yOffset = 9;
        int lineHeight = this.font.lineHeight;
        int itemHeight = lineHeight + 9 + 9;
        int xPosition = 0;

        for(int i = 0; i < this.texts.length; ++i) {
            if (this.texts[i] != null) {
                this.graphics.drawRegion(this.icon, xPosition, 0, 45, this.icon.image.getHeight(), 0, 15, yOffset + (itemHeight - this.icon.image.getHeight() >> 1), 20);
                this.font.draw(this.graphics, this.texts[i], 70, yOffset + (itemHeight - this.font.lineHeight >> 1), 0);
                yOffset += itemHeight;
            }

            xPosition += 45;
        }

        return true;
    }
}
