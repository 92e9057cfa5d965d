/*
 * Drives a VodkaView through its playback states under Robolectric and checks the controls:
 * loading, playing, the end of the clip, errors, a saved start time, controls that hide on their
 * own, and the lock button. Each test builds an activity, initialises VLCInstance and sets a new
 * VodkaView as the content. start sets the URI and plays, pass moves the main looper's clock
 * forward, and icon reads the resource a drawable came from. The player under test reports a 60 s
 * clip, so passing 60000 ms reaches its end.
 */
package com.iflytek.croods.video.machine;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.croods.video.R;
import com.iflytek.croods.video.view.VodkaView;
import com.iflytek.croods.video.vlc.VLCInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.iflytek.hydra.framework.Page.idle;

/**
 * The player's states as libVLC's events (from the stand-in player, a 60 s clip) move them
 */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private VodkaView vodka;
    private ImageView ctrl;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before the VodkaView is constructed.
        VLCInstance.init(activity);
        vodka = new VodkaView(activity);
        activity.setContentView(vodka);
        ctrl = vodka.findViewById(R.id.croods_vodka_ctrl);
    }

    private void start(String uri) {
        vodka.setVideoURI(Uri.parse(uri), "v");
        vodka.start();
    }

    private static void pass(long millis) {
        // idleFor moves virtual time forward and runs every main-looper task due in that span, so
        // the 5 s hide timer and the 60 s clip end happen without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int icon(int id) {
        // getCreatedFromResId gives the drawable's resource id, so the tests can compare icons
        // with R.drawable values.
        return shadowOf(((ImageView) vodka.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return vodka.findViewById(id).getVisibility();
    }

    @Test
    public void prepareLoadsUntilTheFirstPositionThenPlaysUntilTheEndOfTheClip() {
        start("http://localhost/v/a.mp4");
        // Right after start, the loading view shows and the play/pause button is disabled until
        // the player reports its first position.
        assertEquals(View.VISIBLE, visibility(R.id.croods_vodka_loading));
        assertFalse(ctrl.isEnabled());

        // Running the pending looper tasks delivers the player's prepare and playing events.
        idle();
        assertEquals(View.GONE, visibility(R.id.croods_vodka_loading));
        assertTrue(ctrl.isEnabled());
        assertEquals(R.drawable.ic_pause_circle, icon(R.id.croods_vodka_ctrl));
        assertTrue(vodka.findViewById(R.id.croods_vodka_timeline).isEnabled());
        // The end label formats 60000 ms as minutes and seconds, "01:00".
        assertEquals("01:00", ((TextView) vodka.findViewById(R.id.croods_vodka_end)).getText().toString());

        // At the end the button shows play and stays enabled so the clip can be played again,
        // while the timeline is disabled.
        pass(60000);
        assertEquals(R.drawable.ic_play_circle, icon(R.id.croods_vodka_ctrl));
        assertTrue(ctrl.isEnabled());
        assertFalse(vodka.findViewById(R.id.croods_vodka_timeline).isEnabled());
    }

    @Test
    public void aPlayerErrorShowsAToastAndLetsThePlayButtonTryAgain() {
        // A file URI that does not exist makes the player report an error.
        start("file:///no/such/video.mp4");
        idle();

        assertEquals("视频播放失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.croods_vodka_loading));
        assertEquals(R.drawable.ic_play_circle, icon(R.id.croods_vodka_ctrl));
        assertTrue(ctrl.isEnabled());
    }

    @Test
    public void theSavedTimeIsWhereTheFirstPlayingStarts() {
        vodka.setVideoURI(Uri.parse("http://localhost/v/a.mp4"), "v");
        vodka.setSavedTime(20000);
        vodka.start();
        idle();

        // The 20000 ms saved before start is where the first playback begins.
        assertEquals(20000, vodka.getCurrentPosition());
    }

    @Test
    public void theControlsHideAfterFiveSecondsAndATapShowsThem() {
        start("http://localhost/v/a.mp4");
        idle();
        pass(5000);
        // INVISIBLE rather than GONE, so the bottom bar keeps its space in the layout while it is
        // hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.croods_vodka_bottom));

        View mask = vodka.findViewById(R.id.croods_vodka_mask);
        // A down followed by an up at the same point on the mask counts as a tap.
        mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, visibility(R.id.croods_vodka_bottom));
    }

    @Test
    public void lockedUnlocksAtTheEndOfTheClip() {
        start("http://localhost/v/a.mp4");
        idle();
        vodka.findViewById(R.id.croods_vodka_locker).performClick();
        // Locking hides the play/pause button.
        assertEquals(View.GONE, visibility(R.id.croods_vodka_ctrl));

        pass(60000);
        // At the end of the clip the view unlocks itself: the locker goes back to the lock icon
        // and the play button shows again.
        assertEquals(R.drawable.ic_lock_circle, icon(R.id.croods_vodka_locker));
        assertEquals(View.VISIBLE, visibility(R.id.croods_vodka_ctrl));
        assertEquals(R.drawable.ic_play_circle, icon(R.id.croods_vodka_ctrl));
    }

    @Test
    public void pausingTheActivityWhileLockedUnlocksAndPauses() {
        start("http://localhost/v/a.mp4");
        idle();
        vodka.findViewById(R.id.croods_vodka_locker).performClick();

        // Pausing while locked unlocks the view and shows play, as at the end of the clip.
        vodka.onPause();
        idle();
        assertEquals(R.drawable.ic_lock_circle, icon(R.id.croods_vodka_locker));
        assertEquals(View.VISIBLE, visibility(R.id.croods_vodka_ctrl));
        assertEquals(R.drawable.ic_play_circle, icon(R.id.croods_vodka_ctrl));
        int paused = vodka.getCurrentPosition();
        pass(2000);
        // The position stays the same through 2 s of looper time, which shows that playback really
        // stopped.
        assertEquals(paused, vodka.getCurrentPosition());
    }
}
