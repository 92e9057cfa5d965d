/*
 * Measures a PCM buffer's loudness as the root mean square of its samples, expressed in decibels
 * over a fixed quiet level.
 */
package com.iflytek.mobilex.recorder;

/**
 * Loudness of 16-bit little-endian PCM.
 */
public class VolumeUtil {

    /**
     * The RMS amplitude that gives 0; ten times it gives 20.
     */
    private static final double QUIET_RMS = 330;

    /**
     * @param pcm 16-bit little-endian samples
     * @param len the bytes of pcm to measure
     * @return decibels above a quiet room: 0 for silence, about 30 for loud speech, never below 0
     */
    public static int computeVolume(byte[] pcm, int len) {
        int samples = len / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to unsigned while the high byte keeps its sign, giving a
            // signed 16-bit sample.
            int sample = (pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8);
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / samples);
        // An RMS of 3300 gives 20 * log10(10) = 20.
        return rms <= QUIET_RMS ? 0 : (int) Math.round(20 * Math.log10(rms / QUIET_RMS));
    }
}
