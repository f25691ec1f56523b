/*
 * Pairs a one-byte type code with a payload and checks a Vector of such pairs for a type.
 */
package com.melretia;

import java.util.Vector;

public final class TaggedItem {
    public final byte type;
    public Object data;

    public TaggedItem(byte type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Every element must be a TaggedItem; the byte widens to int, so types above 127 never match.
     */
    public static boolean hasKind(int type, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            if (((TaggedItem) items.elementAt(i)).type == type) {
                return true;
            }
        }
        return false;
    }

}
