/*
 * Keeps a single MediaCodec and the stream's rate and channel count in instance fields. The handle
 * open returns is only 1 or 0, so a second open on the same object replaces the first codec.
 * encode copies the PCM into as many codec input buffers as it takes, timestamps each chunk from
 * the bytes queued so far, and drains the ready output after every chunk. Each output frame is
 * prefixed with an ADTS header built from the rate and channel count that open stored.
 */
package com.iflytek.croods;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder over the platform's MediaCodec. open gives the handle that encode and close take;
 * each encode call takes inputSamples samples per channel of 16-bit PCM and gives the ADTS frames
 * the codec has ready.
 */
public class AACEncoder {

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    private static final long TIMEOUT_US = 10000;

    /**
     * Read only by open to size KEY_MAX_INPUT_SIZE, so a change takes effect at the next open;
     * e.g. 1024 samples in stereo give 1024 * 2 * 2 = 4096 bytes.
     */
    public int inputSamples = 1024;

    private MediaCodec mCodec;
    private int mSampleRate;
    private int mChannels;
    private long mPresentationUs;

    /**
     * @return the handle, 0 when no AAC encoder can be opened
     */
    public long open(int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mPresentationUs = 0;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 32000 bit/s per channel, e.g. 64000 for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000 * channels);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSamples * channels * 2);
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
            return 1;
        } catch (IOException | RuntimeException e) {
            // Cleared so encode and close treat this object as not open after a failed start.
            mCodec = null;
            return 0;
        }
    }

    /**
     * @return the frames ready so far, each behind its ADTS header; never null
     */
    public byte[] encode(long handle, byte[] pcm, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (handle == 0 || mCodec == null) {
            return out.toByteArray();
        }
        for (int offset = 0; offset < len; ) {
            // Waits up to TIMEOUT_US (10 ms) for a free input buffer.
            int input = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (input < 0) {
                // the codec takes no more now: the rest is dropped
                break;
            }
            ByteBuffer buffer = mCodec.getInputBuffer(input);
            buffer.clear();
            // The chunk is whatever fits in the buffer, so one call may queue several chunks.
            int size = Math.min(buffer.remaining(), len - offset);
            buffer.put(pcm, offset, size);
            mCodec.queueInputBuffer(input, 0, size, mPresentationUs, 0);
            // Time advances by the chunk's duration: bytes / 2 bytes per sample / channels =
            // samples per channel, times 1000000 / rate. E.g. 4096 bytes of stereo at 44100 Hz
            // give 1024 samples and 1024000000 / 44100 = 23219 microseconds.
            mPresentationUs += size / 2 / mChannels * 1000000L / mSampleRate;
            offset += size;
            // Draining after each chunk frees output buffers, so the codec has room to accept the
            // next input.
            drain(out);
        }
        return out.toByteArray();
    }

    /**
     * Takes every frame the codec has ready
     */
    private void drain(ByteArrayOutputStream out) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        // A zero timeout takes only what is ready now and returns as soon as the codec reports
        // INFO_TRY_AGAIN_LATER.
        while ((output = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (output < 0) {
                // the output format or buffers changed
                continue;
            }
            // Codec-config buffers are skipped because the ADTS header already carries profile,
            // rate and channels; empty buffers yield nothing.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                byte[] frame = new byte[info.size];
                ByteBuffer buffer = mCodec.getOutputBuffer(output);
                buffer.position(info.offset);
                buffer.get(frame);
                // The ADTS length field counts the 7 header bytes as well as the payload.
                out.write(adtsHeader(frame.length + 7), 0, 7);
                out.write(frame, 0, frame.length);
            }
            // Every dequeued buffer is handed back, written or skipped, otherwise the codec runs
            // out of output buffers.
            mCodec.releaseOutputBuffer(output, false);
        }
    }

    public void close(long handle) {
        if (handle == 0 || mCodec == null) {
            return;
        }
        mCodec.stop();
        mCodec.release();
        mCodec = null;
    }

    /**
     * The 7-byte ADTS header (MPEG-4, AAC LC, no CRC) of a frame of frameLength bytes, header included
     */
    private byte[] adtsHeader(int frameLength) {
        int rateIndex = 0;
        // Finds the ADTS sampling-frequency index, e.g. 44100 gives 4 and 16000 gives 8; the loop
        // stops at the last index if the rate is not listed.
        while (rateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[rateIndex] != mSampleRate) {
            rateIndex++;
        }
        // ADTS stores the object type minus one, so AAC LC (2) becomes 1.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        // Byte 0 and the top of byte 1 hold the 12-bit sync word. Byte 2 packs profile, rate index
        // and the high bit of the 3-bit channel count. The 13-bit frame length spans bytes 3 to 5,
        // and the low bits hold the all-ones buffer fullness and zero extra raw blocks. E.g.
        // length 207: byte 3 gets 207 >> 11 = 0, byte 4 gets 207 >> 3 = 25, byte 5 gets (7 << 5) |
        // 0x1F = 255.
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) ((profile << 6) | (rateIndex << 2) | (mChannels >> 2)),
                (byte) (((mChannels & 3) << 6) | (frameLength >> 11)), (byte) (frameLength >> 3),
                (byte) (((frameLength & 7) << 5) | 0x1F), (byte) 0xFC};
    }
}
