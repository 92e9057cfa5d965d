/*
 * Bridges JavaScript calls from the Hydra web engine to three speech features: dictation
 * (startIat/stopIat), pronunciation evaluation (startIse/stopIse) and text-to-speech (startTts
 * plus pause, resume and stop). Each start call runs its JSON through parseArgs into a SpeechParam
 * and stores it, together with the JsMessage, in fields. The recording paths then check the
 * record-audio permission, and the session starts with a new inner listener. The listeners read
 * those shared fields at callback time and stream events back as running results, ending with one
 * final success or an error. When audio is saved, an AudioProcessor thread receives begin, data
 * and end messages in that order, and a page change tears every session down.
 */
package com.iflytek.plugin.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.croods.speech.SpeechManager;
import com.iflytek.croods.speech.SpeechParam;
import com.iflytek.croods.speech.SpeechUtils;
import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.recorder.VolumeUtil;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.ManifestUtils;
import com.iflytek.plugin.speech.entity.SpeechResponse;
import com.iflytek.plugin.speech.entity.SynthesizeResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音组件，提供语音功能。提供语音输入功能，以及语音输入结果回调
 * 提供语音音频文件录制功能，以及录制结果回调
 */
public class SpeechPlugin extends HydraPlugin {
    /**
     * Used as the log tag for every UnicLog call here.
     */
    private static final String PLUGIN_NAME = "SpeechPlugin";
    /**
     * 记录录音权限申请的requestCode
     * 9530
     */
    private static final int RECORD_PERMS_REQUEST_CODE = 9530;
    /**
     * Base folder where bare file names and generated default names are placed; checkAndGetPath
     * resolves any name without a separator against it.
     */
    private static final String DEFAULT_SPEECH_DIR = HydraConstants.ROOT_PATH + "speech/";


    static {
        // Runs once when the class loads and maps each plugin error code to its string resource,
        // so that sendError with only a code (duplicate TTS, empty results) has a message to show.
        ErrorMessage.add(SysCode.DUPLICATE_IAT_TASK, R.string.duplicate_iat_task);
        ErrorMessage.add(SysCode.DUPLICATE_TTS_TASK, R.string.duplicate_tts_task);
        ErrorMessage.add(SysCode.NO_IAT_RESULT, R.string.no_iat_result);
        ErrorMessage.add(SysCode.IAT_ERROR, R.string.speech_error);
        ErrorMessage.add(SysCode.ISE_ERROR, R.string.ise_error);
        ErrorMessage.add(SysCode.NO_ISE_RESULT, R.string.no_ise_result);
        ErrorMessage.add(SysCode.TTS_ERROR, R.string.tts_error);
    }

    /**
     * 临时保存语音录制文件
     */
    private String mIseSavePath;
    /**
     * Output file of the current dictation or synthesis, or null when nothing is being saved;
     * pauseTts and resumeTts refuse to act while it is non-null, and onCompleted reads it when the
     * callback fires.
     */
    private String mSavePath;
    /**
     * Parameters of the last start call; onRequestPermissionsResult reuses them to start the
     * session once the user grants access.
     */
    private SpeechParam mSpeechParam;
    /**
     * The message every listener callback answers; each start call replaces it, and its action
     * decides which session a permission grant starts.
     */
    private JsMessage mJsMessage;
    /**
     * Last volume percentage sent to JavaScript; a volume event goes out only when a new reading
     * differs from it.
     */
    private int mVolume;
    /**
     * Chosen per startIat; when true, results are parsed with parseFixedResult against mIatResult
     * instead of chunk by chunk.
     */
    private boolean mIsSupportFix = false;
    /**
     * Background audio writer shared by synthesis and evaluation; only startTts and startIse
     * create it, and the listeners message it without a null check.
     */
    private AudioProcessor mProcessor;
    /**
     * Starts as true and is set by each startIse; it selects HydraEvaluator over SpeechManager and
     * decides which evaluator callbacks act, so stopIse before any startIse goes to
     * HydraEvaluator.
     */
    private boolean mIsRetry = true;
    /**
     * Insertion-ordered state that parseFixedResult fills across partial results; cleared at each
     * startIat and on page change.
     */
    private Map<String, String> mIatResult = new LinkedHashMap<>();

