/*
 * Tests AppReleasePlugin's version queries, update check, APK download and install through Page,
 * with its HTTP traffic routed by the JVM proxy properties to a local MockWebServer that answers
 * from the responses each test enqueues. Replies carry their payload as a JSON string in data. The
 * download needs storage permission first, which the test grants and reports back by hand.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppReleasePluginTest {

    private final MockWebServer server = new MockWebServer();
    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // The server must be started before its host and port can be read for the proxy.
        server.start();
        // The update service's hosts are reached through a proxy that is this machine's server
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties are JVM-wide, so they are cleared to keep later tests off this
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * A reply's data field holds JSON as a string, so it is parsed a second time.
     */
    private JSONObject data(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("data"));
    }

    @Test
    public void answersVersionAndSystemState() throws Exception {
        assertEquals("4.0.1020", data(page.reply(page.exec("AppReleasePlugin", "getCurrentVersion", "{}"))).getString("version"));
        JSONObject state = new JSONObject(data(page.reply(page.exec("AppReleasePlugin", "getSystemState", "{}"))).getString("clientState"));
        assertEquals("4.0.1020", state.getString("appVersion"));
        assertEquals(35, state.getInt("sdkVersion"));
    }

    @Test
    public void checkVersionAsksTheReleaseServerAndPassesOnItsAnswerOrFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"hasUpdate\":true}"));
        // The check answers later, so the test waits for one reply.
        JSONObject result = data(page.await(page.exec("AppReleasePlugin", "checkVersion", "{}"), 1).get(0));

        RecordedRequest request = server.takeRequest();
        // Through a proxy the request line carries the absolute URL, so its second token shows
        // which host and path were asked for.
        assertEquals("http://release.paas.example/sdk-release/sdk/checkAppVersion", request.getRequestLine().split(" ")[1]);
        // The body is form-encoded; userFieldJson is {version:1020} percent-encoded.
        assertEquals("appKey=123456&userFieldJson=%7Bversion%3A1020%7D", request.getBody().readUtf8());
        assertEquals("RELEASE", result.getString("environmentType"));
        assertEquals("{\"hasUpdate\":true}", result.getString("data"));

        // On a 500 the reply has retCode 3, and retDetail joins status and body with a space, here
        // "500 down".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        result = data(page.await(page.exec("AppReleasePlugin", "checkVersion", "{}"), 1).get(0));
        assertEquals(3, result.getInt("retCode"));
        assertEquals("500 down", result.getString("retDetail"));
    }

    @Test
    public void downloadApkAsksForStorageThroughTheContainerThenReportsProgressAndTheSavedFile() throws Exception {
        // A 20000-byte body of zeros; its size is checked against the saved file.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[20000])));
        String id = page.exec("AppReleasePlugin", "downloadApk", "{\"downloadPath\":\"http://release.paas.example/app/nllp.apk\"}");
        // No reply yet: the plugin first asks the container for storage, with request code 222.
        assertEquals(0, page.replies(id).size());
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Robolectric does not answer the request, so the permissions are granted on the shadow
        // application and the result is handed to the activity directly.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(222, storage, new int[]{0, 0});
        List<JSONObject> replies = page.await(id, 1);
        // Waits for one more reply per round, up to 300 rounds, until the last one is the
        // response; progress replies come before it.
        for (int i = 0; i < 300 && !data(replies.get(replies.size() - 1)).getString("callbackType").equals("response"); i++) {
            replies = page.await(id, replies.size() + 1);
        }

        // The reply just before the response is the final progress, at 100 percent.
        JSONObject progress = data(replies.get(replies.size() - 2));
        assertEquals("progress", progress.getString("callbackType"));
        assertEquals(100, progress.getInt("percent"));
        File apk = new File(Environment.getExternalStorageDirectory(), "appRelease_download/nllp.apk");
        assertEquals(apk.getAbsolutePath(), data(replies.get(replies.size() - 1)).getString("detail"));
        assertEquals(20000, apk.length());

        // Permission is already granted, so a 404 answers straight away with code 30001 and
        // errorCode 3.
        server.enqueue(new MockResponse().setResponseCode(404));
        JSONObject failed = page.await(page.exec("AppReleasePlugin", "downloadApk",
                "{\"downloadPath\":\"http://release.paas.example/app/none.apk\"}"), 1).get(0);
        assertEquals(30001, failed.getInt("code"));
        assertEquals(3, data(failed).getInt("errorCode"));
    }

    @Test
    public void openFileStartsTheInstallerAndClosesTheContainer() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "appRelease_download/nllp.apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        page.exec("AppReleasePlugin", "openFile", "{\"filePath\":\"" + apk + "\"}");

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the app's authority rather than a file path.
        assertEquals("content://com.iflytek.nllp.app/external/appRelease_download/nllp.apk", install.getDataString());
        assertTrue(activity.isFinishing());

        // A path outside the download location answers with code 20004.
        JSONObject outside = page.reply(page.exec("AppReleasePlugin", "openFile", "{\"filePath\":\"/proc/none.apk\"}"));
        assertEquals(20004, outside.getInt("code"));
    }
}
