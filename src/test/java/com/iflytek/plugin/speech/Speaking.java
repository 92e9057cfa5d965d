/*
 * Helpers shared by the speech tests. container builds the activity, granting RECORD_AUDIO first
 * when asked, and voice makes ShadowAudioRecord deliver a synthetic tone. await pumps the main
 * looper until a condition holds. threads and join let a test snapshot the threads of a given name
 * before an action, then wait for the ones started after it. The snapshot has to be taken before
 * the action starts its threads; otherwise join counts them as old and skips them.
 */
package com.iflytek.plugin.speech;

import android.Manifest;
import android.os.Looper;

import com.iflytek.nllp.app.MainWebActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What speech tests share: a container with the plugins, a microphone that hears a voice, and
 * waiting for the engines' threads while the main looper runs
 */
public class Speaking {

    public static ActivityController<MainWebActivity> container(boolean micAllowed) {
        // The grant is made before the activity is built; when micAllowed is false, the permission
        // is left as the shadow application already has it.
        if (micAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        return Robolectric.buildActivity(MainWebActivity.class).setup();
    }

    /**
     * The microphone hears a 440 Hz tone of this amplitude (0 is silence)
     */
    public static void voice(final int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter persists across reads, so the sine wave continues smoothly from
            // one buffer to the next instead of restarting at zero.
            private long mSample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each pair of bytes receives one little-endian 16-bit sample at 16 kHz. An odd
                // trailing byte is left untouched, yet size is still returned. For example, sample
                // 10 gives sin(2π·440·10/16000) = sin(1.728) ≈ 0.988, which with amplitude 8000
                // becomes about 7902.
                for (int i = 0; i + 1 < size; i += 2, mSample++) {
                    short value = (short) (amplitude * Math.sin(2 * Math.PI * 440 * mSample / 16000));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds (at most 10 s)
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the looper clock by 10 ms and sleeps 10 ms of real time, so posted
        // delays and background threads move forward together. The limit is 10 s of wall time,
        // after which the test fails.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("waited in vain for " + what);
    }

    /**
     * The live threads of that name
     */
    public static Set<Thread> threads(String name) {
        Set<Thread> threads = new HashSet<>();
        // The keys of getAllStackTraces are the threads alive at this moment; threads that finish
        // later stay in the returned set.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Waits for the threads of that name started since, to end (the audio files are complete then)
     */
    public static void join(String name, Set<Thread> since) throws InterruptedException {
        for (Thread thread : threads(name)) {
            if (!since.contains(thread)) {
                // Each thread gets at most 10 s; if it is still running after that, the test
                // fails.
                thread.join(10000);
                assertFalse(name + " goes on", thread.isAlive());
            }
        }
    }
}
