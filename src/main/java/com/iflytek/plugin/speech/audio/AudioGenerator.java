package com.iflytek.plugin.speech.audio;

import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.StreamUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * 录音的抽象类
 */
public abstract class AudioGenerator {

    /**
     * 采样率
     */
    protected static final int SAMPLING_RATE = 16000;

    protected final RandomAccessFile mRaf;

    /**
     * 录音是否关闭
     */
    private boolean mIsClosed;

    /**
     * 构造方法需要传入输出文件
     */
    protected AudioGenerator(String file) throws FileNotFoundException {
        // Parent folders are created first so the file can be opened.
        FileUtils.makeFolders(file);
        mRaf = new RandomAccessFile(file, "rw");

        mIsClosed = false;

        // 初始化数据，录音开始
        initData();
    }

    /**
     * 数据初始化
     */
    protected abstract void initData();

    /**
     * 写入音频数据
     *
     * @param data PCM 数据
     */
    public void write(byte[] data) {
        // Writes are serialized, and after closing they are silently dropped.
        synchronized (AudioGenerator.this) {
            if (mIsClosed) {
                return;
            }
            writeData(data);
        }
    }

    /**
     * 数据写入
     */
    protected abstract void writeData(byte[] data);

    /**
     * 停止录音，外部调用
     */
    public synchronized void flushAndCloseData() {
        // Flush must come before the file is closed, because flushing writes the final bytes to
        // it. It holds the same lock as write, so no write runs while the buffer is flushed.
        flushData();
        mIsClosed = true;

        StreamUtils.close(mRaf);
        closeData();
    }

    /**
     * 刷新数据
     */
    protected abstract void flushData();

    /**
     * 录音结束
     */
    protected abstract void closeData();
}
