/*
 * Checks the FileStoragePlugin actions that answer storage paths, the storage permission, raw
 * audio paths, logging, and clearing caches. Each action goes through call, which sends it on a
 * Page over a fresh MainWebActivity, requires code 10000 and parses the reply's data text as JSON.
 * Paths are compared with Constant.ISE_RECORD_DIR, the external storage directory and the app's
 * files directory. Granting WRITE_EXTERNAL_STORAGE on the application shadow partway through shows
 * that checkStoragePermission reads the current grant on each call.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.nllp.Const.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileStoragePluginTest {

    private Activity activity;
    private Page page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    private JSONObject call(String action, String parameters) throws Exception {
        // Any other code fails with the full reply as the message, so an error's text shows up in
        // the test output.
        JSONObject reply = page.reply(page.exec("FileStoragePlugin", action, parameters));
        assertEquals(reply.toString(), 10000, reply.getInt("code"));
        return new JSONObject(reply.getString("data"));
    }

    @Test
    public void answersPathsPermissionAndLogging() throws Exception {
        String external = Environment.getExternalStorageDirectory().getPath();
        assertEquals(Constant.ISE_RECORD_DIR, call("getRecordRootPath", "{}").getString("rootPath"));
        assertEquals(external + "/appRelease_download/", call("getApkDownloadRootPath", "{}").getString("rootPath"));
        assertEquals("http://welcome.example/appvue", call("getWelcomeUrl", "{}").getString("url"));

        assertFalse(call("checkStoragePermission", "{}").getBoolean("storagePermission"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(call("checkStoragePermission", "{}").getBoolean("storagePermission"));

        // getRawPath looks up a name under filesDir/ifly_temp_audio and gives the absolute path
        // when the file exists, or "" when it doesn't.
        File audio = new File(activity.getFilesDir(), "ifly_temp_audio/lesson.wav");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());
        assertEquals(audio.getAbsolutePath(), call("getRawPath", "{\"name\":\"lesson.wav\"}").getString("rawpath"));
        assertEquals("", call("getRawPath", "{\"name\":\"none.wav\"}").getString("rawpath"));
        // checkNativePath answers "0" for a regular file and "1" for its parent directory.
        assertEquals("0", call("checkNativePath", "{\"path\":\"" + audio + "\"}").getString("isSuccess"));
        assertEquals("1", call("checkNativePath", "{\"path\":\"" + audio.getParent() + "\"}").getString("isSuccess"));

        assertEquals("页面已加载", call("loggerPrint", "{\"level\":\"info\",\"msg\":\"页面已加载\"}").getString("msg"));
        // A loggerPrint without level is answered with 20004, and its text ends with the
        // JSONException message for the missing key.
        JSONObject missing = page.reply(page.exec("FileStoragePlugin", "loggerPrint", "{\"msg\":\"x\"}"));
        assertEquals(20004, missing.getInt("code"));
        assertEquals("参数错误: 异常No value for level", missing.getString("data"));
    }

    @Test
    public void clearCacheEmptiesTheCachesAndKeepsTheRecordDir() throws Exception {
        File recording = new File(Constant.ISE_RECORD_DIR, "a.wav");
        File download = new File(Environment.getExternalStorageDirectory(), "appRelease_download/app.apk");
        recording.getParentFile().mkdirs();
        download.getParentFile().mkdirs();
        // Puts one file in the record folder and one in the APK download folder so that the test
        // can show both are emptied.
        assertTrue(recording.createNewFile() && download.createNewFile());

        assertEquals("ok", call("clearCache", "{}").getString("clear"));

        // clearCache deletes the files inside the record and download folders but leaves the
        // record folder and HydraConstants.ROOT_PATH as directories, and it clears the WebView
        // history.
        assertFalse(recording.exists() || download.exists());
        assertTrue(new File(Constant.ISE_RECORD_DIR).isDirectory());
        assertTrue(new File(HydraConstants.ROOT_PATH).isDirectory());
        assertTrue(shadowOf(page.webView).wasClearHistoryCalled());
    }
}
