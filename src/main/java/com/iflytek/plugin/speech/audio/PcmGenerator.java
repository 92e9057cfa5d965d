/*
 * Writes each incoming PCM chunk to the output file unchanged, with no header or encoding, so its
 * init, flush and close steps have nothing to do.
 */
package com.iflytek.plugin.speech.audio;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PcmGenerator extends AudioGenerator {

    public PcmGenerator(String file) throws FileNotFoundException {
        super(file);
    }

    @Override
    protected void writeData(byte[] data) {
        try {
            mRaf.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void closeData() {

    }

    @Override
    protected void flushData() {

    }

    @Override
    protected void initData() {

    }

}
