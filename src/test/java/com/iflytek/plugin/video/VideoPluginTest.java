/*
 * Robolectric tests that drive the VideoPlugin through a Page bridge on a MainWebActivity. They
 * check three things: the popup player it lays over the web view, the JSON replies each call gets,
 * and the stand-alone VideoPlayView and VideoControlView. setUp builds a fresh activity and Page
 * before every test, and the helpers all work on the view group that holds the web view, where the
 * popup is looked for as the last child. A play call answers RUNNING at once and DONE when its
 * popup goes away. Checks that depend on queued main-looper work come after idle().
 */
package com.iflytek.plugin.video;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.iflytek.croods.utils.BrightnessUtils;
import com.iflytek.croods.video.R;
import com.iflytek.croods.video.VideoPlayView;
import com.iflytek.croods.video.view.VideoControlView;
import com.iflytek.croods.video.view.VodkaView;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.iflytek.hydra.framework.Page.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPluginTest {

    /**
     * Sent while the player stays open: code 10000 with status 1. DONE differs only in status 0,
     * which ends a call.
     */
    private static final String RUNNING = "{\"code\":10000,\"data\":\"\",\"status\":1}";
    private static final String DONE = "{\"code\":10000,\"data\":\"\",\"status\":0}";
    /**
     * Left without its closing brace: each test appends its own keys and the brace, as URL + "}"
     * does for a play with only the address.
     */
    private static final String URL = "{\"videoUrl\":\"http://localhost/v/lesson1.mp4\"";

    private ActivityController<MainWebActivity> controller;
    private MainWebActivity activity;
    private Page page;
    private ViewGroup root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window and web view
        // exist before Page is built on it.
        controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
        // The web view's parent is where the popup is added, and where standAlone adds its views;
        // popup() reads its top child.
        root = (ViewGroup) page.webView.getParent();
    }

    /**
     * Gives null both when no popup was added and when another view lies on top, so
     * assertNull(popup()) means nothing of the player is shown over the page.
     */
    private VodkaView popup() {
        View top = root.getChildAt(root.getChildCount() - 1);
        return top instanceof VodkaView ? (VodkaView) top : null;
    }

    private String replies(String callbackId) throws Exception {
        // Reads every reply received so far for one call and compares them as a single text, like
        // "[{...}, {...}]".
        List<JSONObject> replies = page.replies(callbackId);
        return replies.toString();
    }

    private boolean back() {
        // Only the key-down is sent; the return value says whether the web view consumed it.
        return page.webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static int icon(View view) {
        // Reads through Robolectric's shadow which drawable resource the ImageView was given, so
        // icon states can be compared by resource id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playShowsThePopupOverThePageAndClosingItEndsTheCall() throws Exception {
        // Every layout key is given so the placement can be checked exactly: 300x200 at left 10,
        // top 20.
        String play = page.exec("VideoPlugin", "play", URL + ",\"videoName\":\"第一课\",\"backName\":\"返回\","
                + "\"headShow\":true,\"viewWidth\":300,\"viewHeight\":200,\"xPosition\":10,\"yPosition\":20}");

        VodkaView popup = popup();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup.getLayoutParams();
        assertEquals("300x200+10+20", params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin);
        assertEquals("第一课", ((TextView) popup.findViewById(R.id.croods_vodka_name)).getText().toString());
        assertEquals("返回", ((TextView) popup.findViewById(R.id.croods_vodka_close)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.croods_vodka_top).getVisibility());
        // A popup starts out playing, so its control shows the pause icon.
        assertEquals(R.drawable.ic_pause_circle, icon(popup.findViewById(R.id.croods_vodka_ctrl)));
        assertEquals("[" + RUNNING + "]", replies(play));

        popup.findViewById(R.id.croods_vodka_close).performClick();
        // Runs the queued main-looper work before the popup is looked for again.
        idle();
        assertNull(popup());
        // The same callback now holds two replies: the earlier RUNNING and the DONE that closing
        // sends.
        assertEquals("[" + RUNNING + ", " + DONE + "]", replies(play));
    }

    @Test
    public void closeRemovesThePopupAndEndsBothCalls() throws Exception {
        String play = page.exec("VideoPlugin", "play", URL + "}");
        // close takes an empty object. It ends both the open play call and itself with DONE.
        String close = page.exec("VideoPlugin", "close", "{}");

        // No idle() here: the popup must already be gone when close returns.
        assertNull(popup());
        assertEquals("[" + RUNNING + ", " + DONE + "]", replies(play));
        assertEquals("[" + DONE + "]", replies(close));
    }

    @Test
    public void theBackKeyLeavesFullScreenAndThenClosesThePopup() throws Exception {
        // fullScreen at the start opens the popup full screen and asks the activity for landscape.
        String play = page.exec("VideoPlugin", "play", URL + ",\"fullScreen\":true}");
        VodkaView popup = popup();
        assertTrue(popup.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The first back is used up by leaving full screen only: the orientation returns to
        // unspecified and the same popup stays on top.
        assertTrue(back());
        assertFalse(popup.isFullScreen());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertSame(popup, popup());

        // The second back closes the popup.
        assertTrue(back());
        idle();
        assertNull(popup());
        assertEquals(DONE, page.reply(play).toString());
    }

    @Test
    public void theControlsPauseSeekExpandAndLockThePlayer() throws Exception {
        page.exec("VideoPlugin", "play", URL + ",\"viewWidth\":300,\"viewHeight\":200}");
        VodkaView popup = popup();
        View ctrl = popup.findViewById(R.id.croods_vodka_ctrl);
        View locker = popup.findViewById(R.id.croods_vodka_locker);

        View expand = popup.findViewById(R.id.croods_vodka_expand);
        // Expanding sets the popup's width to the display width; the second expand click below
        // restores the 300 given to play.
        expand.performClick();
        assertTrue(popup.isFullScreen());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, popup.getLayoutParams().width);

        // Pausing shows the play icon and reveals the locker.
        ctrl.performClick();
        idle();
        assertEquals(R.drawable.ic_play_circle, icon(ctrl));
        assertEquals(View.VISIBLE, locker.getVisibility());
        // Locking swaps in the locked icon and hides the play control; unlocking reverses both.
        locker.performClick();
        assertEquals(R.drawable.ic_locked_circle, icon(locker));
        assertEquals(View.GONE, ctrl.getVisibility());
        locker.performClick();
        assertEquals(R.drawable.ic_lock_circle, icon(locker));
        assertEquals(View.VISIBLE, ctrl.getVisibility());
        ctrl.performClick();
        idle();
        assertEquals(R.drawable.ic_pause_circle, icon(ctrl));

        SeekBar timeline = popup.findViewById(R.id.croods_vodka_timeline);
        // The timeline counts milliseconds of a 60 s clip, so 30000 is its middle.
        assertEquals(60000, timeline.getMax());
        timeline.setProgress(30000);
        // The seek is made as at the end of a drag, by calling the listener's onStopTrackingTouch
        // after the progress is set.
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        assertEquals(30000, popup.getCurrentPosition());

        expand.performClick();
        assertFalse(popup.isFullScreen());
        assertEquals(300, popup.getLayoutParams().width);
        // Leaving full screen hides the locker again.
        assertEquals(View.GONE, locker.getVisibility());
    }

    @Test
    public void aSizeOrPositionOffTheScreenFallsBackToAFullWidth16By9View() {
        // A width of 5000 is wider than the screen and x = -1 lies off its left edge.
        page.exec("VideoPlugin", "play", URL + ",\"viewWidth\":5000,\"viewHeight\":200,\"xPosition\":-1,\"yPosition\":20}");

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popup().getLayoutParams();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The fallback is the full display width, with a height of width × 0.5625 (9/16), at 0,0.
        // On a display 320 px wide that is 320x180+0+0.
        assertEquals(width + "x" + (int) (width * 0.5625f) + "+0+0",
                params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin);
    }

    @Test
    public void aMissingUrlOrUnreadableParametersGetErrorsAndNoPopup() throws Exception {
        // Without videoUrl the call gets code 20004 and names the url; a viewWidth that is not a
        // number gets 20005. Both replies have status 0, so each call ends at once.
        assertEquals("{\"code\":20004,\"data\":\"参数错误: url\",\"status\":0}",
                page.reply(page.exec("VideoPlugin", "play", "{\"videoName\":\"x\"}")).toString());
        assertEquals("{\"code\":20005,\"data\":\"参数格式错误\",\"status\":0}",
                page.reply(page.exec("VideoPlugin", "play", URL + ",\"viewWidth\":\"wide\"}")).toString());
        // Neither failed call leaves a popup.
        assertNull(popup());
    }

    @Test
    public void leavingTheAppKeepsThePositionAndComingBackResumesTwoSecondsBeforeIt() {
        page.exec("VideoPlugin", "play", URL + "}");
        VodkaView popup = popup();
        SeekBar timeline = popup.findViewById(R.id.croods_vodka_timeline);
        // Seeks to 30000 ms before the app is left.
        timeline.setProgress(30000);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);

        // Pausing and stopping the activity pauses the player, which shows as the play icon.
        controller.pause().stop();
        assertEquals(R.drawable.ic_play_circle, icon(popup.findViewById(R.id.croods_vodka_ctrl)));
        controller.start().resume();
        idle();
        assertEquals(R.drawable.ic_pause_circle, icon(popup.findViewById(R.id.croods_vodka_ctrl)));
        // On return it plays again from 30000 − 2000 = 28000 ms.
        assertEquals(28000, popup.getCurrentPosition());
    }

    // The player views that a screen lays out itself, at the page's corner, on a 60 s clip
    private <T extends ViewGroup> T standAlone(T view) {
        // 300x200 is the size that expand must restore later.
        root.addView(view, new FrameLayout.LayoutParams(300, 200));
        // Child 0 is taken to be the VideoView. Its shadow is given a 60000 ms duration, because
        // Robolectric plays no real media.
        shadowOf((VideoView) view.getChildAt(0)).setDuration(60000);
        idle();
        return view;
    }

    private static Set<Thread> threads() {
        // A copy of the live threads at this moment, so two snapshots can be diffed to find the
        // threads started in between.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Presses at x = 20 near the mask's left edge, moves up from y = 150 to 100 in two steps over
     * 60 ms, then lifts.
     */
    private static void dragUpOnTheLeft(View view) {
        View mask = view.findViewById(R.id.croods_vodka_mask);
        long t = SystemClock.uptimeMillis();
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 150, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 120, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 20, 100, 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 20, 100, 0));
    }

    @Test
    public void theStandAloneViewsGoBackToTheirSizeFromFullScreenAndTakeHttps() {
        // The control view is made first and kept for the address check after the loop.
        VideoControlView control = standAlone(new VideoControlView(activity, null));
        for (ViewGroup view : new ViewGroup[]{standAlone(new VideoPlayView(activity, null)), control}) {
            View expand = view.findViewById(R.id.croods_vodka_expand);
            // The first expand asks for landscape and the second for portrait, and each view must
            // then be back at the 300x200 it was added with.
            expand.performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            expand.performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
            assertEquals("300x200", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        }

        // An https address must reach the VideoView unchanged.
        control.setVideoUri(Uri.parse("https://localhost/v/lesson1.mp4"));
        assertEquals("https://localhost/v/lesson1.mp4", shadowOf((VideoView) control.getChildAt(0)).getVideoPath());
    }

    @Test
    public void theStandAloneViewsKeepTheWindowBrightnessAndAnUpwardDragBrightens() {
        // System brightness runs from 0 to 255; dividing by 255 puts it on the window's 0 to 1
        // scale, e.g. 102 gives 0.4.
        float system = BrightnessUtils.getSystemBrightness(activity) / 255f;
        VideoPlayView play = standAlone(new VideoPlayView(activity, null));
        play.onPause();
        play.onResume();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // After a pause and a resume, the window must still have no brightness override (-1).
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0);

        for (ViewGroup view : new ViewGroup[]{play, standAlone(new VideoControlView(activity, null))}) {
            // Each view starts from no override, so a raised value can only come from its own
            // drag.
            window.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(window);
            dragUpOnTheLeft(view);
            float brightness = activity.getWindow().getAttributes().screenBrightness;
            // The drag must leave the window brighter than the system setting; the failure message
            // shows the value reached.
            assertTrue(String.valueOf(brightness), brightness > system);
        }
    }

    @Test
    public void theStandAloneViewsEndTheirUpdatersWhenClosedOrDestroyed() throws Exception {
        VideoPlayView play = standAlone(new VideoPlayView(activity, null));
        VideoControlView control = standAlone(new VideoControlView(activity, null));
        // Threads alive before the clicks; the ones that appear after them are taken to be the
        // players' updaters.
        Set<Thread> before = threads();
        play.findViewById(R.id.croods_vodka_ctrl).performClick();
        View ctrl = control.findViewById(R.id.croods_vodka_ctrl);
        ctrl.performClick(); // play, pause, play
        ctrl.performClick();
        ctrl.performClick();
        Set<Thread> updaters = threads();
        updaters.removeAll(before);
        // The failure message lists the new threads.
        assertTrue(updaters.toString(), updaters.size() >= 3);
        idle();

        // Closing one view and destroying the other must stop every updater, and each is given up
        // to a second to finish.
        play.findViewById(R.id.croods_vodka_close).performClick();
        control.onDestroy();
        for (Thread updater : updaters) {
            updater.join(1000);
            assertFalse(updater.getName(), updater.isAlive());
        }
        // After another second of main-looper time nothing may still be scheduled, so neither view
        // goes on posting updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
