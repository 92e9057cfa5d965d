package org.videolan.libvlc.util;

/**
 * Stand-in for libVLC's HWDecoderUtil: no device list, so every audio output is allowed.
 */
public class HWDecoderUtil {

    public enum AudioOutput {
        OPENSLES, AUDIOTRACK, ALL
    }

    public static AudioOutput getAudioOutputFromDevice() {
        return AudioOutput.ALL;
    }
}
