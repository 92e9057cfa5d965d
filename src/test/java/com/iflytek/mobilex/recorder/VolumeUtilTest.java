/*
 * Checks VolumeUtil.computeVolume against silence and sine tones of rising amplitude, and checks
 * that only the given byte length, rounded down to whole 16-bit samples, is read.
 */
package com.iflytek.mobilex.recorder;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

public class VolumeUtilTest {

    /**
     * Builds 1600 little-endian 16-bit samples (3200 bytes) of a 440 Hz sine at 16000 samples per
     * second, which is 0.1 s or exactly 44 cycles.
     */
    private static byte[] tone(int amplitude) {
        ByteBuffer pcm = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1600; i++) {
            pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        return pcm.array();
    }

    @Test
    public void volumeRisesTwentyForEachTenfoldAndSilenceIsNought() {
        assertEquals(0, VolumeUtil.computeVolume(new byte[3200], 3200));
        assertEquals(0, VolumeUtil.computeVolume(tone(400), 3200));
        assertEquals(9, VolumeUtil.computeVolume(tone(1300), 3200));
        assertEquals(29, VolumeUtil.computeVolume(tone(13000), 3200));
        // only the length given counts, in whole samples
        assertEquals(0, VolumeUtil.computeVolume(tone(13000), 1));
        assertEquals(VolumeUtil.computeVolume(tone(13000), 1600), VolumeUtil.computeVolume(tone(13000), 1601));
    }
}
