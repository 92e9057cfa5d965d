/*
 * Runs LivenessPlugin and QRCodePlugin inside a MainWebActivity under Robolectric and follows each
 * call along its whole path: from the page, through the HydraProxyActivity it starts, to the
 * screen that the proxy starts for a result, and back to the page reply. Robolectric does not
 * deliver activity results by itself, so each test builds the started screens by hand and passes
 * the result back with receiveResult. Liveness frames are analysed on a separate thread, so
 * until() alternates between sleeping and running the main looper while it waits for that thread's
 * effects.
 */
package com.iflytek.plugin.liveness;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.iflytek.croods.liveness.R;
import com.iflytek.croods.liveness.ui.FaceOverlapFragment;
import com.iflytek.croods.liveness.ui.LivenessActivity;
import com.iflytek.croods.qrcode.activity.ZbarActivity;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.livenessdetection.LivenessDetector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivenessPluginTest {

    private ActivityController<MainWebActivity> controller;
    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() {
        // The detector outlives a test, and its models stay in that test's storage
        ReflectionHelpers.setStaticField(LivenessDetector.class, "sInstance", null);
        controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        activity = controller.get();
        page = new Page(activity);
    }

    // The result broadcasts reach every engine still alive
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private HydraProxyActivity proxy() {
        // getNextStartedActivity consumes the intent, so each proxy is built from the most recent
        // start that has not yet been taken.
        return Robolectric.buildActivity(HydraProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    // The user answers the camera request of the proxy started last, under the code it asked with;
    // what is started from here on is what the answer starts
    private void answerCameraRequest(int grant) {
        HydraProxyActivity proxy = proxy();
        // Clearing the queue first means the only intents left afterwards are the ones the
        // permission answer starts.
        shadowOf(activity).clearNextStartedActivities();
        proxy.onRequestPermissionsResult(shadowOf(proxy).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{grant});
        Page.idle();
    }

    // A preview frame of one brightness
    private static byte[] frame(int luma) {
        // An NV21 frame at 640x480 has 307200 luma bytes followed by 153600 interleaved chroma
        // bytes, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) luma);
        // A chroma value of 128 leaves the frame grey, so only its brightness varies from one
        // frame to the next.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    // Runs the main looper until the detection thread has brought the condition about
    private static void until(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds, and the final assert turns a timeout into a
        // test failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            Page.idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void detectRunsTheMotionsOnTheCamerasFramesAndRepliesWithTheBlinkPhoto() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String id = page.exec("LivenessPlugin", "detect", "{\"actions\":[\"mouth\"]}");
        HydraProxyActivity proxy = proxy();
        Intent start = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // Only "mouth" was requested, but the sequence the screen receives starts with BLINK.
        assertEquals("BLINK MOUTH", start.getStringExtra("com.iflytek.liveness.motionSequence"));
        ActivityController<LivenessActivity> screen = Robolectric.buildActivity(LivenessActivity.class, start).setup();
        final LivenessActivity liveness = screen.get();
        final TextView prompt = (TextView) liveness.findViewById(R.id.liveness_prompt);
        final FaceOverlapFragment face = (FaceOverlapFragment) liveness.getFragmentManager().findFragmentById(R.id.liveness_preview);
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        // The first prompt belongs to the blink motion.
        assertEquals("请眨眼", prompt.getText().toString());

        // a steady face: the blink frame is kept; a change: blink passed
        shadowOf(camera).invokePreviewCallback(frame(120));
        until(() -> face.getImageResult().size() == 1);
        shadowOf(camera).invokePreviewCallback(frame(200));
        // Waits for the prompt to move on to the next motion, which is the sign that blink has
        // passed.
        until(() -> "请张嘴".equals(prompt.getText().toString()));
        shadowOf(camera).invokePreviewCallback(frame(120));
        // Returning to the steady frame completes the mouth motion, and the screen finishes on its
        // own.
        until(liveness::isFinishing);
        screen.pause().stop().destroy();

        // The screen's result code and intent are handed to the proxy by hand, the way the
        // framework would deliver them.
        shadowOf(proxy).receiveResult(start, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        Page.idle();
        JSONObject reply = page.reply(id);
        assertEquals(10000, reply.getInt("code"));
        String photo = new JSONObject(reply.getString("data")).getString("photo");
        assertEquals("file://" + LivenessPlugin.DEFAULT_LIVENESS_DIR + "liveness.jpg", photo);
        // The photo must exist on disk and be non-empty, not merely be named in the reply.
        assertTrue(new File(LivenessPlugin.DEFAULT_LIVENESS_DIR, "liveness.jpg").length() > 0);
    }

    @Test
    public void detectLeftWithBackGets10007() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String id = page.exec("LivenessPlugin", "detect", "{}");
        HydraProxyActivity proxy = proxy();
        Intent start = shadowOf(proxy).getNextStartedActivityForResult().intent;
        ActivityController<LivenessActivity> screen = Robolectric.buildActivity(LivenessActivity.class, start).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();

        // Back leaves a result code but no result intent, and that is enough for the cancel reply.
        shadowOf(proxy).receiveResult(start, shadowOf(screen.get()).getResultCode(), null);
        Page.idle();
        assertEquals("用户取消操作", page.reply(id).getString("data"));
    }

    @Test
    public void aCameraGrantForAScanStartsOnlyTheScanScreen() throws Exception {
        // The camera permission is not granted here, so detect has to request it through a proxy.
        String detect = page.exec("LivenessPlugin", "detect", "{}");
        answerCameraRequest(PackageManager.PERMISSION_DENIED);
        // The denial alone answers detect.
        assertEquals(60003, page.reply(detect).getInt("code"));

        page.exec("QRCodePlugin", "scanCode", "{}");
        // The grant is made before the answer, so the scan can go ahead once the answer arrives.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // Only one activity is started in response to the answer, which shows the grant did not
        // also restart detect.
        assertNull(shadowOf(activity).getNextStartedActivity());
        HydraProxyActivity proxy = Robolectric.buildActivity(HydraProxyActivity.class, scan).setup().get();
        assertEquals(ZbarActivity.class.getName(),
                shadowOf(proxy).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // detect still has only its single denial reply.
        assertEquals(1, page.replies(detect).size());
    }
}
