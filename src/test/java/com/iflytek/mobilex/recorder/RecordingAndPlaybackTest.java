/*
 * Runs the recorder and the player end to end under Robolectric. Every state change and error from
 * both is written as text into one shared event list. The first test records MP3, checks the
 * file's frame sync, plays it back, then gives the player an empty path. The second checks that
 * AAC output keeps every PCM sample it was fed. The third installs a microphone shadow that
 * refuses one rate and checks which rate the WAV header records; each test reads the file only
 * after release brings the recorder back to state 0.
 */
package com.iflytek.mobilex.recorder;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.iflytek.plugin.speech.Speaking.await;
import static com.iflytek.plugin.speech.Speaking.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder and the player of the mobilex library, which a page's audio features use
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingAndPlaybackTest {

    /**
     * Kept synchronized because listener calls may come from a thread other than the test's while
     * the test later reads the whole list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final OnStateChangedListener listener = new OnStateChangedListener() {
        @Override
        public void onStateChanged(int pre, int now) {
            // Each transition is written as "pre>now", for example "0>1", so the last assertion
            // can compare the whole sequence as one string.
            events.add(pre + ">" + now);
        }

        @Override
        public void onError(int pre, int code) {
            events.add("error " + code);
        }
    };

    @Test
    public void recordsAnMp3FileAndPlaysItBack() throws Exception {
        voice(8000);
        AudioManager recorder = AudioManager.getInstance(HydraConstants.ROOT_PATH + "audio/");
        recorder.setOnStateChangedListener(listener);
        recorder.setFormat(AudioManager.AudioFormat.MP3);
        recorder.prepareAudio();
        Thread.sleep(200);
        // After 200 ms of recording, a level above zero must have been measured, which shows that
        // audio reached the recorder.
        assertTrue(recorder.getVoiceLevel(7) > 0);
        recorder.release();
        // The file is read only after the recorder returns to state 0 following release.
        await("the file", () -> recorder.getCurrentState() == 0);
        byte[] mp3 = Files.readAllBytes(new File(recorder.getCurrentFilePath()).toPath());
        // An MPEG audio frame starts with 11 set sync bits: all of byte 0 and the top three bits
        // of byte 1, which is mask 0xe0.
        assertTrue(recorder.getCurrentFilePath().endsWith(".mp3") && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);

        AudioPlayer player = new AudioPlayer();
        player.setOnStateChangedListener(listener);
        // ShadowMediaPlayer needs media info for a data source before it can play it; this gives a
        // 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getCurrentFilePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        player.startPlayback(recorder.getCurrentFilePath());
        assertEquals(2, player.getCurrentState());
        // Advancing the main looper by 600 ms, past the 500 ms duration, lets playback complete
        // and produces the 2>0 event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // An empty path is expected to end in error 1, the last event.
        player.startPlayback("");

        // The expected order is recorder 0>1 on prepare and 1>0 on release, then player 0>2 on
        // start and 2>0 on completion, then the error.
        assertEquals("[0>1, 1>0, 0>2, 2>0, error 1]", events.toString());
    }

    @Test
    public void anAacRecordingKeepsEverySampleRead() throws Exception {
        // each sample is its number, so a gap is audio lost
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads. As a short it wraps from 32767 to -32768, just as the
            // checking loop below does.
            private short mSample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Samples are written little-endian: sample 258 (0x0102) becomes 0x02 then 0x01.
                // An odd trailing byte is left unwritten.
                for (int i = 0; i + 1 < size; i += 2, mSample++) {
                    data[offset + i] = (byte) mSample;
                    data[offset + i + 1] = (byte) (mSample >> 8);
                }
                return size;
            }
        });
        AudioManager recorder = AudioManager.getInstance(HydraConstants.ROOT_PATH + "audio/");
        recorder.setFormat(AudioManager.AudioFormat.AAC);
        recorder.prepareAudio();
        // Waits until more than 40000 bytes have been written, so the file holds several frames.
        await("audio", () -> new File(recorder.getCurrentFilePath()).length() > 40000);
        recorder.release();
        await("the file", () -> recorder.getCurrentState() == 0);

        // Robolectric's codec hands its input on as it is: the payloads are the PCM
        byte[] aac = Files.readAllBytes(new File(recorder.getCurrentFilePath()).toPath());
        ByteBuffer pcm = ByteBuffer.allocate(aac.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 0; offset < aac.length; ) {
            // The 13-bit ADTS frame length, header included, spans bytes 3 to 5. With bytes 0x01,
            // 0x00, 0x20 it is 2048 + 0 + 1 = 2049.
            int length = ((aac[offset + 3] & 0x03) << 11) | ((aac[offset + 4] & 0xff) << 3) | ((aac[offset + 5] & 0xff) >> 5);
            // Copies the payload after the 7-byte header, which assumes the frame carries no CRC.
            pcm.put(aac, offset + 7, length - 7);
            offset += length;
        }
        pcm.flip();
        for (short sample = 0; pcm.hasRemaining(); sample++) {
            // Each sample must equal its position, so a single dropped or repeated chunk shifts
            // every sample after it and fails here.
            assertEquals(sample, pcm.getShort());
        }
    }

    /**
     * A microphone that can't be set up at 16 kHz, and hears silence at other rates
     */
    @Implements(AudioRecord.class)
    public static class ShadowMicrophoneWithout16kHz {

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int sharedHistoryMs, int halFlags) {
            // Refusing 16000 Hz makes AudioRecord setup fail at that rate only.
            return sampleRate[0] == 16000 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 2048;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
            // Returns the full size without writing anything, so the zeroed buffer reads as
            // silence.
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowMicrophoneWithout16kHz.class)
    public void aRateTheMicrophoneRefusesGivesWayToTheNext() throws Exception {
        AudioManager recorder = AudioManager.getInstance(HydraConstants.ROOT_PATH + "audio/");
        recorder.setFormat(AudioManager.AudioFormat.WAV);
        recorder.prepareAudio();
        // The recorder still reaches state 1 even though the first rate was refused.
        assertEquals(1, recorder.getCurrentState());
        recorder.release();
        await("the file", () -> recorder.getCurrentState() == 0);
        byte[] wav = Files.readAllBytes(new File(recorder.getCurrentFilePath()).toPath());
        // Bytes 24 to 27 of a WAV header hold the sample rate, so 44100 shows the recorder moved
        // on to another rate instead of 16000.
        assertEquals(44100, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }
}
