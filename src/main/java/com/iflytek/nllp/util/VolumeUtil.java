/*
 * Delegates the volume computation on PCM bytes to the recorder module's VolumeUtil of the same
 * name.
 */
package com.iflytek.nllp.util;

/**
 * 录音音量
 */
public class VolumeUtil {

    /**
     * @see com.iflytek.mobilex.recorder.VolumeUtil#computeVolume(byte[], int)
     */
    public static int computeVolume(byte[] pcm, int len) {
        return com.iflytek.mobilex.recorder.VolumeUtil.computeVolume(pcm, len);
    }
}
