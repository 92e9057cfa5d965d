/*
 * Runs the same page-level speech scenarios against PscEvaluatePlugin and SpeechPlugin, which the
 * parameterized runner selects in turn. The scenarios cover dictation (startIat/stopIat),
 * evaluation (startIse/stopIse) and synthesis (startTts, pause, resume, stop), including saving
 * audio to files. Each test gets a fresh MainWebActivity with microphone permission and an
 * 8000-amplitude tone. exec sends an action to the current plugin and returns its callback id, and
 * the replies under that id are polled through Speaking.await while the main looper runs.
 * Recognition results are injected through ShadowSpeechRecognizer, and written files are read only
 * after their AudioProcessor threads have been joined.
 */
package com.iflytek.plugin.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.mobilex.recorder.RecordingAndPlaybackTest;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.nllp.plugin.PscEvaluatePlugin;
import com.iflytek.nllp.plugin.PscHydraEvaluator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static com.iflytek.hydra.framework.Page.idle;
import static com.iflytek.plugin.speech.Speaking.await;
import static com.iflytek.plugin.speech.Speaking.join;
import static com.iflytek.plugin.speech.Speaking.threads;
import static com.iflytek.plugin.speech.Speaking.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's dictation, evaluation and synthesis through each of the two speech plugins
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowPathSharedMemory.class)
public class SpeechPluginsTest {

    /**
     * {0} puts the plugin name into each test's display name; the class in the second slot reaches
     * the constructor as pluginClass.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> plugins() {
        return Arrays.asList(new Object[]{"PscEvaluatePlugin", PscEvaluatePlugin.class},
                new Object[]{"SpeechPlugin", SpeechPlugin.class});
    }

    private final String plugin;
    private final Class<?> pluginClass;
    private ActivityController<MainWebActivity> controller;
    private MainWebActivity activity;
    private Page page;

    public SpeechPluginsTest(String plugin, Class<?> pluginClass) {
        this.plugin = plugin;
        this.pluginClass = pluginClass;
    }

    @Before
    public void setUp() {
        controller = Speaking.container(true);
        activity = controller.get();
        page = new Page(activity);
        voice(8000);
    }

    // The result broadcasts reach every engine still alive
    @After
    public void tearDown() {
        // Taking the activity through pause, stop and destroy ends it before the next test builds
        // another.
        controller.pause().stop().destroy();
    }

    private String exec(String action, String parameters) {
        return page.exec(plugin, action, parameters);
    }

    /**
     * The final reply to a call, null while there is none
     */
    private JSONObject done(String callbackId) {
        // A reply with status 0 is the final one, and replies with any other status are progress
        // events. This returns the first final reply in arrival order.
        for (JSONObject reply : replies(callbackId)) {
            if (reply.optInt("status") == 0) {
                return reply;
            }
        }
        return null;
    }

    private boolean has(String callbackId, String event) {
        // A reply's data is a JSON string inside JSON, so in toString the quotes around event
        // appear backslash-escaped; the search therefore looks for the escaped form of
        // "event":"name".
        return replies(callbackId).toString().contains("\\\"event\\\":\\\"" + event + "\\\"");
    }

    private List<JSONObject> replies(String callbackId) {
        try {
            return page.replies(callbackId);
        } catch (JSONException e) {
            // The checked parse exception is turned into a test failure, so the helper can be used
            // inside the lambdas handed to await.
            throw new AssertionError(e);
        }
    }

