/*
 * Reads the whole stream into memory, walks its RIFF chunks for the format and sample data, and
 * loads the PCM bytes into a static AudioTrack. The track is never asked for its state: start
 * computes an end time from the duration and the loop count, getState compares the uptime clock
 * with it, and stop clears it.
 */
package com.melretia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a PCM WAV sound (8 or 16 bits, mono or stereo) through a static AudioTrack. It is started
 * (400) until the sound has played out or is stopped, then prefetched (300) again.
 */
public final class WavPlayer extends Player {
    private final AudioTrack track;
    private final long duration;
    private final VolumeControl volume = new VolumeControl();
    private int loopCount = 1;
    private long endTime;

    public WavPlayer(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        byte[] file = bytes.toByteArray();

        // Chunks after "RIFF" size "WAVE": a 4-byte id, a little-endian size and the body.
        int channels = 1, rate = 22050, bits = 16, data = -1, length = 0;
        // Starts after the 12-byte RIFF header, skips the pad byte of odd-sized chunks, and stops
        // at the first data chunk, so length then holds that chunk's size.
        for (int pos = 12; pos + 8 <= file.length && data < 0; pos += 8 + length + (length & 1)) {
            length = little(file, pos + 4, 4);
            if (file[pos] == 'f' && file[pos + 1] == 'm' && file[pos + 2] == 't') {
                // In the fmt body, channels are at offset 2, the sample rate at 4 and the bits per
                // sample at 14.
                channels = little(file, pos + 10, 2);
                rate = little(file, pos + 12, 4);
                bits = little(file, pos + 22, 2);
            } else if (file[pos] == 'd' && file[pos + 1] == 'a' && file[pos + 2] == 't') {
                data = pos + 8;
                length = Math.min(length, file.length - data);
            }
        }
        if (data < 0)
            throw new IOException("no sound data");
        // For example, 44100 bytes at 22050 Hz mono 16-bit give 1000*44100/(22050*2) = 1000 ms.
        duration = 1000L * length / (rate * channels * (bits / 8));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
                channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                length, AudioTrack.MODE_STATIC);
        track.write(file, data, length);
        volume.track = track;
    }

    private static int little(byte[] b, int pos, int n) {
        int v = 0;
        // Reads from the highest byte down, so the bytes 0x22 0x56 give 0x5622 = 22050.
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[pos + i] & 0xFF);
        return v;
    }

    public Object getControl(String type) {
        return type.endsWith("VolumeControl") ? volume : null;
    }

    public int getState() {
        return SystemClock.uptimeMillis() < endTime ? 400 : 300;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void start() {
        track.stop();
        // Stopping and reloading the static data rewinds playback, so each start plays from the
        // beginning.
        track.reloadStaticData();
        track.play();
        // loopCount only scales the end time that getState uses.
        endTime = SystemClock.uptimeMillis() + duration * loopCount;
    }

    public void stop() {
        track.stop();
        endTime = 0;
    }

    public void close() {
        track.release();
    }
}
