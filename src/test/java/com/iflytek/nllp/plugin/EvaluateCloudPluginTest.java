/*
 * Tests the EvaluateCloudPlugin record and stopRecord actions end to end on a Robolectric activity
 * and read back every reply the plugin sent on a callback id. Each test queues a call with
 * page.exec, waits with await until a wanted callbackType appears, and then checks the order of
 * callback types, the XML score in the result and the WAV file the plugin saved. The setUp order
 * matters: the activity and Page are made first, then voice(8000) runs, then the record folder is
 * created. Denying or granting RECORD_AUDIO and replacing the ShadowAudioRecord source change how
 * the same action behaves.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.nllp.Const.Constant;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.iflytek.plugin.speech.Speaking.await;
import static com.iflytek.plugin.speech.Speaking.container;
import static com.iflytek.plugin.speech.Speaking.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EvaluateCloudPluginTest {

    /**
     * A JSON prefix that ends right after the recordTime key, so each caller appends a quoted
     * value and the closing brace; for example RECORD + "\"500\"}" asks for 500.
     */
    private static final String RECORD = "{\"category\":\"read_sentence\",\"group\":\"psc\",\"resId\":\"你好\","
            + "\"audioName\":\"lesson1.wav\",\"recordTime\":";

    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() {
        activity = container(true).get();
        page = new Page(activity);
        voice(8000);
        // the main activity makes the record folder when it starts
        new File(Constant.ISE_RECORD_DIR).mkdirs();
    }

    /**
     * The callbackType of each reply (an error's text for an error)
     */
    private List<String> callbacks(String callbackId) {
        // Replies keep the order they were sent in, so the returned list can be compared position
        // by position, such as the first three entries being method_invoke, start, volumeChanged.
        List<String> types = new ArrayList<>();
        try {
            for (JSONObject reply : page.replies(callbackId)) {
                String data = reply.getString("data");
                // A success reply's data is a JSON object text and gives its callbackType; an
                // error reply's data is plain text, so a data value not starting with "{" is added
                // as it is and await can match the error message.
                types.add(data.startsWith("{") ? new JSONObject(data).getString("callbackType") : data);
            }
        } catch (JSONException e) {
            // A malformed reply fails the running assertion instead of being skipped, so a broken
            // callback can't make await loop until it times out.
            throw new AssertionError(e);
        }
        return types;
    }

    private static byte[] savedWav() throws Exception {
        // The saved file is named by the audioName in RECORD and is looked for under
        // Constant.ISE_RECORD_DIR.
        byte[] wav = Files.readAllBytes(new File(Constant.ISE_RECORD_DIR, "lesson1.wav").toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        // A 44-byte WAV header keeps the data length as a little-endian int at offset 40; a
        // 3244-byte file must hold 3200 there.
        assertEquals(wav.length - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // More than 3200 data bytes after the header means real audio was written, not only a
        // header.
        assertTrue(wav.length > 44 + 3200);
        return wav;
    }

    @Test
    public void recordingReportsStartVolumeEndAndTheScoredReadingAndSavesIt() throws Exception {
        String id = page.exec("EvaluateCloudPlugin", "record", RECORD + "\"500\"}");
        await("the result", () -> callbacks(id).contains("result"));

        List<String> callbacks = callbacks(id);
        // Only the first three and last two entries are checked, because the number of
        // volumeChanged replies in between depends on timing.
        assertEquals("[method_invoke, start, volumeChanged]", callbacks.subList(0, 3).toString());
        assertEquals("[end, result]", callbacks.subList(callbacks.size() - 2, callbacks.size()).toString());
        String xml = new JSONObject(page.reply(id).getString("data")).getString("xmlString");
        assertTrue(xml, xml.contains("<read_sentence content=\"你好\"") && xml.contains("total_score="));
        savedWav();

        // A stopRecord after the recording has already ended still answers method_invoke with
        // isSuccess "1".
        JSONObject stopped = page.reply(page.exec("EvaluateCloudPlugin", "stopRecord", "{}"));
        assertEquals("{\"callbackType\":\"method_invoke\",\"isSuccess\":\"1\"}", stopped.getString("data"));
    }

    @Test
    public void stoppingSavesTheRecordingAndTakesTheResult() throws Exception {
        // A 10000 recordTime keeps the recording running, so only stopRecord can end it in this
        // test.
        String id = page.exec("EvaluateCloudPlugin", "record", RECORD + "\"10000\"}");
        await("speech", () -> callbacks(id).contains("volumeChanged"));
        // Lets more audio reach the recorder after the first volume change, so the WAV passes the
        // 3200-byte check in savedWav.
        Thread.sleep(200);

        String stop = page.exec("EvaluateCloudPlugin", "stopRecord", "{}");
        // The WAV is checked before the result arrives, so it must already be written when the
        // stopRecord call returns.
        savedWav();
        await("the result", () -> callbacks(stop).contains("result"));
        // The result is delivered on the stopRecord callback id and not the record one, right
        // after its method_invoke.
        assertEquals("[method_invoke, result]", callbacks(stop).toString());
        assertTrue(new JSONObject(page.reply(stop).getString("data")).getString("xmlString").contains("content=\"你好\""));
    }

    @Test
    public void recordsWithoutAnAudioName() throws Exception {
        String id = page.exec("EvaluateCloudPlugin", "record", RECORD.replace("\"audioName\":\"lesson1.wav\",", "") + "\"500\"}");
        await("the result", () -> callbacks(id).contains("result"));
        // Without audioName the call still starts and scores; the WAV is not checked here.
        assertEquals("[method_invoke, start]", callbacks(id).subList(0, 2).toString());
    }

    @Test
    public void refusesWithoutMicrophoneAndReportsAnEmptyResult() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, the first reply is a refusal with code 20006 and the activity
        // asks for that permission.
        JSONObject refused = page.reply(page.exec("EvaluateCloudPlugin", "record", RECORD + "\"500\"}"));
        assertEquals("{\"code\":20006,\"data\":\"录音未授权\",\"status\":0}", refused.toString());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A source that reads 0 bytes each time gives the recorder no audio, so there is nothing
        // to score.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        String id = page.exec("EvaluateCloudPlugin", "record", RECORD + "\"200\"}");
        await("the error", () -> callbacks(id).contains("解析结果为空"));
        // Empty audio ends in a plain-text error reply with code -1 and not in a result.
        assertEquals("{\"code\":-1,\"data\":\"解析结果为空\",\"status\":0}", page.reply(id).toString());
    }
}
