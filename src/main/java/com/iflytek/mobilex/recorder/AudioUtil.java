/*
 * Builds the standard 44-byte WAV header for raw PCM and turns little-endian PCM bytes into 16-bit
 * samples.
 */
package com.iflytek.mobilex.recorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM helpers: the WAV header and samples from bytes.
 */
public class AudioUtil {

    /**
     * The 44-byte header of a PCM WAV file.
     *
     * @param dataLen  the bytes of audio after the header
     * @param rate     samples per second
     * @param channels channel count
     * @param bits     bits per sample
     */
    public static byte[] getWaveFileHeader(long dataLen, int rate, int channels, int bits) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        header.put("RIFF".getBytes()).putInt((int) (dataLen + 36)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align: 16000 Hz mono 16-bit gives 32000 bytes per second and 2 bytes
        // per frame.
        header.putInt(rate).putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8));
        header.putShort((short) bits).put("data".getBytes()).putInt((int) dataLen);
        return header.array();
    }

    /**
     * @param data 16-bit little-endian samples; an odd last byte is dropped
     */
    public static short[] bytesToShort(byte[] data) {
        // Integer division drops an odd byte, and get fills the whole array from the buffer.
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
