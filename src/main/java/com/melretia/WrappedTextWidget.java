/*
 * Shows text word-wrapped to a fixed width, either in full or as a typewriter-style prefix of a
 * given number of characters. The constructor wraps the text once, and the widget height is the
 * line count times 130% of the font's line height. setPosition() turns a character count into
 * scrollY and stores it as the pending position. paint() compares that value with the last
 * position drawn and redraws when it changes, drawing only lines that meet the clip.
 */
package com.melretia;

import java.util.Vector;

public final class WrappedTextWidget extends Widget {
    private BitmapFont font;
    private final int lineHeight;
    private final int textOffsetX;
    public int scrollY;
    private final String[] lines;
    /**
     * -1 means the whole text is shown.
     */
    private volatile int pendingPosition = -1;
    private volatile int lastPosition = -1;
    public int totalLength;
    private int fontIndex = -1;
    private BitmapFont currentFont;

    public WrappedTextWidget(GameContext game, int x, int y, int width, String text, BitmapFont font) {
        this(game, x, y, width, wrapLines(width, text, font), font);
    }

    private WrappedTextWidget(GameContext game, int x, int y, int width, String[] lines, BitmapFont font) {
        // Per line this is 130% of the font height; with a line height of 10 each line takes 13
        // pixels, so four lines give a height of 52.
        super(game, x, y, width, lines.length * (font.lineHeight * 130 / 100));

        this.font = font;
        this.currentFont = font;
        this.lineHeight = currentFont.lineHeight * 130 / 100;
        // Used as the vertical inset of each line's text: (13 - 10) >> 1 = 1 in the example above.
        this.textOffsetX = lineHeight - currentFont.lineHeight >> 1;
        this.lines = lines;
        this.scrollY = height;
        // Counts only characters kept in lines; spaces and newlines consumed at breaks are not
        // included.
        this.totalLength = 0;
        for(int i = 0; i < lines.length; i++) {
            totalLength += lines[i].length();
        }
    }

    // Splits the text into lines that fit the width, breaking at the last space or at a newline.
    private static String[] wrapLines(int width, String text, BitmapFont font) {
        StringBuffer buffer = new StringBuffer("");
        Vector lines = new Vector();
        int pos = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            boolean append = true;
            if (ch == ' ') {
                lastSpace = pos;
            } else if (ch == '\r') {
                pos++;
                continue;
            }
            // A break happens at a newline or when the next character would bring the width to the
            // limit or past it, so a line stays narrower than width.
            if ((ch == '\n') || (lineWidth + font.charWidth(ch)) >= width) {
                // With no space seen, or at a newline, the line breaks at the current character.
                if (lastSpace == -1 || ch == '\n') {
                    lastSpace = pos;
                } else {
                    // Removes the partial word after the last space. For "hello world" breaking at
                    // index 9, the space at index 5 means 9 - 5 = 4 characters (" wor") are
                    // removed, leaving "hello".
                    buffer.delete(buffer.length() - (pos - lastSpace), buffer.length());
                    ch = text.charAt(lastSpace);
                }
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
                append = ch != '\n' && ch != ' ';
                // Scanning resumes after the break point, so the cut word is scanned again onto
                // the new line; the break space or newline itself is not appended.
                pos = lastSpace;
                lineWidth = 0;
                lastSpace = -1;
            }

            if (append) {
                lineWidth += font.charWidth(ch);
                buffer.append(ch);
            }
            pos++;
        }
        // Empty text yields no lines and a height of 0.
        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        String[] lineArray = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            lineArray[i] = (String) lines.elementAt(i);
        }
        return lineArray;
    }

    public final void setPosition(int position) {
        int scrollPosition = 0;
        if (position == -1) {
            this.scrollY = height;
        } else {
            if (position > 0) {
                int remaining = position;
                for (; scrollPosition < lines.length; scrollPosition++) {
                    remaining -= lines[scrollPosition].length();
                    if (remaining <= 0) {
                        scrollPosition++;
                        break;
                    }
                }
            }
            scrollY = scrollPosition * (currentFont.lineHeight * 130 / 100);
        }
        // Stored last; paint picks up the change by comparing with lastPosition.
        pendingPosition = position;
    }

    @Override
    public final boolean paint() {
        if (currentFont != font) {
            currentFont = font;
            needsRepaint = true;
        }

        // The volatile field is read once so the whole frame uses a single value.
        int position = pendingPosition;
        if (position != lastPosition) {
            lastPosition = position;
            needsRepaint = true;
        }

        if (needsRepaint) {
            // A negative fontIndex skips the background fill.
            if (fontIndex >= 0) {
                graphics.setColor(fontIndex);
                graphics.fillRect(0, 0, width, height);
            }

            int clipTop = graphics.getClipY();
            int clipBottom = graphics.getClipHeight();

            if (position == -1) {
                int offsetY = 0;
                for (int i = 0; i < lines.length; i++) {
                    // Lines whose bottom lies above the clip are skipped but still advance the
                    // offset.
                    if (lineHeight + offsetY < clipTop) {
                        offsetY += lineHeight;
                        continue;
                    }
                    if (lines[i].length() == 0) {
                        offsetY += lineHeight;
                        continue;
                    }
                    // Drawing stops once a line starts below the clip.
                    if (offsetY > clipTop + clipBottom) {
                        return false;
                    }
                    currentFont.draw(graphics, lines[i], 0, textOffsetX + offsetY, 0);
                    offsetY += lineHeight;
                }
            } else {
                // Lines skipped as above the clip still subtract their length, so the revealed
                // count stays aligned with the text.
                int remaining = position;
                int offsetY = 0;
                for (int i = 0; i < lines.length && remaining > 0; i++) {
                    remaining -= lines[i].length();
                    if (lineHeight + offsetY < clipTop) {
                        offsetY += lineHeight;
                        continue;
                    }
                    if (lines[i].length() == 0) {
                        offsetY += lineHeight;
                        continue;
                    }
                    if (offsetY > clipTop + clipBottom) {
                        return false;
                    }
                    if (remaining >= 0) {
                        currentFont.draw(graphics, lines[i], 0, textOffsetX + offsetY, 0);
                    } else {
                        // Only part of this line is revealed so far
                        currentFont.drawStringClipped(graphics, lines[i], 0, textOffsetX + offsetY, 0,
                                lines[i].length() + remaining);
                    }
                    offsetY += lineHeight;
                }
            }
        }
        // Returning false clears needsRepaint, so later frames redraw only after a position or
        // state-tag change.
        return false;
    }
}
