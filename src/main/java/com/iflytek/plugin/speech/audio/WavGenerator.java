package com.iflytek.plugin.speech.audio;

import com.iflytek.mobilex.recorder.AudioUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * wave 录音
 */

public class WavGenerator extends AudioGenerator {

    private boolean mFirstWrite = true;

    public WavGenerator(String file) throws FileNotFoundException {
        super(file);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void writeData(byte[] data) {
        try {
            if (mFirstWrite) {
                // Header with size 0 before the first chunk; flushData rewrites it with the real
                // size.
                mRaf.write(AudioUtil.getWaveFileHeader(0, SAMPLING_RATE, 1, 16));
            }
            mRaf.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mFirstWrite = false;
    }

    @Override
    protected void flushData() {
        try {
            // The data size excludes the 44-byte header; e.g. a 32044-byte file holds 32000 bytes. A
            // file with no chunk written yet gets a header of size 0.
            int dataSize = Math.max(0, (int) mRaf.length() - 44);
            mRaf.seek(0);
            mRaf.write(AudioUtil.getWaveFileHeader(dataSize, SAMPLING_RATE, 1, 16));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void closeData() {

    }
}
