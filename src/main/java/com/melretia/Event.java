package com.melretia;

/**
 * A command of the nick text box: its label, its type (4 = OK, 3 = Cancel) and its priority.
 * Events are compared by identity.
 */
public final class Event {
    public final String label;
    public final int type;
    public final int priority;

    public Event(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }
}
