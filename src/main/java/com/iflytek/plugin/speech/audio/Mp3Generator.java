/*
 * Encodes 16-bit mono PCM into MP3 through static LameUtil calls and writes each encoded block to
 * the output file. initData sets up the encoder and the scratch size, writeData encodes one chunk
 * at a time, flushData writes what the encoder still holds, and closeData shuts it down.
 */
package com.iflytek.plugin.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.czt.mp3recorder.util.LameUtil;
import com.iflytek.mobilex.recorder.AudioUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Mp3Generator extends AudioGenerator {

    private int mBufferSize;
    public Mp3Generator(String file) throws FileNotFoundException {
        super(file);
    }

    @Override
    protected void initData() {
        // The scratch size comes from the recorder's minimum buffer for 16 kHz mono 16-bit input;
        // a minimum of 1280 would give 1280 * 2 * 1.25 + 7200 = 10400 bytes.
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        LameUtil.init(SAMPLING_RATE, 1, SAMPLING_RATE, 32, 7);
        // Mp3 音频大小介于缓存的 7200 + 1.25 倍
        mBufferSize = (int) (minBufferSize * 2 * 1.25 + 7200);
    }

    @Override
    protected void writeData(byte[] data) {
        // The same short array is passed as both channels because the input is mono.
        final short[] buffer = AudioUtil.bytesToShort(data);
        final byte[] mp3Buffer = new byte[mBufferSize];
        // 开始编码
        final int encodedSize = LameUtil.encode(buffer, buffer, buffer.length, mp3Buffer);
        if (encodedSize < 0) {
            return;
        }
        try {
            mRaf.write(mp3Buffer, 0, encodedSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void flushData() {
        byte[] mp3Buffer = new byte[mBufferSize];
        final int flushResult = LameUtil.flush(mp3Buffer);
        if (flushResult > 0) {
            try {
                mRaf.write(mp3Buffer, 0, flushResult);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void closeData() {
        LameUtil.close();
    }
}
