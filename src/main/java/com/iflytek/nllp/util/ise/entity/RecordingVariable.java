/*
 * Holds a recording's file name, a save flag and the PCM bytes cached during evaluation, with
 * helpers that append chunks to that cache and build a WAV header for it.
 */
package com.iflytek.nllp.util.ise.entity;

import com.iflytek.mobilex.recorder.AudioUtil;

/**
 * 录音变量：录音文件名，以及评测过程中缓存的 PCM 数据
 */
public class RecordingVariable {

    private String audioName;
    private byte[] cacheAudio;
    private boolean saveAudio;

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public byte[] getCacheAudio() {
        return cacheAudio;
    }

    public void setCacheAudio(byte[] cacheAudio) {
        this.cacheAudio = cacheAudio;
    }

    public boolean isSaveAudio() {
        return saveAudio;
    }

    public void setSaveAudio(boolean saveAudio) {
        this.saveAudio = saveAudio;
    }

    /**
     * @return a followed by b; b itself when a is null
     */
    public byte[] byteMerger(byte[] a, byte[] b) {
        // When a is null, b is returned as it is, not copied.
        if (a == null) {
            return b;
        }
        // Each call allocates a new array, e.g. 3200 + 3200 bytes gives 6400.
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /**
     * 释放缓存的录音
     */
    public void release() {
        cacheAudio = null;
    }

    /**
     * WAV 文件头（44 字节）
     *
     * @param audioLen PCM 数据长度
     * @param dataLen  RIFF 块长度，即 audioLen + 36
     * @param rate     采样率
     * @param channels 声道数
     * @param byteRate 每秒字节数
     */
    public byte[] getAudioHeader(long audioLen, long dataLen, long rate, int channels, long byteRate) {
        // Bits per sample are derived from the byte rate, e.g. 32000 * 8 / (16000 * 1) = 16.
        return AudioUtil.getWaveFileHeader(audioLen, (int) rate, channels, (int) (byteRate * 8 / (rate * channels)));
    }
}