    /**
     * Initializes SpeechManager with the app id and extra parameters from manifest meta-data,
     * falling back to the SysCode defaults; a failure is only logged, and startIat and startIse
     * initialize again when the utility is missing.
     */
    public SpeechPlugin(HydraEngine hydraEngine) {
        super(hydraEngine);
        try {
            SpeechManager.getInstance().init(mContext,
                    ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID),
                    ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_PARAMS, ""));
        } catch (Exception e) {
            UnicLog.e(PLUGIN_NAME, e.getMessage());
        }
    }

    /**
     * 返回文件路径：speech/yyyyMMddHHmmss.pcm
     */
    private String getSavePath() {
        // The name is the current local time as fourteen digits (year to second) followed by .pcm.
        String fileName = new SimpleDateFormat(SysCode.DEAFULT_FORMAT).format(new Date()) + SysCode.AUDIO_FILE_FORMAT;
        return new File(DEFAULT_SPEECH_DIR, fileName).getAbsolutePath();
    }

    /**
     * 返回文件路径：speech/ise.mp3
     */
    private String getIseSavePath() {
        // Fixed name, so every evaluation that saves without a savePath writes to the same file.
        return new File(DEFAULT_SPEECH_DIR, "ise.mp3").getAbsolutePath();
    }

    /**
     * 开始录音：{"inputMode":"showSimpleUI", "engineType":"mixed", "resultType":"json", "asrMode":"continuous", "isSaveFile":true}
     * 结束录音：{"asrMode":"instant"}
     *
     * @throws JSONException
     */
    public void startIat(JsMessage jsMessage) throws JSONException {
        // Stored before any early return so that a later permission result can read its action.
        mJsMessage = jsMessage;
        // Cleared before the session starts so the fixed-result parser does not merge text from
        // the previous dictation.
        mIatResult.clear();
        mSpeechParam = parseArgs(mJsMessage.parameters);

        mIsSupportFix = mSpeechParam.isSupportFix();
        mSavePath = null;
        if (mSpeechParam.isSaveFile()) {
            // parseArgs has already put a default or the caller's audioPath here whenever
            // isSaveFile is set, so the argument is non-null; a null result means an absolute path
            // outside the sdcard.
            mSavePath = checkAndGetPath(mSpeechParam.getAudioPath());
            if (TextUtils.isEmpty(mSavePath)) {
                sendError(jsMessage, 20003, "audioPath");
                return;
            }
            // The resolved absolute path is written back so the engine records into the same file
            // that the final result reports.
            mSpeechParam.setAudioPath(mSavePath);
        }
        // Initializes again when no utility exists or its service is not installed, with the same
        // meta-data the constructor uses.
        if (SpeechUtility.getUtility() == null || !SpeechUtility.getUtility().checkServiceInstalled()) {
            SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID),
                    ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_PARAMS, ""));
        }

        // Without the permission nothing is sent back yet; onRequestPermissionsResult later starts
        // the session from mSpeechParam or reports the denial.
        if (!hasPermission()) {
            //  开始申请权限
            //  申请结果在@onRequestPermissionResult中回调
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
            return;
        }

        // A new listener per session; it reads the plugin fields rather than values captured here.
        SpeechManager.getInstance().startIat(new MyRecognizerListener(), mSpeechParam);
    }

    /**
     * Resolves a requested file location: a value without a separator becomes DEFAULT_SPEECH_DIR
     * plus that name, and any other value is accepted only when its canonical form lies under
     * HydraConstants.SDCARD_PATH, otherwise null. For example, "a.pcm" becomes the speech folder
     * plus "a.pcm", while a path whose ".." segments lead outside the sdcard gives null. A null
     * argument throws NullPointerException.
     */
    private String checkAndGetPath(String path) {
        if (!path.contains(File.separator)) {
            return new File(DEFAULT_SPEECH_DIR, path).getAbsolutePath();
        }
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            String sdcardPath = new File(HydraConstants.SDCARD_PATH).getCanonicalPath();
            // The trailing separator stops sibling folders from matching: with an sdcard path of
            // /x/sd, the file /x/sd2/f is rejected because it does not start with /x/sd/.
            String sdcardPrefix = sdcardPath.endsWith(File.separator) ? sdcardPath : sdcardPath + File.separator;
            if (!canonicalPath.startsWith(sdcardPrefix)) {
                return null;
            }
        } catch (IOException e) {
            // A failure to canonicalize either path is treated like an outside path.
            UnicLog.e(PLUGIN_NAME, e.getMessage());
            return null;
        }
        // Returns the path as the caller wrote it, not its canonical form.
        return path;
    }

    public void stopIat(JsMessage jsMessage) throws JSONException {
        // Success is answered even when no dictation was running; the final text still arrives
        // through the listener on the start message.
        if (SpeechManager.getInstance().isIatStart()) {
            SpeechManager.getInstance().stopIat();
        }
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 开始录音：{"inputMode":"showSimpleUI", "engineType":"mixed", "resultType":"json", "asrMode":"continuous", "sessionId":"sessionId",
     * "workflow":"session_begin|session_end", "savePath":"record_path", "strategy":1|2, "retry":true, "isSaveFile":true}
     * 结束录音：{"asrMode":"instant"}
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void startIse(final JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        // Unlike startTts, there is no check for a session already running, and the fields are
        // overwritten at once.
        mSpeechParam = parseArgs(jsMessage.parameters);
        boolean isSaveFile = mSpeechParam.isSaveFile();
        mIseSavePath = null;
        if (isSaveFile) {
            mIseSavePath = checkAndGetPath(mSpeechParam.getSavePath());
            if (TextUtils.isEmpty(mIseSavePath)) {
                sendError(jsMessage, 20003, "savePath");
                return;
            }
        }
        mIsRetry = mSpeechParam.isRetry();

        // As in startTts: a processor thread still alive was built with an earlier call's path, so
        // it is ended (3) and this call's path gets a new thread.
        if (mProcessor != null && mProcessor.isAlive()) {
            mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
        }
        // Built even when nothing is saved (null path, flag false), because the evaluator listener
        // sends messages to mProcessor without checking for null; the thread starts before the
        // permission check.
        mProcessor = new AudioProcessor(mIseSavePath, isSaveFile);
        mProcessor.start();

        // Only a missing utility triggers initialization here, unlike startIat, which also checks
        // the installed service.
        if (SpeechUtility.getUtility() == null) {
            SpeechManager.getInstance().init(mContext,
                    ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID),
                    ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_PARAMS, ""));
        }

        if (!hasPermission()) {
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
            return;
        }

        // With retry on, HydraEvaluator drives recording and reports through the onRecord
        // callbacks; otherwise SpeechManager's evaluator reports through the speech callbacks.
        if (mIsRetry) {
            HydraEvaluator.getInstance().startEvaluating(new MyEvaluatorListener(), mSpeechParam);
        } else {
            SpeechManager.getInstance().startIse(new MyEvaluatorListener(), mSpeechParam);
        }
    }

    public void stopIse(JsMessage jsMessage) throws JSONException {
        // Stops the engine startIse chose: a session started with retry off runs on
        // SpeechManager's.
        if (mIsRetry) {
            HydraEvaluator.getInstance().stopEvaluating();
        } else {
            SpeechManager.getInstance().stopIse();
        }
        sendResult(jsMessage, JsResult.success());
    }


    /**
     * Deserializes the JSON into a SpeechParam and normalizes both file fields on isSaveFile
     * alone. When saving, an empty savePath becomes the speech folder plus "ise.mp3" and an empty
     * audioPath becomes a timestamped .pcm name; when not saving, both become null. For example,
     * {"isSaveFile":true} yields both defaults, and {"isSaveFile":false,"audioPath":"a.pcm"}
     * yields null for both.
     */
    private SpeechParam parseArgs(JSONObject jsonObject) {
        SpeechParam speechParam = JsonUtil.fromJson(jsonObject.toString(), SpeechParam.class);
        String savePath = speechParam.getSavePath();
        String iseSavePath = TextUtils.isEmpty(savePath) ? getIseSavePath() : savePath;
        String audioPath = speechParam.getAudioPath();
        String ttsSavePath = TextUtils.isEmpty(audioPath) ? getSavePath() : audioPath;
        speechParam.setAudioPath(!speechParam.isSaveFile() ? null : ttsSavePath);
        speechParam.setSavePath(!speechParam.isSaveFile() ? null : iseSavePath);
        return speechParam;
    }


    /**
     * Shared by dictation and evaluation; a null message drops the event.
     */
    private void callbackIatListener(JsMessage jsMessage, Integer volume, String event, String result, String audioPath, boolean isLast) {
        if (jsMessage == null) return;

        SpeechResponse speechResponse = new SpeechResponse();
        speechResponse.setVolum(volume);
        speechResponse.setEvent(event);

        speechResponse.setResult(result);
        speechResponse.setLast(isLast);
        speechResponse.setAudioPath(audioPath);
        if (isLast) {
            // The last result is sent with a plain success code as the final answer; every other
            // event goes out as running, so the JavaScript callback stays registered until the
            // last one.
            sendResult(jsMessage, JsResult.CODE_SUCCESS, JsonUtil.toJson(speechResponse));
        } else {
            sendResult(jsMessage, JsResult.running(JsonUtil.toJson(speechResponse)));
        }
    }

    /************ TTS部分 ******************/
    private void callbackTtsListener(JsMessage jsMessage, Integer percent, Integer beginPos, Integer endPos, String event, String info, String audioPath, boolean complete) {
        // The same three numbers fill either the buffer or the playback fields, depending on the
        // event name; other events leave them unset.
        if (jsMessage == null) return;
        SynthesizeResponse synthesizeResponse = new SynthesizeResponse();
        synthesizeResponse.setEvent(event);
        synthesizeResponse.setComplete(complete);
        if ("onBufferProgress".equals(event)) {
            synthesizeResponse.setBufferPercent(percent);
            synthesizeResponse.setBufferBeginPos(beginPos);
            synthesizeResponse.setBufferEndPos(endPos);
        } else if ("onSpeakProgress".equals(event)) {
            synthesizeResponse.setPlayPercent(percent);
            synthesizeResponse.setPlayBeginPos(beginPos);
            synthesizeResponse.setPlayEndPos(endPos);
        }
        synthesizeResponse.setInfo(info);
        synthesizeResponse.setAudioPath(audioPath);
        // complete selects the final success answer over a running update, as for dictation.
        if (complete) {
            sendResult(jsMessage, JsResult.CODE_SUCCESS, JsonUtil.toJson(synthesizeResponse));
        } else {
            sendResult(jsMessage, JsResult.running(JsonUtil.toJson(synthesizeResponse)));
        }
    }


    /**
     * tts, parma = {"text" : "测试语音播放！"}
     * @param jsMessage
     * @throws JSONException
     */
    public void startTts(JsMessage jsMessage) throws JSONException {
        mSpeechParam = parseArgs(jsMessage.parameters);

        // mSavePath and mJsMessage are replaced only after the duplicate check, so a rejected call
        // does not take over the file or the callbacks of the synthesis already running.
        if (SpeechManager.getInstance().isSpeaking()) {
            sendError(jsMessage, SysCode.DUPLICATE_TTS_TASK);
            return;
        }
        // With a synthesis already speaking, the call was rejected above, so from here this call
        // owns the shared fields.
        boolean isSaveFile = mSpeechParam.isSaveFile();
        mSavePath = null;
        if (isSaveFile) {
            mSavePath = checkAndGetPath(mSpeechParam.getAudioPath());
            if (TextUtils.isEmpty(mSavePath)) {
                sendError(jsMessage, 20003, "audioPath");
                return;
            }
        }

        mJsMessage = jsMessage;
        MySynthesizerListener synthesizerListener = new MySynthesizerListener();
        // Only a call that saves needs the processor. A processor thread that is still alive was
        // built with an earlier call's path (a stopped synthesis, an evaluation), so it is ended
        // (3) and this call's path gets a new thread.
        if (isSaveFile) {
            if (mProcessor != null && mProcessor.isAlive()) {
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
            }
            mProcessor = new AudioProcessor(mSavePath, isSaveFile);
            mProcessor.start();
        }
        if (isSaveFile) {
            // 1：开始写入音频
            mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
        }
        // Callbacks arrive on synthesizerListener, which answers mJsMessage, now this call's
        // message.
        SpeechManager.getInstance().startSpeak(synthesizerListener, mSpeechParam);
    }

    /**
     * 暂停播放语音合成
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void pauseTts(JsMessage jsMessage) throws JSONException {
        // Refused with an idle message when nothing is playing.
        if (!SpeechSynthesizer.getSynthesizer().isSpeaking()) {
            sendError(jsMessage, SysCode.TTS_ERROR, mContext.getString(R.string.tts_error_idle));
            return;
        }
        // A synthesis that saves to a file cannot be paused.
        if (mSavePath != null) {
            sendError(jsMessage, SysCode.TTS_ERROR, mContext.getString(R.string.tts_error_operate));
            return;
        }
        SpeechManager.getInstance().pauseSpeak();
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 继续播放语音合成
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void resumeTts(JsMessage jsMessage) throws JSONException {
        if (!SpeechSynthesizer.getSynthesizer().isSpeaking()) {
            sendError(jsMessage, SysCode.TTS_ERROR, mContext.getString(R.string.tts_error_idle));
            return;
        }

        // Same rule as pauseTts: resuming is refused while the output is being saved.
        if (mSavePath != null) {
            sendError(jsMessage, SysCode.TTS_ERROR, mContext.getString(R.string.tts_error_operate));
            return;
        }

        SpeechManager.getInstance().resumeSpeak();
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 停止播放语音合成
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void stopTts(JsMessage jsMessage) throws JSONException {
        // Always answers success, whether or not a synthesis was running.
        SpeechManager.getInstance().stopSpeak();
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * TTS监听器
     */
    private class MySynthesizerListener implements SynthesizerListener {

        @Override
        public void onSpeakBegin() {
            UnicLog.i(PLUGIN_NAME, "开始播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakBegin", null, null, false);
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            callbackTtsListener(mJsMessage, percent, beginPos, endPos, "onBufferProgress", info, null, false);
        }

        @Override
        public void onSpeakPaused() {
            UnicLog.i(PLUGIN_NAME, "暂停播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakPaused", null, null, false);
        }

        @Override
        public void onSpeakResumed() {
            UnicLog.i(PLUGIN_NAME, "继续播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakResumed", null, null, false);
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            callbackTtsListener(mJsMessage, percent, beginPos, endPos, "onSpeakProgress", null, null, false);
        }

        @Override
        public void onCompleted(SpeechError error) {
            UnicLog.i(PLUGIN_NAME, "onCompleted");
            // The error is reported as "<code>,<description>" under TTS_ERROR.
            if (error != null) {
                sendError(mJsMessage, SysCode.TTS_ERROR, error.getErrorCode() + "," + error.getErrorDescription());
            } else {
                if (mSavePath != null) {
                    // The final answer waits until the processor has handled the end message, so
                    // the reported audioPath refers to a finished file.
                    mProcessor.sendEndSpeechMessage(new AudioProcessor.AudioProcessCallback() {
                        @Override
                        public void onComplete() {
                            callbackTtsListener(mJsMessage, null, null, null, "onCompleted", null, mSavePath, true);
                        }
                    });
                } else {
                    callbackTtsListener(mJsMessage, null, null, null, "onCompleted", null, null, true);
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            // Only a saving synthesis forwards audio; a missing buffer is skipped without an
            // error.
            if (mSavePath != null) {
                // 21001：合成音频数据
                if (21001 == eventType) {
                    byte[] buffer = bundle.getByteArray("buffer");
                    if (buffer == null)
                        return;
                    // 2：写入音频数据
                    mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, buffer);
                }
            }
            // 21002：播放结束
            if (21002 == eventType) {
                // Playback end is routed through the same completion path, with no error.
                onCompleted(null);
            }
        }
    }

    /********************* IAT部分 ********************/
    /**
     * iat听写监听器
     */
    private class MyRecognizerListener implements RecognizerListener {

        /**
         * Turns each recognition chunk into text and forwards it; only the last chunk ends the
         * exchange.
         */
        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            if (result != null) {
                // The fixed parser works on the accumulated mIatResult, while the plain parser
                // reads only this chunk's string.
                String text = mIsSupportFix ? SpeechUtils.parseFixedResult(mIatResult, result.getResultString()) : SpeechUtils.parseIatResult(result.getResultString());
                if (isLast) {
                    // Only the final result carries the saved file path; partial results send
                    // null.
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, mSavePath, true);
                } else {
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, null, false);
                }
            } else {
                // A null result is answered with NO_IAT_RESULT.
                sendError(mJsMessage, SysCode.NO_IAT_RESULT);
            }
        }

        @Override
        public void onError(SpeechError error) {
            // The error text is "<code>,<description>" from the engine.
            sendError(mJsMessage, SysCode.IAT_ERROR, error.getErrorCode() + "," + error.getErrorDescription());
        }

        @Override
        public void onBeginOfSpeech() {
            UnicLog.d(PLUGIN_NAME, "开始说话");
            // Reset so that the first reading after speech begins is compared against 0.
            mVolume = 0;
            callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
        }

        @Override
        public void onEndOfSpeech() {
            //此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            UnicLog.d(PLUGIN_NAME, "结束说话");
            // The end event reports volume 0 without changing mVolume.
            callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Scales the computed level so that 30 maps to 100 and truncates: a level of 15 gives
            // 50, and 7 gives 23 (23.33 cast down).
            int v = (int) (VolumeUtil.computeVolume(data, data.length) / 30.f * 100);
            if (v != mVolume) {
                mVolume = v;
                callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
            }
        }


        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            // 20001：会话id
            if (20001 == eventType) {
                // The session id is only logged.
                String sid = bundle.getString("session_id");
                UnicLog.d("IAT", bundle.toString() + "\n sid:" + sid);
            }
        }
    }

    /**
     * Serves both evaluation engines: with mIsRetry off only the speech callbacks (begin, end,
     * volume) act, and with it on only the onRecord callbacks act, while onResult and onError
     * handle both.
     */
    private class MyEvaluatorListener implements HydraEvaluator.HydraEvaluateListener {

        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
            UnicLog.d(PLUGIN_NAME, "onResult:isLast=" + isLast);
            if (evaluatorResult != null) {
                String resultString = evaluatorResult.getResultString();
                if (isLast) {
                    // The final result carries mIseSavePath, which is null when not saving.
                    callbackIatListener(mJsMessage, mVolume, "onResult", resultString, mIseSavePath, true);
                } else {
                    callbackIatListener(mJsMessage, mVolume, "onResult", resultString, null, false);
                }
            } else {
                sendError(mJsMessage, SysCode.NO_ISE_RESULT);
            }
        }

        @Override
        public void onError(SpeechError error) {
            UnicLog.d(PLUGIN_NAME, "error1:" + error.getPlainDescription(true));
            // With retry off, writing is closed and the error is final. With retry on, the first
            // error is sent as a running "onError" event and HydraEvaluator's flag is set, and a
            // later error with the flag set is final.
            if (!mIsRetry) {
                // 3：结束写入音频
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                sendError(mJsMessage, SysCode.ISE_ERROR, error.getErrorCode() + "," + error.getErrorDescription());
            } else if (HydraEvaluator.getInstance().hasError()) {
                sendError(mJsMessage, SysCode.ISE_ERROR, error.getErrorCode() + "," + error.getErrorDescription());
            } else {
                callbackIatListener(mJsMessage, mVolume, "onError", error.getErrorCode() + "," + error.getErrorDescription(), null, false);
                HydraEvaluator.getInstance().setHasError(true);
            }
        }

        @Override
        public void onBeginOfSpeech() {
            if (!mIsRetry) {
                UnicLog.d(PLUGIN_NAME, "开始说话");
                // Opens writing in the processor before any volume data arrives.
                mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
                mVolume = 0;
                callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
            }
        }

        @Override
        public void onEndOfSpeech() {
            //此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            if (!mIsRetry) {
                UnicLog.d(PLUGIN_NAME, "结束说话");
                // Closes writing; the result still arrives later through onResult.
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if (!mIsRetry) {
                // Raw audio goes to the processor before the volume is computed.
                mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, data);
                int v = (int) (VolumeUtil.computeVolume(data, data.length) / 30.f * 100);
                // Logs the engine's own volume value, not the computed percentage.
                UnicLog.d(PLUGIN_NAME, "onVolumeChanged=" + volume);
                if (v != mVolume) {
                    mVolume = v;
                    callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            if (20001 == eventType) {
                String sid = bundle.getString("session_id");
                UnicLog.d("ISE", bundle.toString() + "\n sid:" + sid);
            }
        }

        @Override
        public void onRecordStarted(boolean success) {
            if (mIsRetry) {
                UnicLog.d(PLUGIN_NAME, "开始说话");
                // The success argument is not checked; the begin message and event are sent either
                // way.
                mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
                mVolume = 0;
                callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
            }

        }

        @Override
        public void onRecordBuffer(byte[] data, int offset, int length) {
            if (mIsRetry) {
                // Same scaling as dictation: the whole data array is measured, and only a changed
                // percentage is sent.
                mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, data);
                int v = (int) (VolumeUtil.computeVolume(data, data.length) / 30.f * 100);
                UnicLog.d(PLUGIN_NAME, "onVolumeChanged=" + v);
                if (v != mVolume) {
                    mVolume = v;
                    callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
                }
            }

        }

        @Override
        public void onRecordReleased() {
            if (mIsRetry) {
                UnicLog.d(PLUGIN_NAME, "结束说话");
                // Closing writing when the recorder is released matches MSG_BEGIN_SPEECH in
                // onRecordStarted.
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
            }

        }
    }

    /**
     * Ends every running session before the new page takes over.
     */
    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        destoryManager();
    }

    /**
     * Stops dictation, both evaluation engines and synthesis, ends the processor thread and clears
     * the fixed-result state; unlike startTts and startIse, it ends the thread through quit rather
     * than the end message.
     */
    private void destoryManager() {
        if (SpeechManager.getInstance() != null) {
            SpeechManager.getInstance().stopIat();
            SpeechManager.getInstance().stopIse();
        }
        HydraEvaluator.getInstance().stopEvaluating();
        if (mProcessor != null && mProcessor.isAlive()) {
            mProcessor.quit();
        }
        mIatResult.clear();
        SpeechManager.getInstance().stopSpeak();
    }

    /**
     * The logged value is the raw check result: 0 is PERMISSION_GRANTED and -1 is
     * PERMISSION_DENIED.
     */
    private boolean hasPermission() {
        //检查是否已获得录音权限
        int permission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        UnicLog.i(PLUGIN_NAME, "Request permission result:" + permission);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        UnicLog.i(PLUGIN_NAME, "onRequestPermissionResult: " + requestCode + " " + RECORD_PERMS_REQUEST_CODE);
        // Results for other request codes are left to the base class.
        if (requestCode == RECORD_PERMS_REQUEST_CODE) {
            //  判断申请结果
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限申请成功，调用开启录音方法
                if ("startIse".equals(mJsMessage.action)) {
                    if (mIsRetry) {
                        HydraEvaluator.getInstance().startEvaluating(new MyEvaluatorListener(), mSpeechParam);
                    } else {
                        SpeechManager.getInstance().startIse(new MyEvaluatorListener(), mSpeechParam);
                    }
                } else if ("startIat".equals(mJsMessage.action)) {
                    SpeechManager.getInstance().startIat(new MyRecognizerListener(), mSpeechParam);
                }
            } else {
                // permission denied
                sendError(mJsMessage, 60001);
            }
        }
    }

}
