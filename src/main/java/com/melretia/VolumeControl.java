package com.melretia;

/**
 * Volume of a player, 0 to 100.
 */
public final class VolumeControl {
    public static final class Config {
        public int level = 100;
    }

    public final Config config = new Config();

    public int setLevel(int level) {
        return level;
    }
}
