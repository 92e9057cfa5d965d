/*
 * Exercises DownloadPlugin against a local MockWebServer: single and multi-file downloads, pause
 * and resume by taskId, cancel, the task-list screen, and error replies. The files dispatcher
 * serves a fixed 300 KiB pattern, records every Range header in ranges, and can be slowed through
 * the volatile slow and lastByteLate flags, which its server threads read. Tests start a download
 * with exec, poll the temp file or the looper, and use awaitStatus to wait for a reply with a
 * given status. DownLoaderManger is reached through getInstance, so tearDown cancels and destroys
 * its tasks to keep them out of the next test.
 */
package com.iflytek.plugin.download;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.hydra.framework.R;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.ui.DownTaskActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static com.iflytek.hydra.framework.Page.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * 300 * 1024 = 307200 bytes, filled in setUp with i cast to a byte so that the pattern repeats
     * every 256 bytes and a shifted or cut copy is caught by the array compare.
     */
    private final byte[] content = new byte[300 * 1024];
    // The Range header of each file request, "none" without one
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean slow;
    private volatile boolean lastByteLate;
    private Activity activity;
    private Page page;

    /**
     * Serves content under /files/, from a Range's start with 206 (416 past the end); /files/missing.bin is not found
     */
    private final Dispatcher files = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getPath().equals("/files/missing.bin")) {
                return new MockResponse().setResponseCode(404);
            }
            String range = request.getHeader("Range");
            ranges.add(range == null ? "none" : range);
            // Takes the number after "bytes=", so "bytes=1000-307200" starts the body at
            // content[1000] and sends the remaining 306200 bytes.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            // A start at or past 307200 means nothing remains, and it is answered with 416.
            if (start >= content.length) {
                return new MockResponse().setResponseCode(416);
            }
            MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                    .setBody(new Buffer().write(content, start, content.length - start));
            if (lastByteLate && range != null && start == 0) {
                // Sends all but the last byte, then waits 300 ms before the last one; this applies
                // only to a ranged request starting at 0, so the resumed request is not delayed.
                return response.throttleBody(content.length - 1, 300, TimeUnit.MILLISECONDS);
            }
            // Slow mode sends 16 KiB every 100 ms, about 1.9 s for the full 307200 bytes, which
            // leaves time to pause or cancel partway.
            return slow ? response.throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS) : response;
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        server.setDispatcher(files);
        // Storage permission is granted before the activity starts, so downloads go ahead; one
        // test later denies it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    @After
    public void tearDown() throws Exception {
        DownLoaderManger.getInstance().cancelAllTask(true);
        DownLoaderManger.getInstance().destory();
        server.shutdown();
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("data"));
    }

    /**
     * Runs the main looper until count replies to the call have data with the status; the last
     */
    private JSONObject awaitStatus(String callbackId, int status, int count) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep and then running the main looper, about ten seconds,
        // before failing with every reply seen.
        for (int i = 0; i < 1000; i++) {
            int seen = 0;
            for (JSONObject reply : page.replies(callbackId)) {
                // Counts only code-10000 replies with this data status and returns the count-th,
                // for example the second reply with status 5.
                if (reply.getInt("code") == 10000 && data(reply).getInt("status") == status && ++seen == count) {
                    return data(reply);
                }
            }
            Thread.sleep(10);
            idle();
        }
        fail("no status " + status + " in " + page.replies(callbackId));
        // Never reached, because fail throws.
        return null;
    }

    private byte[] read(File file) throws Exception {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) in.length()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String download(String name) {
        // Every download goes to the dl folder with overrideFile, so files left by an earlier run
        // are replaced.
        return page.exec("DownloadPlugin", "download", "{\"url\":\"" + server.url("/files/" + name)
                + "\",\"downloadDir\":\"dl\",\"overrideFile\":true}");
    }

    @Test
    public void downloadSavesTheFileAndRefusesTheSameUrlWhileHeld() throws Exception {
        String id = download("a.bin");

        // A status 2 reply carries finished true and the file name, and the file under
        // SDCARD_PATH/dl must match content byte for byte.
        JSONObject done = awaitStatus(id, 2, 1);
        assertTrue(done.getBoolean("finished"));
        assertEquals("a.bin", done.getString("fileName"));
        assertEquals(0, page.reply(id).getInt("status"));
        assertArrayEquals(content, read(new File(HydraConstants.SDCARD_PATH, "dl/a.bin")));
        // While the finished task is still held by the manager, a second download of the same URL
        // is answered with 70028.
        assertEquals(70028, page.reply(download("a.bin")).getInt("code"));
    }

    @Test
    public void downloadFilesSavesEachOnTheOneCall() throws Exception {
        // urls is a string holding a JSON array, so its quotes are escaped twice; both files are
        // downloaded on the one callback id, hence the wait for the second status 2.
        String id = page.exec("DownloadPlugin", "downloadFiles", "{\"urls\":\"[\\\"" + server.url("/files/b.bin")
                + "\\\",\\\"" + server.url("/files/c.bin") + "\\\"]\",\"maxChannel\":2,\"downloadDir\":\"dl\",\"overrideFile\":true}");

        awaitStatus(id, 2, 2);
        assertArrayEquals(content, read(new File(HydraConstants.SDCARD_PATH, "dl/b.bin")));
        assertArrayEquals(content, read(new File(HydraConstants.SDCARD_PATH, "dl/c.bin")));
        // An empty url list with maxChannel 11 is refused with 20003.
        assertEquals(20003, page.reply(page.exec("DownloadPlugin", "downloadFiles", "{\"urls\":\"[]\",\"maxChannel\":11}")).getInt("code"));
    }

    @Test
    public void executeTaskPausesAndResumesFromTheBytesSaved() throws Exception {
        slow = true;
        String id = download("d.bin");
        String url = server.url("/files/d.bin").toString();
        // While running, the download writes to the file name with "tempFile" appended; once that
        // is non-empty, the transfer has started.
        File temp = new File(HydraConstants.SDCARD_PATH, "dl/d.bintempFile");
        for (int i = 0; i < 300 && temp.length() == 0; i++) {
            Thread.sleep(10);
        }

        // taskId 1 pauses the task and taskId 0 starts it again; the test waits for the second
        // status 5 reply before resuming.
        page.exec("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":1}");
        awaitStatus(id, 5, 2);
        // Turned off before resuming so the rest of the file is served at full speed.
        slow = false;
        page.exec("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":0}");

        awaitStatus(id, 2, 1);
        String resumed = ranges.get(ranges.size() - 1);
        // The resume must ask from a non-zero offset up to 307200, which shows that it continued
        // from the bytes saved and did not start over.
        assertTrue(resumed, resumed.matches("bytes=[1-9]\\d*-307200"));
        assertArrayEquals(content, read(new File(HydraConstants.SDCARD_PATH, "dl/d.bin")));
    }

    @Test
    public void aPauseAfterTheLastWriteResumesToTheFinishedFile() throws Exception {
        lastByteLate = true;
        String id = download("late.bin");
        String url = server.url("/files/late.bin").toString();
        File temp = new File(HydraConstants.SDCARD_PATH, "dl/late.bintempFile");
        // Waits until the temp file holds all but the last byte, which the server is still holding
        // back.
        for (int i = 0; i < 300 && temp.length() < content.length - 1; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50); // the download waits for the last byte

        page.exec("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":1}");
        awaitStatus(id, 5, 2);
        // Resuming must end in the same bytes as content, even though only one byte was missing
        // when the pause came.
        page.exec("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":0}");

        awaitStatus(id, 2, 1);
        assertArrayEquals(content, read(new File(HydraConstants.SDCARD_PATH, "dl/late.bin")));
    }

    @Test
    public void eachReplyTellsTheStateWhenItWasSent() throws Exception {
        String id = download("h.bin");
        File saved = new File(HydraConstants.SDCARD_PATH, "dl/h.bin");
        // the main looper is not run meanwhile, so the replies all wait until the file is done
        for (int i = 0; i < 300 && !saved.exists(); i++) {
            Thread.sleep(10);
        }

        awaitStatus(id, 2, 1);
        List<JSONObject> replies = page.replies(id);
        // Every reply before the last must say finished false, so each one kept the state from
        // when it was sent and not from when it was delivered.
        for (JSONObject reply : replies.subList(0, replies.size() - 1)) {
            assertFalse(reply.toString(), data(reply).getBoolean("finished"));
        }
    }

    @Test
    public void cancelStopsTheDownloadDeletesItsFileAndLetsTheUrlBeDownloadedAgain() throws Exception {
        slow = true;
        String url = server.url("/files/e.bin").toString();
        download("e.bin");
        File temp = new File(HydraConstants.SDCARD_PATH, "dl/e.bintempFile");
        for (int i = 0; i < 300 && temp.length() == 0; i++) {
            Thread.sleep(10);
        }

        // isDeleteFile true makes cancel remove the partly written temp file and drop the URL from
        // the manager, so it could be downloaded again.
        assertEquals(10000, page.reply(page.exec("DownloadPlugin", "cancel", "{\"url\":\"" + url + "\",\"isDeleteFile\":true}")).getInt("code"));

        assertFalse(temp.exists());
        assertFalse(DownLoaderManger.getInstance().isExist(url));
        // An empty url is refused with 20003.
        assertEquals(20003, page.reply(page.exec("DownloadPlugin", "cancel", "{\"url\":\"\"}")).getInt("code"));
    }

    @Test
    public void downloadTaskOpensTheTaskScreenWhichListsAndCancelsDownloads() throws Exception {
        assertEquals(10000, page.reply(page.exec("DownloadPlugin", "downloadTask", "{\"urls\":\"[\\\""
                + server.url("/files/f.bin") + "\\\"]\",\"downloadDir\":\"dl\",\"overrideFile\":true}")).getInt("code"));
        DownTaskActivity screen = Robolectric.buildActivity(DownTaskActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.download_list);
        View row = null;
        // Gets a new view for row 0 on each poll, up to 300 times with the looper run between,
        // until its state shows the finished text.
        for (int i = 0; i < 300 && (row == null || !"下载完成".equals(text(row, R.id.download_state))); i++) {
            Thread.sleep(10);
            idle();
            row = list.getAdapter().getCount() == 0 ? null : list.getAdapter().getView(0, null, list);
        }

        assertEquals("f.bin", text(row, R.id.download_name));
        assertEquals("下载完成", text(row, R.id.download_state));
        File saved = new File(HydraConstants.SDCARD_PATH, "dl/f.bin");
        assertTrue(saved.exists());
        // Cancelling from the row removes it from the list and deletes the finished file.
        row.findViewById(R.id.download_cancel).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(saved.exists());
    }

    @Test
    public void errorsAnswerAMissingParameterAServerErrorAndNoStoragePermission() throws Exception {
        assertEquals("参数错误: url", page.reply(page.exec("DownloadPlugin", "download", "{}")).getString("data"));
        assertEquals("参数错误: url", page.reply(page.exec("DownloadPlugin", "executeTask", "{\"url\":\"\",\"taskId\":0}")).getString("data"));
        assertEquals("参数错误: urls", page.reply(page.exec("DownloadPlugin", "downloadTask", "{}")).getString("data"));
        // A 404 from the server ends the download in a status 3 reply.
        assertEquals(3, awaitStatus(download("missing.bin"), 3, 1).getInt("status"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = download("g.bin");
        // Without storage permission the download starts HydraProxyActivity asking for write and
        // read storage instead of downloading.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(HydraProxyActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.getStringArrayExtra("extra_permissions")));
        // No reply is sent while the permission request is still open.
        assertTrue(page.replies(id).isEmpty());
    }
}
