/*
 * Encodes 16-bit mono PCM into AAC and appends the encoded frames to the output file. initData
 * opens the native encoder and sizes a staging buffer. writeData gathers chunks there and encodes
 * only whole frames. flushData encodes the rest, and closeData releases the handle.
 */
package com.iflytek.plugin.speech.audio;

import com.iflytek.croods.AACEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC 录音对象
 */

public class AacGenerator extends AudioGenerator {

    private AACEncoder aacEncoder;
    /**
     * Native encoder handle returned by open; every encode and the close call pass it back.
     */
    private long hAac;
    private ByteBuffer mByteBuffer;

    // 编码前的缓冲区大小
    private int mBufferSize;

    public AacGenerator(String file) throws FileNotFoundException {
        super(file);
    }

    @Override
    protected void initData() {
        aacEncoder = new AACEncoder();
        hAac = aacEncoder.open(SAMPLING_RATE, 1);
        // 缓存大小取编码帧大小与 1280 的最小公倍数
        mBufferSize = aacEncoder.inputSamples * 16 / 8;
        // The capacity is a multiple of both the frame size and 1280, so 1280-byte chunks fill the
        // buffer exactly at a frame boundary.
        mByteBuffer = ByteBuffer.allocate(getLeastCommonMutiple(mBufferSize, 1280));
    }

    @Override
    protected void writeData(byte[] data) {
        // A chunk is copied only while it fits; the first chunk that doesn't fit triggers encoding
        // of every whole frame already stored.
        if (mByteBuffer.remaining() > 0 && data.length <= mByteBuffer.remaining()) {
            mByteBuffer.put(data);
        } else {
            mByteBuffer.flip();

            while (mByteBuffer.remaining() >= mBufferSize) {

                byte[] outByteBuf = new byte[mBufferSize];
                mByteBuffer.get(outByteBuf);
                byte[] outData = aacEncoder.encode(hAac, outByteBuf, outByteBuf.length);
                try {
                    mRaf.write(outData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mByteBuffer.remaining() > 0) {
                // Bytes short of one frame move to the buffer's start so later audio is appended
                // after them.
                byte[] remainByteBuf = new byte[mByteBuffer.remaining()];
                mByteBuffer.get(remainByteBuf);
                mByteBuffer.clear();
                mByteBuffer.put(remainByteBuf);
            } else {
                mByteBuffer.clear();
            }

            mByteBuffer.put(data);
        }
    }

    @Override
    protected void flushData() {
        mByteBuffer.flip();
        while (mByteBuffer.remaining() > 0) {
            byte[] outByteBuf;
            int remaining = mByteBuffer.remaining();

            if (remaining < mBufferSize) {
                byte[] remainByteBuf = new byte[remaining];
                mByteBuffer.get(remainByteBuf);
                // A new array is zero-filled, so the last partial frame is padded with silence.
                outByteBuf = new byte[mBufferSize];
                System.arraycopy(remainByteBuf, 0, outByteBuf, 0, remainByteBuf.length);
            } else {
                outByteBuf = new byte[mBufferSize];
                mByteBuffer.get(outByteBuf);
            }

            byte[] outData = aacEncoder.encode(hAac, outByteBuf, outByteBuf.length);
            try {
                mRaf.write(outData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mByteBuffer.clear();
    }

    @Override
    protected void closeData() {
        if (aacEncoder != null) {
            aacEncoder.close(hAac);
            aacEncoder = null;
        }
        mByteBuffer = null;
    }

    /**
     * 获取最小公倍数
     *
     * @return 最小公倍数
     */
    private int getLeastCommonMutiple(int a, int b) {
        // The old c is read before the assignment, so each step turns (c, d) into (d, c mod d)
        // until c is the gcd; for 2048 and 1280 this gives 256, and the result is 2048 * 1280 /
        // 256 = 10240.
        int c = a, d = b;
        while (d != 0)
            d = c % (c = d);
        return a * b / c;
    }
}
