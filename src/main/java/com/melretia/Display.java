package com.melretia;

/**
 * Shows either the game view or a TextBox.
 */
public final class Display {
    private final GameContext context;

    public Display(GameContext context) {
        this.context = context;
    }

    public void setCurrent(Object displayable) {
    }
}
