/*
 * Checks how PermissionPlugin answers its three request actions under granted, first-refused and
 * refused-again permissions. request sends an action and returns the code inside the reply's data:
 * 0 when everything is already granted and 1 when it isn't. The second test walks one permission
 * through three states in order: never asked, refused with the rationale flag set, and refused
 * without it, which shows the settings dialog. ShadowActivity records the last permission request,
 * so a request that was not made shows up as the same recorded object as before.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {

    private Activity activity;
    private Page page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    private int request(String action) throws Exception {
        // The data field is itself a JSON text, so it is parsed a second time to reach code.
        return new JSONObject(page.reply(page.exec("PermissionPlugin", action, "{}")).getString("data")).getInt("code");
    }

    @Test
    public void grantedPermissionsAnswerZeroWithoutAsking() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (String action : Arrays.asList("requestRecordPermissionIfNeed", "requestPhoneStatePermissionIfNeed",
                "requestRecordPermissionForStorage")) {
            assertEquals(action, 0, request(action));
        }
        // When all are granted no request is made, so the shadow has never recorded one.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionsAskFirstAgainWithRationaleThenShowTheSettingsDialog() throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        // The storage action asks for read and write together; the other two actions ask for one
        // permission each.
        String[][] asked = {{Manifest.permission.RECORD_AUDIO}, {Manifest.permission.READ_PHONE_STATE},
                {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}};
        String[] actions = {"requestRecordPermissionIfNeed", "requestPhoneStatePermissionIfNeed", "requestRecordPermissionForStorage"};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(1, request(actions[i]));
            assertArrayEquals(asked[i], shadowActivity.getLastRequestedPermission().requestedPermissions);
            // Every request uses request code 1, whichever action made it.
            assertEquals(1, shadowActivity.getLastRequestedPermission().requestCode);
        }

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // With the rationale flag set, a refused permission is asked for again with the same
        // array.
        assertEquals(1, request("requestRecordPermissionIfNeed"));
        ShadowActivity.PermissionsRequest again = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(asked[0], again.requestedPermissions);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        assertEquals(1, request("requestRecordPermissionIfNeed"));
        // With the rationale flag cleared after a refusal no new request is made, so the last
        // recorded request is still the earlier object and a dialog pointing to the settings page
        // is shown instead.
        assertSame(again, shadowActivity.getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("录音权限被拒绝，将无法使用录音评测功能，需要到设置页面手动授权",
                shadowOf(dialog).getMessage().toString());
        // Clicking the negative button closes the dialog without leaving the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }
}
