package com.iflytek.mobilex.recorder;

import android.os.Looper;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final OnStateChangedListener listener = new OnStateChangedListener() {
        @Override
        public void onStateChanged(int pre, int now) {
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
        assertTrue(recorder.getVoiceLevel(7) > 0);
        recorder.release();
        await("the file", () -> recorder.getCurrentState() == 0);
        byte[] mp3 = Files.readAllBytes(new File(recorder.getCurrentFilePath()).toPath());
        assertTrue(recorder.getCurrentFilePath().endsWith(".mp3") && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);

        AudioPlayer player = new AudioPlayer();
        player.setOnStateChangedListener(listener);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getCurrentFilePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        player.startPlayback(recorder.getCurrentFilePath());
        assertEquals(2, player.getCurrentState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.startPlayback("");

        assertEquals("[0>1, 1>0, 0>2, 2>0, error 1]", events.toString());
    }
}
