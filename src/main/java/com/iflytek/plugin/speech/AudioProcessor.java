/*
 * Runs audio saving on its own looper thread. Callers start the thread, then post a begin message,
 * any number of byte-array data messages, and an end message. Begin creates a writer for the save
 * path when saving is on, and data messages are regrouped into 1280-byte chunks before being
 * written. End writes what is left, closes the writer, reports completion on the main thread and
 * stops the looper. Messages sent before start() are dropped.
 */
package com.iflytek.plugin.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.plugin.speech.audio.AudioGenerator;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 音频处理线程，按保存路径的后缀输出对应格式（mp3、pcm、aac、wav）
 *
 */
public class AudioProcessor extends HandlerThread {

    // 缓存一次数据块的大小
    public static final int BUFFER_SIZE = 2 * 40 * 16;
    /**
     * The handler acts only on BEGIN_SPEECH, VOLUME_CHANGE (whose obj is the byte[] audio) and
     * END_SPEECH. The other codes pass through its switch with no effect.
     */
    public static final int MSG_BEGIN_SPEECH = 1;
    public static final int MSG_VOLUME_CHANGE = 2;
    public static final int MSG_END_SPEECH = 3;
    public static final int MSG_ERROR_SPEECH = 4;
    public static final int MSG_RESULT = 5;
    public static final int MSG_EVENT = 6;
    public static final int MSG_CACHE_DATA = 7;

    /**
     * The writer and staging buffer exist only between begin and end. While either is null,
     * incoming data is ignored.
     */
    private AudioGenerator mGenerator;
    private String mSavePath;
    private ByteBuffer mByteBuffer;
    private DataProcessHandler mHandler;
    private AudioProcessCallback mCallback;
    /**
     * 是否保存音频
     */
    private boolean mIsSave;

    /**
     * Each send is a no-op until start() has created the handler. After that, it is queued for the
     * looper thread.
     */
    public void sendMessage(int what) {
        if (mHandler == null) {
            return;
        }
        mHandler.sendEmptyMessage(what);
    }

    public void sendMessage(int what, Object obj) {
        if (mHandler == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }

    /**
     * 结束消息
     */
    public void sendEndSpeechMessage(AudioProcessCallback callback) {
        // Stored before the end message is queued, so the completion step finds it.
        mCallback = callback;
        sendMessage(MSG_END_SPEECH);
    }

    public void sendMessage(Message message) {
        if (mHandler == null) {
            return;
        }
        mHandler.sendMessage(message);
    }

    public AudioProcessor(String path, boolean isSave) {
        super("AudioProcessor");
        mSavePath = path;
        mIsSave = isSave;
    }

    private class DataProcessHandler extends Handler {

        DataProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_BEGIN_SPEECH:
                    if (mIsSave) {
                        try {
                            // Any existing file is removed so the session starts empty. If
                            // creation fails, mGenerator stays null, later data messages do
                            // nothing and the end message only completes the session.
                            FileUtils.deleteFile(mSavePath);
                            // The writer format follows the save path extension through
                            // AudioFactory.
                            mGenerator = AudioFactory.create(mSavePath);
                            mByteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_VOLUME_CHANGE:
                    if (mByteBuffer == null || mGenerator == null) {
                        return;
                    }
                    // Each byte goes into the buffer, and when the buffer fills, its 1280 bytes
                    // are copied out and written. For example, 3000 bytes into an empty buffer
                    // write chunks at byte 1280 and 2560 and leave 440 bytes pending for later
                    // messages or the end step.
                    byte[] data = (byte[]) msg.obj;
                    byte[] temp = new byte[BUFFER_SIZE];
                    for (byte byteElement : data) {
                        mByteBuffer.put(byteElement);
                        if (!mByteBuffer.hasRemaining()) {
                            mByteBuffer.flip();
                            mByteBuffer.get(temp);
                            mByteBuffer.clear();
                            mGenerator.write(temp);
                        }
                    }
                    break;
                case MSG_END_SPEECH:
                    if (mByteBuffer != null && mGenerator != null) {
                        // 如果还有数据就写入
                        if (mByteBuffer.hasRemaining()) {
                            // A full buffer is always drained in the data step, so position is
                            // below capacity here and this branch always runs. The flip sets the
                            // limit to the pending count, for example 440, and zero pending bytes
                            // produce an empty write.
                            mByteBuffer.flip();
                            byte[] remain = new byte[mByteBuffer.limit()];
                            mByteBuffer.get(remain);
                            mByteBuffer.clear();
                            mGenerator.write(remain);
                        }
                        mGenerator.flushAndCloseData();
                        // Clearing both makes later data messages return early.
                        mGenerator = null;
                        mByteBuffer = null;
                    }
                    // 回调onComplete
                    if (mCallback != null) {
                        // Posted to the main looper, so onComplete runs on the main thread rather
                        // than this worker. It also runs when nothing was saved.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onComplete();
                            }
                        });
                    }
                    // Pending messages are dropped and the looper ends, so this processor cannot
                    // take another session.
                    removeCallbacksAndMessages(null);
                    getLooper().quit();
                    break;
            }
        }
    }

    @Override
    public synchronized void start() {
        // getLooper() waits until the thread's looper is ready, so mHandler is usable as soon as
        // start() returns.
        super.start();
        mHandler = new DataProcessHandler(getLooper());
    }

    interface AudioProcessCallback {
        void onComplete();
    }
}
