/*
 * Exercises UploadPlugin against a MockWebServer. It covers a plain multipart upload, checkFiles,
 * a file chooser through HydraProxyActivity, the task screen, and chunked uploads through
 * uploadFiles, executeTask and cancelTask. The storage Dispatcher imitates a chunk API for one
 * upload and records each request in log. stored counts accepted chunks, which getchunks reports
 * back; failChunk makes one chunk fail once; and chunkGate holds chunk uploads so a test can act
 * mid-transfer. setUp sets a 4-byte chunk size, 3 channels and breakpoint support before building
 * the activity.
 */
package com.iflytek.plugin.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.dispatcher.UploadManager;
import com.iflytek.plugin.upload.ui.UploadTaskActivity;
import com.iflytek.plugin.upload.ui.UploadTaskListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.iflytek.hydra.framework.Page.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {

    /**
     * The pattern finds the multipart part named chunk and captures the number in its value, which
     * follows the part headers and a blank line.
     */
    private static final Pattern CHUNK = Pattern.compile("name=\"chunk\"\r\n(?:.+\r\n)*\r\n(\\d+)");

    private final MockWebServer server = new MockWebServer();
    // What the storage server was asked, in order: "prepare", "get", "getchunks", "chunk N", "complete", "delete"
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The server's thread and the test thread both use these, so they are volatile and each sees
     * the other's writes.
     */
    private volatile int stored;
    /**
     * The value -1 means no chunk fails. Set it to N and chunk N gets one 500 response, after
     * which the value resets.
     */
    private volatile int failChunk = -1;
    /**
     * When non-null, every chunk upload waits up to 3 s for the latch to open.
     */
    private volatile CountDownLatch chunkGate;
    private Activity activity;
    private Page page;

    /**
     * The storage server's chunk API; it holds the chunks of one upload, "ctx-1"
     */
    private final Dispatcher storage = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
            // Query strings are stripped, so only the path decides the handler.
            String path = request.getPath().replaceAll("\\?.*", "");
            if (path.equals("/v2/files/prepare")) {
                log.add("prepare");
                return new MockResponse().setBody("{\"contextId\":\"ctx-1\"}");
            } else if (path.equals("/v2/files/ctx-1/get")) {
                log.add("get");
                return new MockResponse().setBody("{\"status\":1}");
            } else if (path.equals("/v2/files/ctx-1/getchunks")) {
                log.add("getchunks");
                StringBuilder chunks = new StringBuilder();
                // Reporting one entry per stored chunk tells the client how many chunks the server
                // already holds; a second upload resumes from that count.
                for (int i = 0; i < stored; i++) {
                    chunks.append(i == 0 ? "{}" : ",{}");
                }
                return new MockResponse().setBody("{\"chunkInfoList\":[" + chunks + "]}");
            } else if (path.equals("/v2/files/chunk/upload")) {
                Matcher chunk = CHUNK.matcher(request.getBody().readUtf8());
                assertTrue(chunk.find());
                log.add("chunk " + chunk.group(1));
                // Whether a delete has been seen is checked before waiting at the gate. A chunk
                // that is already held when the delete arrives is therefore still stored and
                // answered normally.
                boolean deleted = log.contains("delete");
                if (chunkGate != null) {
                    chunkGate.await(3, TimeUnit.SECONDS);
                }
                if (deleted) {
                    return new MockResponse().setResponseCode(404);
                }
                if (Integer.parseInt(chunk.group(1)) == failChunk) {
                    failChunk = -1;
                    return new MockResponse().setResponseCode(500);
                }
                // A chunk is counted only after it succeeds, so getchunks reports exactly the
                // chunks accepted so far.
                stored++;
                return new MockResponse().setBody("{}");
            } else if (path.equals("/v2/files/complete")) {
                log.add("complete");
                return new MockResponse().setBody("{\"url\":\"http://files.example/f.txt\",\"length\":10}");
            } else if (path.equals("/v2/files/ctx-1/delete")) {
                log.add("delete");
                return new MockResponse().setBody("{}");
            }
            // Any other path, including other context ids, gets a 404.
            return new MockResponse().setResponseCode(404);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        // With 4-byte chunks, a 10-byte file becomes chunks 0, 1 and 2 of 4, 4 and 2 bytes.
        UploadConfig.setChunkSize(4);
        UploadConfig.setMaxChannel(3);
        UploadConfig.setSupportBreakPoint(true);
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
    }

    @After
    public void tearDown() throws Exception {
        // UploadManager is a singleton used by every test; destory is called on it before the
        // server shuts down.
        UploadManager.getInstance().destory();
        server.shutdown();
    }

    private File file(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("data"));
    }

    /**
     * Runs the main looper until a reply's data has the key's value; that data
     */
    private JSONObject awaitData(String callbackId, String key, Object value) throws Exception {
        // Polls up to 500 times, 10 ms apart with an idle each time, roughly 5 s in all. Comparing
        // as strings lets the value 3 match either an int or the string "3".
        for (int i = 0; i < 500; i++) {
            for (JSONObject reply : page.replies(callbackId)) {
                if (data(reply).opt(key) != null && String.valueOf(value).equals(String.valueOf(data(reply).opt(key)))) {
                    return data(reply);
                }
            }
            Thread.sleep(10);
            idle();
        }
        fail("no reply with " + key + "=" + value + " in " + page.replies(callbackId));
        return null;
    }

    private String uploadFiles(File file) {
        // filePaths is itself JSON array text, so it is escaped as a string inside the parameters.
        return page.exec("UploadPlugin", "uploadFiles", "{\"filePaths\":\"[\\\"" + file + "\\\"]\",\"url\":\""
                + server.url("/upload") + "\"}");
    }

    /**
     * Starts the chunked upload of a 3-chunk file, the server holding chunk 0 until chunkGate
     * opens; the call's id
     */
    private String uploadHeldAtChunk0() throws Exception {
        server.setDispatcher(storage);
        chunkGate = new CountDownLatch(1);
        String id = uploadFiles(file("f.txt", "0123456789"));
        // Waits up to about 3 s for chunk 0 to reach the server, where chunkGate then holds it.
        for (int i = 0; i < 300 && !log.contains("chunk 0"); i++) {
            Thread.sleep(10);
        }
        return id;
    }

    @Test
    public void uploadPostsTheFilesAsOneFormAndAnswersTheServersBody() throws Exception {
        File a = file("a.txt", "aaaa");
        File b = file("b.txt", "bbbb");
        server.enqueue(new MockResponse().setBody("stored"));

        String id = page.exec("UploadPlugin", "upload", "{\"url\":\"" + server.url("/files") + "\",\"localFilePath\":\"file://"
                + a + "," + b + "\",\"params\":\"{\\\"owner\\\":\\\"u1\\\"}\"}");

        JSONObject result = awaitData(id, "isSuccess", true);
        assertEquals("stored", result.getString("result"));
        // The first reply is a progress report with status 1, sent before the final result.
        JSONObject progress = page.replies(id).get(0);
        assertEquals(1, progress.getInt("status"));
        assertTrue(data(progress).getDouble("progress") > 0);
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body.contains("name=\"owner\""));
        assertTrue(body.contains("name=\"file\"; filename=\"a.txt\""));
        assertTrue(body.contains("name=\"file\"; filename=\"b.txt\""));
    }

    @Test
    public void uploadAnswersAMissingParameterAndAServerError() throws Exception {
        assertEquals("参数错误: url", page.reply(page.exec("UploadPlugin", "upload", "{\"localFilePath\":\"a\"}")).getString("data"));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        String id = page.exec("UploadPlugin", "upload", "{\"url\":\"" + server.url("/files") + "\",\"localFilePath\":\""
                + file("a.txt", "aaaa") + "\"}");
        // A server error becomes a result made of the status code and body, with code 99999.
        assertEquals("500 down", awaitData(id, "result", "500 down").getString("result"));
        assertEquals(99999, page.reply(id).getInt("code"));
    }

    @Test
    public void checkFilesTellsEachFilesState() throws Exception {
        File small = file("small.txt", "1234");
        File big = file("big.txt", "123456789");
        JSONArray states = new JSONArray(page.reply(page.exec("UploadPlugin", "checkFiles", "{\"maxFileSize\":5,"
                + "\"filePaths\":\"[\\\"" + small + "\\\",\\\"" + big + "\\\",\\\"/none.txt\\\",\\\"" + small + "\\\"]\"}"))
                .getString("data"));

        // Four paths give three entries, the repeated small.txt appearing once. small.txt fits
        // maxFileSize 5 and gets state 1, the 9-byte big.txt exceeds it and gets 2, and the
        // missing file gets 0.
        assertEquals(3, states.length());
        assertEquals(small.getPath(), states.getJSONObject(0).getString("filePath"));
        assertEquals(1, states.getJSONObject(0).getInt("state"));
        assertEquals(2, states.getJSONObject(1).getInt("state"));
        assertEquals(0, states.getJSONObject(2).getInt("state"));
    }

    @Test
    public void uploadFilesSendsChunksAndResumesFromTheChunksTheServerHolds() throws Exception {
        server.setDispatcher(storage);
        File file = file("f.txt", "0123456789");
        // Chunk 1 fails once, so the first upload ends with uploadStatus 3 after chunks 0 and 1.
        // The second upload asks get and getchunks, learns one chunk is held, and sends chunks 1
        // and 2 before complete.
        failChunk = 1;

        assertEquals(3, awaitData(uploadFiles(file), "uploadStatus", 3).getInt("uploadStatus"));
        JSONObject done = awaitData(uploadFiles(file), "uploadStatus", 2);

        assertEquals(Arrays.asList("prepare", "get", "getchunks", "chunk 0", "chunk 1",
                "get", "getchunks", "chunk 1", "chunk 2", "complete"), log);
        assertEquals("http://files.example/f.txt", done.getString("downloadUrl"));
        // sendBytes counts the whole 10-byte file, including the chunk the first attempt sent.
        assertEquals(10, done.getLong("sendBytes"));
    }

    @Test
    public void executeTaskPausesBetweenChunksAndResumes() throws Exception {
        String id = uploadHeldAtChunk0();
        // The first reply carries the file's md5, which executeTask uses to identify the task.
        String md5 = data(page.replies(id).get(0)).getString("md5");

        // taskId 1 pauses the task. Once chunk 0 is released, the task reports status 5 and sends
        // nothing more, so chunk 0 is still the last request after 300 ms.
        assertEquals(10000, page.reply(page.exec("UploadPlugin", "executeTask", "{\"md5\":\"" + md5 + "\",\"taskId\":1}")).getInt("code"));
        chunkGate.countDown();
        awaitData(id, "uploadStatus", 5);
        Thread.sleep(300);
        assertEquals("chunk 0", log.get(log.size() - 1));

        // taskId 0 resumes the task, which asks the server again and continues from chunk 1.
        page.exec("UploadPlugin", "executeTask", "{\"md5\":\"" + md5 + "\",\"taskId\":0}");
        awaitData(id, "uploadStatus", 2);
        assertEquals(Arrays.asList("chunk 0", "get", "getchunks", "chunk 1", "chunk 2", "complete"),
                log.subList(log.indexOf("chunk 0"), log.size()));

        // taskId 3 is refused with 20003, and a missing md5 gets an error naming that parameter.
        assertEquals(20003, page.reply(page.exec("UploadPlugin", "executeTask", "{\"md5\":\"" + md5 + "\",\"taskId\":3}")).getInt("code"));
        assertEquals("参数错误: md5", page.reply(page.exec("UploadPlugin", "executeTask", "{\"taskId\":0}")).getString("data"));
    }

    @Test
    public void cancellingDuringAChunkReportsNoFailureAndSendsNoMoreChunks() throws Exception {
        String id = uploadHeldAtChunk0();
        String md5 = data(page.replies(id).get(0)).getString("md5");

        // taskId 2 cancels the task while chunk 0 is held, which sends the delete.
        assertEquals(10000, page.reply(page.exec("UploadPlugin", "executeTask", "{\"md5\":\"" + md5 + "\",\"taskId\":2}")).getInt("code"));
        for (int i = 0; i < 300 && !log.contains("delete"); i++) {
            Thread.sleep(10);
        }
        // the delete's answer arrives while chunk 0 is still held; then chunk 0 is stored
        Thread.sleep(100);
        chunkGate.countDown();
        Thread.sleep(300);
        idle();
        for (JSONObject reply : page.replies(id)) {
            // No reply may report failure (status 3), even though the held chunk finished after
            // the delete.
            assertNotEquals(3, data(reply).getInt("uploadStatus"));
        }
        // Nothing follows the delete, so chunks 1 and 2 were never sent.
        assertEquals("delete", log.get(log.size() - 1));
    }

    @Test
    public void uploadFilesWorksWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a locale whose decimal separator is a comma, the chunked upload must still
        // complete with all 10 bytes sent.
        Locale.setDefault(Locale.GERMANY);
        try {
            server.setDispatcher(storage);
            assertEquals(10, awaitData(uploadFiles(file("f.txt", "0123456789")), "uploadStatus", 2).getLong("sendBytes"));
        } finally {
            // The default locale is restored so later tests run under their usual locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cancelTaskDropsTheTaskAndDeletesTheServersCopy() throws Exception {
        server.setDispatcher(storage);
        // With 1024-byte chunks, the whole 10-byte file goes as a single chunk.
        UploadConfig.setChunkSize(1024);
        String id = uploadFiles(file("f.txt", "0123456789"));
        String md5 = awaitData(id, "uploadStatus", 2).getString("md5");

        assertEquals(10000, page.reply(page.exec("UploadPlugin", "cancelTask", "{\"md5\":\"" + md5 + "\"}")).getInt("code"));

        // cancelTask removes the finished task at once, but the delete reaches the server
        // asynchronously, so the test polls for it.
        assertTrue(UploadManager.getInstance().getTasks().isEmpty());
        for (int i = 0; i < 300 && !log.contains("delete"); i++) {
            Thread.sleep(10);
        }
        assertEquals("delete", log.get(log.size() - 1));
    }

    @Test
    public void openFileChooseAnswersTheChosenFilesStateOrACancel() throws Exception {
        File big = file("big.txt", "123456789");

        String chosen = page.exec("UploadPlugin", "openFileChoose", "{\"maxFileSize\":5}");
        // openFileChoose starts a proxy activity, which launches an ACTION_GET_CONTENT picker; the
        // picker's result is fed back to that proxy.
        ShadowActivity proxy = shadowOf(Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get());
        Intent picker = proxy.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        proxy.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        idle();
        JSONObject state = new JSONArray(page.reply(chosen).getString("data")).getJSONObject(0);
        assertEquals(big.getPath(), state.getString("filePath"));
        // 9 bytes against maxFileSize 5 gives state 2.
        assertEquals(2, state.getInt("state"));

        String cancelled = page.exec("UploadPlugin", "openFileChoose", "{}");
        proxy = shadowOf(Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get());
        proxy.receiveResult(proxy.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled picker is answered 10007.
        assertEquals(10007, page.reply(cancelled).getInt("code"));
    }

    @Test
    public void openFileUploadOpensTheTaskScreenWhichListsAndCancelsTasks() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        // With enableBreakPoint false, the screen's upload is expected to post a form to the given
        // URL, which the enqueued response answers.
        assertEquals(10000, page.reply(page.exec("UploadPlugin", "openFileUpload", "{\"enableBreakPoint\":false,\"url\":\""
                + server.url("/files") + "\"}")).getInt("code"));
        UploadTaskActivity screen = Robolectric.buildActivity(UploadTaskActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.btn_cancel).performClick();
        // Pressing cancel with nothing selected only shows a toast.
        assertEquals("请先选择任务", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_select_file).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("f.txt", "0123456789"))));
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // Polls for up to about 3 s until the adapter lists the task with uploadStatus 2.
        for (int i = 0; i < 300 && (list.getAdapter().getCount() == 0
                || ((UploadTaskListAdapter) list.getAdapter()).getItem(0).getUploadStatus() != 2); i++) {
            Thread.sleep(10);
            idle();
        }
        // populateItems lays out the ListView's rows so that getChildAt can find them.
        shadowOf(list).populateItems();
        assertEquals("f.txt", ((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        assertEquals("上传完成", ((TextView) list.getChildAt(0).findViewById(R.id.state)).getText().toString());
        assertEquals("已添加1个文件，共10B", ((TextView) screen.findViewById(R.id.tv_fileinfo)).getText().toString());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("filename=\"f.txt\""));

        // Selecting all and then cancelling empties the list, resets the summary line and leaves
        // the manager with no tasks.
        screen.findViewById(R.id.btn_all_select).performClick();
        screen.findViewById(R.id.btn_cancel).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("已添加0个文件，共0B", ((TextView) screen.findViewById(R.id.tv_fileinfo)).getText().toString());
        assertTrue(UploadManager.getInstance().getTasks().isEmpty());
    }
}
