/*
 * Checks ScreenControlPlugin's orientation, full-screen, keep-screen-on and brightness actions by
 * reading the activity's window back after each call. call sends an action through a Page and
 * returns the whole reply text, so a success can be compared with DONE as one string. Each enable
 * flag is set and then cleared, to show that both directions are applied. A missing or unknown
 * parameter is answered with 20004 and a message naming it, and the window stays as it was.
 */
package com.iflytek.nllp.plugin;

import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenControlPluginTest {

    /**
     * The whole success reply: code 10000, status 0 and a data text that is itself the JSON
     * {"code":0}.
     */
    private static final String DONE = "{\"code\":10000,\"data\":\"{\\\"code\\\":0}\",\"status\":0}";

    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    private String call(String action, String parameters) throws Exception {
        return page.reply(page.exec("ScreenControlPlugin", action, parameters)).toString();
    }

    /**
     * The window flags bit field, masked with the WindowManager.LayoutParams flags below.
     */
    private int windowFlags() {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void setOrientationTurnsTheScreen() throws Exception {
        assertEquals(DONE, call("setOrientation", "{\"orientation\":\"landscape\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(DONE, call("setOrientation", "{\"orientation\":\"auto\"}"));
        // "auto" maps to SCREEN_ORIENTATION_UNSPECIFIED, which lets the system pick the
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void fullScreenHidesAndShowsTheBars() throws Exception {
        assertEquals(DONE, call("fullScreen", "{\"enable\":true}"));
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Full screen sets both the window's FLAG_FULLSCREEN and the decor view's
        // SYSTEM_UI_FLAG_FULLSCREEN, and turning it off clears both.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(DONE, call("fullScreen", "{\"enable\":false}"));
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        assertEquals(DONE, call("keepScreenOn", "{\"enable\":true}"));
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(DONE, call("keepScreenOn", "{\"enable\":false}"));
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void brightnessIsTheSystemsUntilThePageSetsTheWindows() throws Exception {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // Until the page has set a window brightness, getBrightness reads the system setting on
        // the 0 to 255 scale.
        assertEquals("{\"brightness\":200}", new JSONObject(call("getBrightness", "{}")).getString("data"));
        assertEquals(DONE, call("setBrightness", "{\"brightness\":51}"));
        // The 0 to 255 value becomes the window's 0 to 1 float: 51 / 255 = 0.2.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Once a window brightness is set, getBrightness reports it scaled back to 0 to 255,
        // giving 51 and not the system's 200.
        assertEquals("{\"brightness\":51}", new JSONObject(call("getBrightness", "{}")).getString("data"));
    }

    @Test
    public void aMissingOrUnknownParameterGets20004() throws Exception {
        assertEquals("{\"code\":20004,\"data\":\"参数错误: enable\",\"status\":0}", call("fullScreen", "{}"));
        assertEquals("{\"code\":20004,\"data\":\"参数错误: brightness\",\"status\":0}", call("setBrightness", "{}"));
        assertEquals("{\"code\":20004,\"data\":\"参数错误: orientation\",\"status\":0}",
                call("setOrientation", "{\"orientation\":\"sideways\"}"));
        // The refused call leaves the orientation at its default.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
