/*
 * Writes recorded PCM chunks to a file through an AudioGenerator in fixed 40 ms blocks, on its own
 * looper thread. Callers start the thread, post MSG_BEGIN_SPEECH to open the output, post
 * MSG_VOLUME_CHANGE with audio byte arrays, and finish with sendEndSpeechMessage. The end step
 * flushes what is left, closes the file, calls back on the main thread and stops the looper. The
 * buffer and the generator are touched only on this thread. When saving is off, or the file could
 * not be opened, incoming audio is dropped.
 */
package com.iflytek.nllp.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.plugin.speech.AudioFactory;
import com.iflytek.plugin.speech.audio.AudioGenerator;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 录音数据处理类
 */

public class AudioProcessor extends HandlerThread {
    // 消息表示开始录音
    public static final int MSG_BEGIN_SPEECH = 1;
    // 消息表示录音音量改变
    public static final int MSG_VOLUME_CHANGE = 2;
    // 消息表示结束录音
    public static final int MSG_END_SPEECH = 3;
    // 消息表示录音出错
    public static final int MSG_ERROR_SPEECH = 4;
    // 消息表示录音结果返回
    public static final int MSG_RESULT = 5;
    // 消息表示事件处理
    public static final int MSG_EVENT = 6;

    public static final int MSG_CACHE_DATA = 7;

    // 一次write的最大字节数  BUFFER_SIZE = 【采样率】* 【采样时间（单位：s）】 * 【采样大小（单位：Byte）】 * 【通道数】
    // 40 ms
    public static final int BUFFER_SIZE = (int) (16000 *(40f / 1000) * 2 * 1);
    private DataProcessHandler mHandler;
    private ByteBuffer mByteBuffer;
    private AudioGenerator mGenerator;
    private String mSavePath;
    private boolean mIsSave;

    private AudioProcessCallback mCallback;

    /**
     * Messages sent before start(), while the handler does not exist yet, are silently dropped;
     * the same holds for the other overloads.
     */
    public void sendMessage(int messageWhat) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(messageWhat);
        }
    }

    public void sendMessage(int messageWhat, Object obj) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = messageWhat;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    public void sendEndSpeechMessage(AudioProcessCallback callback) {
        // Stored before the end message is queued, so the handler thread finds it when it handles
        // MSG_END_SPEECH.
        mCallback = callback;
        sendMessage(MSG_END_SPEECH);
    }

    public void sendMessage(Message msg) {
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    public AudioProcessor(String savePath, boolean isSave) {
        super("AudioProcessor");
        mSavePath = savePath;
        mIsSave = isSave;
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler is always
        // bound to this thread's loop.
        mHandler = new DataProcessHandler(getLooper());
    }

    private class DataProcessHandler extends Handler {
        DataProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BEGIN_SPEECH: {
                    // Runs only when saving: any old file at the path is deleted, then a fresh
                    // generator and block buffer are made. If creation throws, no buffer is
                    // allocated and later audio is skipped.
                    if (mIsSave) {
                        try {
                            FileUtils.deleteFile(mSavePath);
                            mGenerator = AudioFactory.create(mSavePath);
                            mByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case MSG_END_SPEECH:
                    // A full buffer is always drained in MSG_VOLUME_CHANGE, so hasRemaining holds
                    // here. Flip sets the limit to the bytes buffered so far, so only the partial
                    // last block is written; for example, 440 leftover bytes become a 440-byte
                    // write.
                    if (mByteBuffer != null && mGenerator != null) {
                        if (mByteBuffer.hasRemaining()) {
                            mByteBuffer.flip();
                            byte[] remainData = new byte[mByteBuffer.limit()];
                            mByteBuffer.get(remainData);
                            mByteBuffer.clear();
                            mGenerator.write(remainData);
                        }
                        mGenerator.flushAndCloseData();
                        mGenerator = null;
                        mByteBuffer = null;
                    }
                    if (mCallback != null) {
                        // The completion callback runs on the main thread, not on this worker.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onComplete();
                            }
                        });
                    }
                    // Pending messages are dropped and the looper quits, which ends the thread;
                    // the processor cannot be started again.
                    removeCallbacksAndMessages(null);
                    getLooper().quit();
                    break;
                case MSG_VOLUME_CHANGE:
                    // 每次返回消息之前先判断状态
                    if (mByteBuffer == null || mGenerator == null) {
                        return;
                    }
                    // obj must be a byte[] of audio; any other type throws here.
                    byte[] data = (byte[]) msg.obj;
                    byte[] tempData = new byte[BUFFER_SIZE];
                    // Bytes are copied one at a time, and each time 1280 are buffered a full block
                    // is written. For example, a 3000-byte chunk writes two blocks and keeps 440
                    // bytes for the next message or for the end.
                    for (byte b : data) {
                        mByteBuffer.put(b);
                        if (!mByteBuffer.hasRemaining()) {
                            mByteBuffer.flip();
                            mByteBuffer.get(tempData);
                            mByteBuffer.clear();
                            mGenerator.write(tempData);
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Called once the end of speech has been processed and the file closed.
     */
    interface AudioProcessCallback {
        void onComplete();
    }
}
