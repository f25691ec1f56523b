package com.melretia;

import android.content.Context;

/**
 * The Android context of the running game, set by GameContext when it is created.
 */
public final class ResourceLoader {
    public static Context context;
}
