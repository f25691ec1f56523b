package com.melretia;

import java.util.Vector;

/**
 * Text entry shown by Display.setCurrent; each command reaches the listener.
 */
public final class TextBox {
    public final String title;
    public final Vector commands = new Vector();
    public GameContext listener;
    public String text = "";

    public TextBox(String title) {
        this.title = title;
    }

    public void addCommand(Event command) {
        commands.addElement(command);
    }
}
