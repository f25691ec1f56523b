package com.melretia;

import java.io.InputStream;

/**
 * Plays a PCM WAV sound.
 */
public final class WavPlayer extends Player {
    public WavPlayer(InputStream in) {
    }
    public Object getControl(String type) { return null; }
    public int getState() { return 300; }
    public void setLoopCount(int count) {}
    public void start() {}
    public void stop() {}
    public void close() {}
}
