/*
 * Maps a 0-100 level onto the 0.0-1.0 volume of an AudioTrack, which must be assigned before
 * setLevel.
 */
package com.melretia;

import android.media.AudioTrack;

/**
 * Volume of a player's track, 0 to 100.
 */
public final class VolumeControl {
    public static final class Config {
        public int level = 100;
    }

    public final Config config = new Config();
    AudioTrack track;

    public int setLevel(int level) {
        track.setVolume(level / 100f);
        return level;
    }
}