    private static JSONObject data(JSONObject reply) throws JSONException {
        // The data field is itself JSON text, so it is parsed a second time.
        return new JSONObject(reply.getString("data"));
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Callers first await getLatestSpeechRecognizer being non-null before using this.
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle texts(String... texts) {
        Bundle bundle = new Bundle();
        // Results go under RESULTS_RECOGNITION as a string list; calling texts with no arguments
        // gives an empty list.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    private void answerMicrophoneRequest(int grant) {
        // To ask for the microphone, the plugin starts a HydraProxyActivity. The test builds that
        // activity from the started intent and answers the request code it recorded with the given
        // grant. It then idles the main looper so the plugin's callback runs.
        HydraProxyActivity proxy = Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        proxy.onRequestPermissionsResult(shadowOf(proxy).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{grant});
        idle();
    }

    @Test
    public void dictationHandsWhatWasHeardToTheRecognizerAndSavesTheAudio() throws Exception {
        // isSaveFile asks for an audio copy named iat.pcm, which is expected under
        // ROOT_PATH/speech.
        String id = exec("startIat", "{\"isSaveFile\":true,\"audioPath\":\"iat.pcm\",\"supportFix\":true}");
        // Both events come from the tone on the microphone. stopIat answers 10000 at once, and
        // only after that is the recognizer expected to have received its intent.
        await("speech", () -> has(id, "onBeginOfSpeech") && has(id, "onVolumeChanged"));
        assertEquals(10000, page.reply(exec("stopIat", "{}")).getInt("code"));
        await("the recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && recognizer().getLastRecognizerIntent() != null);

        // A partial result and then a final one are injected. The partial shows up in a progress
        // reply; the final one arrives in the status-0 reply together with the saved file path.
        recognizer().triggerOnPartialResults(texts("你"));
        recognizer().triggerOnResults(texts("你好"));
        idle();
        assertTrue(page.replies(id).toString().contains("\\\"result\\\":\\\"你\\\""));
        JSONObject result = data(done(id));
        assertEquals("你好", result.getString("result"));
        assertEquals(HydraConstants.ROOT_PATH + "speech/iat.pcm", result.getString("audioPath"));
        assertTrue(new File(result.getString("audioPath")).length() > 0);
    }

    @Test
    public void evaluationScoresTheReadingAndSavesItInEachFormat() throws Exception {
        // The permission is withdrawn so the first session has to ask for it. Later sessions find
        // it already granted from that first session's grant.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // {format saved, retry}; a session that saves nothing comes between
        String[][] sessions = {{"mp3", "true"}, {null, "false"}, {"wav", "false"}, {"aac", "true"}, {"pcm", "false"}};
        for (String[] session : sessions) {
            // The snapshot is taken before startIse, so join waits only for the processor this
            // session starts.
            Set<Thread> processors = threads("AudioProcessor");
            // With no format, the path becomes ise.null, but isSaveFile is then false and the
            // reply must carry no audioPath.
            String id = exec("startIse", "{\"isSaveFile\":" + (session[0] != null) + ",\"savePath\":\"ise." + session[0]
                    + "\",\"retry\":" + session[1] + ",\"speechParams\":{\"content\":\"你好\"}}");
            if ("mp3".equals(session[0])) {
                // the first session waits for the user to allow the microphone
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
                answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);
            }
            // A real-time pause after the first volume event lets recording continue before
            // stopIse, so each saved format exceeds 1000 bytes.
            await("speech", () -> has(id, "onVolumeChanged"));
            Thread.sleep(300);
            exec("stopIse", "{}");
            await("the result", () -> done(id) != null);
            // The file is read only after the session's processor thread has ended.
            join("AudioProcessor", processors);

            JSONObject result = data(done(id));
            assertTrue(result.getString("result"), result.getString("result").contains("content=\"你好\""));
            assertTrue(result.getString("result").contains("is_rejected=\"false\""));
            if (session[0] == null) {
                assertFalse(result.has("audioPath"));
                continue;
            }
            assertEquals(HydraConstants.ROOT_PATH + "speech/ise." + session[0], result.getString("audioPath"));
            byte[] file = Files.readAllBytes(new File(result.getString("audioPath")).toPath());
            // MP3 starts with an 11-bit frame sync: a 0xFF byte, then the top three bits of the
            // next byte set.
            if (session[0].equals("mp3")) {
                assertTrue((file[0] & 0xff) == 0xff && (file[1] & 0xe0) == 0xe0);
            } else if (session[0].equals("wav")) {
                assertEquals("RIFF", new String(file, 0, 4));
                // The WAV header is 44 bytes long, and the little-endian data size at offset 40
                // must equal the number of bytes that follow it.
                assertEquals(file.length - 44, ByteBuffer.wrap(file, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            } else if (session[0].equals("aac")) {
                // AAC starts with an ADTS header whose first two bytes are 0xFFF1.
                assertTrue((file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xf1);
            }
            assertTrue(session[0] + " " + file.length, file.length > 1000);
        }
    }

    @Test
    public void aMicrophoneGrantStartsOnlyTheSessionThatAskedForIt() throws Exception {
        // The bystander is a stopTts call on the other plugin, whose single reply exists before
        // the microphone request is made.
        String other = plugin.equals("SpeechPlugin") ? "PscEvaluatePlugin" : "SpeechPlugin";
        String bystander = page.exec(other, "stopTts", "{}");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, startIat requests it instead of recording. The shadow grant
        // is made before answering, so the recording can actually open.
        String id = exec("startIat", "{}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);

        await("speech", () -> has(id, "onBeginOfSpeech"));
        exec("stopIat", "{}");
        await("the recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && recognizer().getLastRecognizerIntent() != null);
        recognizer().triggerOnResults(texts("你好"));
        idle();
        assertEquals("你好", data(done(id)).getString("result"));
        // The grant must start only the startIat that asked for it; the other plugin's call still
        // has exactly one reply.
        assertEquals(1, replies(bystander).size());
    }

    @Test
    public void speakingPausesResumesAndStops() throws Exception {
        String id = exec("startTts", "{\"speechParams\":{\"content\":\"你好世界\"}}");
        await("speaking", () -> has(id, "onSpeakBegin"));
        // pauseTts and resumeTts answer 10000 immediately, while the paused and resumed events
        // arrive under the startTts id.
        assertEquals(10000, page.reply(exec("pauseTts", "{}")).getInt("code"));
        await("paused", () -> has(id, "onSpeakPaused"));
        assertEquals(10000, page.reply(exec("resumeTts", "{}")).getInt("code"));
        await("done", () -> done(id) != null);
        assertTrue(has(id, "onSpeakResumed"));
        // A playPercent of 100 shows the whole text was played after resuming.
        assertTrue(page.replies(id).toString().contains("\\\"playPercent\\\":100"));
        assertEquals("onCompleted", data(done(id)).getString("event"));

        String stopped = exec("startTts", "{\"speechParams\":{\"content\":\"你好\"}}");
        await("speaking", () -> has(stopped, "onSpeakBegin"));
        assertEquals(10000, page.reply(exec("stopTts", "{}")).getInt("code"));
        // After stopTts, no status-0 reply may follow; the 600 ms wait and idle give any late
        // completion time to arrive before the check.
        Thread.sleep(600);
        idle();
        assertNull(done(stopped));
    }

    @Test
    public void speakingToAFileRepliesWithTheFile() throws Exception {
        // Speaking aloud and then stopping comes first, so the file synthesis follows a synthesis
        // that was stopped midway.
        String before = exec("startTts", "{\"speechParams\":{\"content\":\"你好\"}}");
        await("speaking", () -> has(before, "onSpeakBegin"));
        exec("stopTts", "{}");

        Set<Thread> processors = threads("AudioProcessor");
        String id = exec("startTts", "{\"isSaveFile\":true,\"audioPath\":\"tts.wav\",\"speechParams\":{\"content\":\"你好\"}}");
        await("done", () -> done(id) != null);
        join("AudioProcessor", processors);
        JSONObject completed = data(done(id));
        assertEquals("onCompleted", completed.getString("event"));
        assertEquals(HydraConstants.ROOT_PATH + "speech/tts.wav", completed.getString("audioPath"));
        // The expected length is 44 + 2·4000·2 = 16044 bytes: 250 ms at 16 kHz is 4000 samples per
        // character, at 2 bytes each, plus the WAV header.
        byte[] wav = Files.readAllBytes(new File(completed.getString("audioPath")).toPath());
        // two characters of 250 ms at 16 kHz, 16 bits
        assertEquals(44 + 2 * 4000 * 2, wav.length);

        // speaking aloud afterwards is not taken for speaking to that file
        String after = exec("startTts", "{\"speechParams\":{\"content\":\"你好\"}}");
        await("speaking", () -> has(after, "onSpeakBegin"));
        // pauseTts succeeding shows that this call counts as speaking aloud, not as the earlier
        // file synthesis.
        assertEquals(10000, page.reply(exec("pauseTts", "{}")).getInt("code"));
        exec("stopTts", "{}");
    }

    @Test
    public void refusesOutsideStorageWhenIdleWithoutTextAndWithoutMicrophone() throws Exception {
        // An absolute savePath outside the app's storage is refused with 20003, and data names the
        // parameter.
        JSONObject outside = page.reply(exec("startIse", "{\"isSaveFile\":true,\"savePath\":\"/data/ise.mp3\"}"));
        assertEquals(20003, outside.getInt("code"));
        assertEquals("参数savePath的值无效", outside.getString("data"));

        // Pausing with nothing playing is answered 70054.
        JSONObject idle = page.reply(exec("pauseTts", "{}"));
        assertEquals(70054, idle.getInt("code"));
        assertEquals("语音合成错误: 当前没有正在播放的语音", idle.getString("data"));

        String unheard = exec("startIat", "{}");
        await("speech", () -> has(unheard, "onVolumeChanged"));
        exec("stopIat", "{}");
        await("the recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && recognizer().getLastRecognizerIntent() != null);
        // An empty result list ends dictation with 50007 as its final reply.
        recognizer().triggerOnResults(texts());
        idle();
        assertEquals("{\"code\":50007,\"data\":\"语音识别结果为空\",\"status\":0}", page.reply(unheard).toString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String denied = exec("startIat", "{}");
        // Denying the permission in the proxy ends the call with 60001 and status 0.
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        assertEquals("{\"code\":60001,\"data\":\"没有录音权限\",\"status\":0}", page.reply(denied).toString());
    }

    @Test
    public void speakingToAFileWritesTheFileThatCallNames() throws Exception {
        // an evaluation refused the microphone leaves its processor waiting
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        exec("startIse", "{\"isSaveFile\":true,\"savePath\":\"ise.wav\",\"speechParams\":{\"content\":\"你好\"}}");
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        // The snapshot is taken after the refused evaluation, so its waiting processor counts as
        // old and join does not wait on it.
        Set<Thread> processors = threads("AudioProcessor");
        String id = exec("startTts", "{\"isSaveFile\":true,\"audioPath\":\"tts2.wav\",\"speechParams\":{\"content\":\"你好\"}}");
        await("done", () -> done(id) != null);
        join("AudioProcessor", processors);
        assertEquals(HydraConstants.ROOT_PATH + "speech/tts2.wav", data(done(id)).getString("audioPath"));
        // The written file must be the one this call named, tts2.wav rather than ise.wav, and it
        // must hold the same 16044 bytes.
        assertEquals(44 + 2 * 4000 * 2, new File(HydraConstants.ROOT_PATH + "speech/tts2.wav").length());
    }

    @Test
    @Config(shadows = RecordingAndPlaybackTest.ShadowMicrophoneWithout16kHz.class)
    public void anEvaluationWhoseMicrophoneWontStartEndsInAnError() throws Exception {
        // With ShadowMicrophoneWithout16kHz in place, the reply to startIse is already final
        // (status 0) with 70052, even though retry is true and the looper has not been pumped.
        String id = exec("startIse", "{\"retry\":true,\"speechParams\":{\"content\":\"你好\"}}");
        assertEquals(70052, page.reply(id).getInt("code"));
        assertEquals(0, page.reply(id).getInt("status"));
    }

    @Test
    public void anEvaluationAfterOneRefusedTheMicrophoneSavesWhereItSays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String denied = exec("startIse", "{\"speechParams\":{\"content\":\"你好\"}}");
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        // The refused evaluation ends with 60001, and the next evaluation must still record and
        // save to the path it names.
        assertEquals(60001, page.reply(denied).getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Set<Thread> processors = threads("AudioProcessor");
        String id = exec("startIse", "{\"isSaveFile\":true,\"savePath\":\"again.wav\",\"retry\":false,\"speechParams\":{\"content\":\"你好\"}}");
        await("speech", () -> has(id, "onVolumeChanged"));
        exec("stopIse", "{}");
        await("the result", () -> done(id) != null);
        join("AudioProcessor", processors);
        // More than 1000 bytes shows that audio really reached again.wav.
        assertTrue(new File(data(done(id)).getString("audioPath")).length() > 1000);
    }

    @Test
    public void aSecondSynthesisRefusedWhileSpeakingLeavesTheFirstAsItWas() throws Exception {
        String id = exec("startTts", "{\"speechParams\":{\"content\":\"你好世界\"}}");
        await("speaking", () -> has(id, "onSpeakBegin"));
        String refused = exec("startTts", "{\"isSaveFile\":true,\"audioPath\":\"tts.wav\",\"speechParams\":{\"content\":\"你好\"}}");
        // A second startTts while the first is speaking is refused with 70055. The first then
        // still pauses, resumes and finishes without an audioPath, so the refused call's file
        // request did not carry over.
        assertEquals(70055, page.reply(refused).getInt("code"));
        assertEquals(10000, page.reply(exec("pauseTts", "{}")).getInt("code"));
        exec("resumeTts", "{}");
        await("done", () -> done(id) != null);
        assertFalse(data(done(id)).has("audioPath"));
    }

    @Test
    public void stoppingAnEvaluationWithoutRetryStopsTheEngineItRunsOn() throws Exception {
        // The evaluator is created before the other plugin's runs. Each EvaluateCloudPlugin record
        // call replaces it, so startIse and stopIse must act on whichever instance is current.
        PscHydraEvaluator.getInstance();
        // evaluations of the other plugin, in version 2 then 1, make the evaluator anew
        for (int version = 2; version > 0; version--) {
            String cloud = page.exec("EvaluateCloudPlugin", "record", "{\"category\":\"read_sentence\",\"group\":\"psc\","
                    + "\"resId\":\"你好\",\"recordTime\":\"200\",\"iseVersion\":" + version + "}");
            // The cloud evaluation is complete once one of its replies carries xmlString.
            await("the result", () -> replies(cloud).toString().contains("xmlString"));
        }
        String id = exec("startIse", "{\"retry\":false,\"speechParams\":{\"content\":\"你好\"}}");
        await("speech", () -> has(id, "onVolumeChanged"));
        // stopIse answering 10000 and then delivering a result shows that the stop reached the
        // engine this evaluation runs on.
        assertEquals(10000, page.reply(exec("stopIse", "{}")).getInt("code"));
        await("the result", () -> done(id) != null);
        assertTrue(data(done(id)).getString("result").contains("content=\"你好\""));
    }
}
