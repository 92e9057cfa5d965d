/*
 * Bridges JavaScript bridge calls to three speech services: dictation, spoken-answer evaluation
 * and text-to-speech, each answering the JsMessage that started it with streamed "running" results
 * and one final result. Each start method parses the call's parameters into a SpeechParam, checks
 * any save path, and stores the message, the parameters and the paths in fields. The inner
 * listener classes read those fields to build replies. When recording permission is missing, the
 * start is resumed from onRequestPermissionsResult using the stored message's action. Recorded or
 * synthesized audio is fed to an AudioProcessor thread through begin, data and end messages, and
 * onPageChanged stops every session.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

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
import com.iflytek.nllp.app.R;
import com.iflytek.plugin.speech.entity.SpeechResponse;
import com.iflytek.plugin.speech.entity.SynthesizeResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps a single active session's state in its fields, so a new start call replaces
 * the message and paths that the listeners of any earlier session still read.
 */
@SuppressWarnings("unused")
public class PscEvaluatePlugin extends HydraPlugin {
    /**
     * Tag
     */
    private static final String TAG = "PscEvaluatePlugin";
    /**
     * 录音权限申请码
     */
    private static final int RECORD_PERMS_REQUEST_CODE = 0x253b;

    /**
     * Directory used for bare file names and for default file names from parseArgs and
     * checkAndGetPath.
     */
    private static final String DEFAULT_SPEECH_DIR = HydraConstants.ROOT_PATH + "speech/";

    static {
        // iat
        ErrorMessage.add(70023, R.string.duplicate_iat_task);
        // tts
        ErrorMessage.add(70055, R.string.duplicate_tts_task);
        // public
        ErrorMessage.add(50007, R.string.no_iat_result);
        // Registers code-to-text resources so sendError(message, code) can attach a message. For
        // example, 70053 is raised by MyEvaluatorListener.onResult when the result is null. This
        // runs once, when the class loads.
        ErrorMessage.add(70024, R.string.speech_error);
        ErrorMessage.add(70052, R.string.ise_error);
        ErrorMessage.add(70053, R.string.no_ise_result);
        ErrorMessage.add(70054, R.string.tts_error);
    }

    /**
     * Ise version 1
     */
    public static final int ISE_VERSION_1 = 1;
    /**
     * Ise version 2
     */
    public static final int ISE_VERSION_2 = 2;

    /**
     * 是否支持听写修复
     */
    private boolean mIsSupportFix = false;
    /**
     * Picks the evaluation engine: true means PscHydraEvaluator, false means SpeechManager. It
     * starts true and is set by each startIse. stopIse and every MyEvaluatorListener callback read
     * it, so they act on the engine the last startIse chose.
     */
    private boolean mIsRetry = true;
    /**
     * Last volume sent to JavaScript; listeners forward a volume only when it differs from this
     * value, and reset it to 0 at speech begin.
     */
    private int mVolume;
    /**
     * Request that all listener callbacks answer. onRequestPermissionsResult also uses its action
     * to decide which start to resume.
     */
    private JsMessage mJsMessage;
    private SpeechParam mSpeechParam;
    /**
     * Ordered cache used by SpeechUtils.parseFixedResult across the partial results of one
     * dictation. It is cleared at each startIat and on page change.
     */
    private Map<String, String> mIatResult = new LinkedHashMap<>();
    /**
     * Reported with the final evaluation result. It is null when the evaluation is not saved.
     */
    private String mIseSavePath;
    /**
     * Shared by dictation and synthesis. During synthesis a non-null value means audio is being
     * saved, which blocks pause and resume and sends synthesized buffers to mProcessor.
     */
    private String mSavePath;

    /**
     * Thread that writes the current session's audio. Start methods end a still-alive earlier one
     * before replacing it.
     */
    private AudioProcessor mProcessor;
    /**
     * Parameter set last loaded by init(int); 0 means init(int) has not succeeded yet, so its
     * first call always initializes.
     */
    private final AtomicInteger currentIseVersion = new AtomicInteger(0);

    /**
     * Initializes the speech SDK from manifest meta-data. Failures are only logged, so the plugin
     * is still built; startIat and startIse try the init again when no SpeechUtility exists.
     */
    public PscEvaluatePlugin(HydraEngine engine) {
        super(engine);
        try {
            //初始化语音配置
            SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_APP_ID", "YOUR_SPEECH_APP_ID"),
                    ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_PARAMS", ""));
        } catch (Exception e) {
            UnicLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 获取录音保存路径
     *
     * @return path
     */
    private String getSavePath() {
        // Timestamp to the second, so the name is 14 digits plus ".pcm". Two calls within the same
        // second return the same path.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = dateFormat.format(new Date()) + ".pcm";
        return new File(DEFAULT_SPEECH_DIR, fileName).getAbsolutePath();
    }

    /**
     * Fixed name, so each saved evaluation without its own savePath overwrites the same file.
     */
    private String getIseSavePath() {
        return new File(DEFAULT_SPEECH_DIR, "ise.mp3").getAbsolutePath();
    }

    /**
     * 判断是否获取到了权限
     *
     * @return boolean
     */
    private boolean hasPermission() {
        // Only RECORD_AUDIO is checked. Synthesis never calls this, because it does not record.
        int permission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        UnicLog.i(TAG, "Request permission result:" + permission);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finishes a start that was paused for the permission request, and relies on mJsMessage and
     * mSpeechParam having been set before requestPermissions. Only the first grant entry is read,
     * because only one permission is requested. Denial answers the pending message with error
     * 60001.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnicLog.i(TAG, "onRequestPermissionResult: " + requestCode + " " + RECORD_PERMS_REQUEST_CODE);
        if (requestCode == RECORD_PERMS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if ("startIse".equals(mJsMessage.action)) {
                    if (mIsRetry) {
                        PscHydraEvaluator.getInstance().startEvaluating(new MyEvaluatorListener(), mSpeechParam);
                    } else {
                        SpeechManager.getInstance().startIse(new MyEvaluatorListener(), mSpeechParam);
                    }
                } else if ("startIat".equals(mJsMessage.action)) {
                    SpeechManager.getInstance().startIat(new MyRecognizerListener(), mSpeechParam);
                }
            } else {
                sendError(mJsMessage, 60001);
            }
        }
    }

    /**
     * Starts dictation. Results stream back through MyRecognizerListener to this message until the
     * final result, which carries mSavePath.
     */
    public void startIat(JsMessage message) throws JSONException {
        mJsMessage = message;
        // 清空缓存
        mIatResult.clear();
        // 获取用户设置
        mSpeechParam = parseArgs(message.parameters);
        // Read again on each result to choose fixed parsing or plain parsing.
        mIsSupportFix = mSpeechParam.isSupportFix();

        // Cleared first so a rejected or unsaved session cannot report an earlier session's file.
        mSavePath = null;
        if (mSpeechParam.isSaveFile()) {
            // 判断路径是否合法
            mSavePath = checkAndGetPath(mSpeechParam.getAudioPath());
            // An empty value means checkAndGetPath rejected the path, so nothing is started.
            if (TextUtils.isEmpty(mSavePath)) {
                sendError(message, 20003, "audioPath");
                return;
            }
            mSpeechParam.setAudioPath(mSavePath);
        }
        // Initializes again when there is no SpeechUtility or its service check fails.
        if (SpeechUtility.getUtility() == null || !SpeechUtility.getUtility().checkServiceInstalled()) {
            //初始化语音配置
            SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_APP_ID", "YOUR_SPEECH_APP_ID"),
                    ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_PARAMS", ""));
        }

        // 动态申请权限
        if (!hasPermission()) {
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
        } else {
            SpeechManager.getInstance().startIat(new MyRecognizerListener(), mSpeechParam);
        }
    }

    /**
     * Replies with success even when no dictation is running.
     */
    public void stopIat(JsMessage message) throws JSONException {
        if (SpeechManager.getInstance().isIatStart()) {
            SpeechManager.getInstance().stopIat();
        }
        sendResult(message, JsResult.success());
    }

    /**
     * Starts an evaluation on the engine chosen by the call's retry flag. MyEvaluatorListener
     * streams volume and results to this message.
     */
    public void startIse(JsMessage message) throws JSONException {
        mJsMessage = message;
        mSpeechParam = parseArgs(message.parameters);
        boolean isSaveFile = mSpeechParam.isSaveFile();
        mIseSavePath = null;
        if (isSaveFile) {
            // 判断路径是否合法
            mIseSavePath = checkAndGetPath(mSpeechParam.getSavePath());
            if (TextUtils.isEmpty(mIseSavePath)) {
                sendError(message, 20003, "savePath");
                return;
            }
        }
        // Stored before any early exit below this point; stopIse and the listeners depend on it
        // matching the engine actually started.
        mIsRetry = mSpeechParam.isRetry();
        // A processor left alive by an earlier session was built with that session's path and
        // save flag: it is ended, and this session writes through its own.
        if (mProcessor != null && mProcessor.isAlive()) {
            mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
        }
        // A processor is created even when nothing is saved; it receives the save flag together
        // with the path, which is null in that case.
        mProcessor = new AudioProcessor(mIseSavePath, isSaveFile);
        mProcessor.start();
        // Unlike startIat, this only checks that a SpeechUtility exists.
        if (SpeechUtility.getUtility() == null) {
            //初始化语音配置
            SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_APP_ID", "YOUR_SPEECH_APP_ID"),
                    ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_PARAMS", ""));
        }

        // 动态申请权限
        if (!hasPermission()) {
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
        } else {
            // Retry mode uses PscHydraEvaluator, whose record callbacks drive mProcessor;
            // otherwise SpeechManager's speech callbacks drive it.
            if (mIsRetry) {
                PscHydraEvaluator.getInstance().startEvaluating(new MyEvaluatorListener(), mSpeechParam);
            } else {
                SpeechManager.getInstance().startIse(new MyEvaluatorListener(), mSpeechParam);
            }
        }
    }

    /**
     * Resolves a user path. A name without a separator, such as "a.mp3", becomes an absolute file
     * in DEFAULT_SPEECH_DIR. Any other path must resolve, after canonicalization, to the SD card
     * root or somewhere below it. Otherwise, or on IOException, the method returns null. An
     * accepted path is returned as given, not in canonical form.
     */
    private String checkAndGetPath(String path) {
        if (!path.contains(File.separator)) {
            return new File(DEFAULT_SPEECH_DIR, path).getAbsolutePath();
        }
        try {
            String base = new File(HydraConstants.SDCARD_PATH).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/x/sd2" from matching the base
            // "/x/sd". With it, "/x/sd/../etc" resolves to "/x/etc" and is rejected.
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(basePrefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Uses mIsRetry from the last startIse, so the stop goes to the same engine; it always replies
     * with success.
     */
    public void stopIse(JsMessage message) throws JSONException {
        // 停止开始时选用的那个引擎
        if (mIsRetry) {
            PscHydraEvaluator.getInstance().stopEvaluating();
        } else {
            SpeechManager.getInstance().stopIse();
        }
        sendResult(message, JsResult.success());
    }

    /**
     * Deserializes the call's JSON into a SpeechParam and fills empty paths with defaults:
     * savePath becomes DEFAULT_SPEECH_DIR/ise.mp3 and audioPath becomes a timestamped .pcm file.
     * When saveFile is false, both paths are set to null, so callers can treat a null path as "not
     * saving".
     */
    private SpeechParam parseArgs(JSONObject paramObject) {
        SpeechParam param = JsonUtil.fromJson(paramObject.toString(), SpeechParam.class);
        String savePath = param.getSavePath();
        String defSavePath = TextUtils.isEmpty(savePath) ? this.getIseSavePath() : savePath;
        String audioPath = param.getAudioPath();
        String defAudioPath = TextUtils.isEmpty(audioPath) ? getSavePath() : audioPath;
        // The defaults are computed first and dropped here. For example, with saveFile false and
        // audioPath "x.pcm", audioPath still ends up null.
        audioPath = !param.isSaveFile() ? null : defAudioPath;
        savePath = !param.isSaveFile() ? null : defSavePath;
        param.setAudioPath(audioPath);
        param.setSavePath(savePath);
        return param;
    }

    /**
     * Builds a SpeechResponse and sends it as a running update, or, when isLast is set, as the
     * final success result. A null message drops the callback silently.
     */
    private void callbackIatListener(JsMessage message, Integer volume, String event, String result, String audioPath,
                                     boolean isLast) {
        if (message != null) {
            SpeechResponse response = new SpeechResponse();
            response.setVolum(volume);
            response.setEvent(event);
            response.setResult(result);
            response.setLast(isLast);
            response.setAudioPath(audioPath);
            if (isLast) {
                sendResult(message, JsResult.CODE_SUCCESS, JsonUtil.toJson(response));
            } else {
                sendResult(message, JsResult.running(JsonUtil.toJson(response)));
            }
        }
    }

    /**
     * Progress and position values are copied only for the two progress events. Other events leave
     * those fields unset, even when the values passed in are not null.
     */
    private void callbackTtsListener(JsMessage message, Integer progress, Integer beginPos,
                                     Integer endPos, String event, String info, String audioPath, boolean isLast) {
        if (message != null) {
            SynthesizeResponse response = new SynthesizeResponse();
            response.setEvent(event);
            response.setComplete(isLast);
            switch (event) {
                case "onBufferProgress":
                    response.setBufferPercent(progress);
                    response.setBufferBeginPos(beginPos);
                    response.setBufferEndPos(endPos);
                    break;
                case "onSpeakProgress":
                    response.setPlayPercent(progress);
                    response.setPlayBeginPos(beginPos);
                    response.setPlayEndPos(endPos);
                    break;
                default:
                    break;
            }
            response.setInfo(info);
            response.setAudioPath(audioPath);
            if (isLast) {
                sendResult(message, JsResult.CODE_SUCCESS, JsonUtil.toJson(response));
            } else {
                sendResult(message, JsResult.running(JsonUtil.toJson(response)));
            }
        }
    }

    /**
     * Starts synthesis after making sure the SDK is loaded with the parameter set chosen by
     * iseVersion, which defaults to 1. Buffers are saved only when saveFile is set.
     */
    public void startTts(JsMessage message) throws JSONException {
        JSONObject params = message.parameters;
        // Returns true without re-initializing when the same version is already loaded.
        boolean result = init(params.optInt("iseVersion", ISE_VERSION_1));
        if (!result) {
            sendResult(message, 20004, "评测功能初始化异常");
            return;
        }
        mSpeechParam = parseArgs(params);
        boolean isSaveFile = mSpeechParam.isSaveFile();
        String savePath = null;
        if (isSaveFile) {
            // Synthesis saves to audioPath, not savePath, and uses the same path check as
            // dictation.
            savePath = checkAndGetPath(mSpeechParam.getAudioPath());
            if (TextUtils.isEmpty(savePath)) {
                sendError(message, 20003, "audioPath");
                return;
            }
        }
        // A second request while speaking is rejected with 70055 and replaces neither mJsMessage
        // nor mSavePath, so callbacks and audio keep going to the first request.
        if (SpeechManager.getInstance().isSpeaking()) {
            sendError(message, 70055);
        } else {
            mJsMessage = message;
            mSavePath = savePath;
            SynthesizerListener listener = new MySynthesizerListener();
            if (isSaveFile) {
                // A processor left alive by an earlier session was built with that session's
                // path: it is ended, and this synthesis writes through its own.
                if (mProcessor != null && mProcessor.isAlive()) {
                    mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                }
                mProcessor = new AudioProcessor(mSavePath, isSaveFile);
                mProcessor.start();
            }
            // Begin is sent before startSpeak so the first 21001 buffer from
            // MySynthesizerListener.onEvent already falls inside a speech segment.
            if (isSaveFile) {
                mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
            }
            SpeechManager.getInstance().startSpeak(listener, mSpeechParam);
        }
    }

    /**
     * Rejects the call when nothing is speaking, and also while synthesized audio is being saved
     * (mSavePath is set). Only in the remaining case does it pause and reply with success.
     */
    public void pauseTts(JsMessage message) throws JSONException {
        if (!SpeechSynthesizer.getSynthesizer().isSpeaking()) {
            sendError(message, 70054, mContext.getString(R.string.tts_error_idle));
        } else if (mSavePath != null) {
            sendError(message, 70054, mContext.getString(R.string.tts_error_operate));
        } else {
            SpeechManager.getInstance().pauseSpeak();
            sendResult(message, JsResult.success());
        }
    }

    /**
     * Synchronized so concurrent callers cannot initialize at the same time. Version 1 loads
     * SPEECH_PARAMS and version 2 loads NEW_SPEECH_PARAMS. For example, init(2) after init(1)
     * initializes again, a repeated init(2) returns true at once, and init(3) returns false
     * without changing the cache.
     */
    public synchronized boolean init(int version) {
        Log.d(TAG, "ise init version = " + version);
        if (currentIseVersion.get() == version) {
            return true;
        }
        switch (version) {
            case ISE_VERSION_1:
                try {
                    SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_APP_ID", "YOUR_SPEECH_APP_ID"),
                            ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_PARAMS", ""));
                    // The version is recorded only after init returns normally, so a call that
                    // threw is retried next time.
                    currentIseVersion.set(version);
                    return true;
                } catch (Throwable e) {
                    Log.e(TAG, "ise init exception", e);
                    return false;
                }
            case ISE_VERSION_2:
                try {
                    SpeechManager.getInstance().init(mContext, ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.SPEECH_APP_ID", "YOUR_SPEECH_APP_ID"),
                            ManifestUtils.getMetaDataValue(mContext, "com.iflytek.hydra.NEW_SPEECH_PARAMS", ""));
                    currentIseVersion.set(version);
                    return true;
                } catch (Throwable e) {
                    Log.e(TAG, "ise init exception", e);
                    return false;
                }
        }
        return false;
    }

    /**
     * Applies the same idle and saving checks as pauseTts before resuming.
     */
    public void resumeTts(JsMessage message) throws JSONException {
        if (!SpeechSynthesizer.getSynthesizer().isSpeaking()) {
            sendError(message, 70054, mContext.getString(R.string.tts_error_idle));
        } else if (mSavePath != null) {
            sendError(message, 70054, mContext.getString(R.string.tts_error_operate));
        } else {
            SpeechManager.getInstance().resumeSpeak();
            sendResult(message, JsResult.success());
        }
    }

    /**
     * Replies with success whether or not anything was speaking.
     */
    public void stopTts(JsMessage message) throws JSONException {
        SpeechManager.getInstance().stopSpeak();
        sendResult(message, JsResult.success());
    }

    /**
     * Leaving the page ends every session, so no callback answers a message from the old page.
     */
    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        destoryManager();
    }

    /**
     * 销毁相关的manager
     * {@link #onPageChanged(String)}
     */
    private void destoryManager() {
        // Both SpeechManager engines are stopped without first checking whether they are running.
        if (SpeechManager.getInstance() != null) {
            SpeechManager.getInstance().stopIat();
            SpeechManager.getInstance().stopIse();
        }
        //停止评测
        PscHydraEvaluator.getInstance().stopEvaluating();
        // The processor is quit directly instead of being sent MSG_END_SPEECH.
        if (mProcessor != null && mProcessor.isAlive()) {
            mProcessor.quit();
        }
        mIatResult.clear();
        SpeechManager.getInstance().stopSpeak();
    }

    /**
     * Serves both evaluation engines. Speech callbacks from SpeechManager act only when mIsRetry
     * is false, and record callbacks from PscHydraEvaluator act only when it is true. Both paths
     * send the same onBeginOfSpeech, onVolumeChanged and onEndOfSpeech events to JavaScript.
     */
    private class MyEvaluatorListener implements PscHydraEvaluator.HydraEvaluateListener {

        @Override
        public void onResult(EvaluatorResult data, boolean isLast) {
            UnicLog.d(TAG, "onResult:isLast=" + isLast);
            if (null != data) {
                String text = data.getResultString();
                if (isLast) {
                    // Only the final result carries the saved file path; partial results send
                    // null.
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, mIseSavePath, true);
                } else {
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, null, false);
                }
            } else {
                sendError(mJsMessage, 70053);
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Without retry, the first error ends the processor and fails the request. In retry
            // mode, the first error is sent as a non-final "onError" event and sets the
            // evaluator's error flag, and a later error fails the request with 70052.
            UnicLog.d(TAG, "error1:" + error.getPlainDescription(true));
            if (!mIsRetry) {
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                sendError(mJsMessage, 70052, error.getErrorCode() + "," + error.getErrorDescription());
            } else {
                if (PscHydraEvaluator.getInstance().hasError()) {
                    sendError(mJsMessage, 70052, error.getErrorCode() + "," + error.getErrorDescription());
                } else {
                    callbackIatListener(mJsMessage, mVolume, "onError", error.getErrorCode() + "," + error.getErrorDescription(), null, false);
                    PscHydraEvaluator.getInstance().setHasError(true);
                }
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            if (!mIsRetry) {
                UnicLog.d(TAG, "开始说话");
                mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
                mVolume = 0;
                callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
            }
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            if (!mIsRetry) {
                UnicLog.d(TAG, "结束说话");
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
            }
        }

        @Override
        public void onVolumeChanged(int v, byte[] data) {
            if (!mIsRetry) {
                mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, data);
                //计算音量大小
                int volume = (int) (VolumeUtil.computeVolume(data, data.length) / 30.0f * 100);
                UnicLog.d(TAG, "onVolumeChanged=" + v);
                if (volume != mVolume) {
                    mVolume = volume;
                    callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
                }
            }
        }

        /**
         * Event 20001 carries the cloud session id, which is only logged.
         */
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 获取与云端的会话id
            if (20001 == eventType) {
                String sid = obj.getString("session_id");
                UnicLog.d("ISE", obj.toString() + "\n sid:" + sid);
            }
        }

        /**
         * Retry-mode counterpart of onBeginOfSpeech: it starts the processor's speech segment and
         * resets the volume.
         */
        @Override
        public void onRecordStarted(boolean success) {
            // 此回调表示：录音机已经准备好了，用户可以开始语音输入
            if (mIsRetry) {
                UnicLog.d(TAG, "开始说话");
                mProcessor.sendMessage(AudioProcessor.MSG_BEGIN_SPEECH);
                mVolume = 0;
                callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
            }
        }

        /**
         * Uses the whole buffer for both the processor and the volume, whatever offset and length
         * say.
         */
        @Override
        public void onRecordBuffer(byte[] data, int offset, int length) {
            if (mIsRetry) {
                mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, data);
                //计算音量大小
                int volume = (int) (VolumeUtil.computeVolume(data, data.length) / 30.0f * 100);
                UnicLog.d(TAG, "onVolumeChanged=" + volume);
                if (volume != mVolume) {
                    mVolume = volume;
                    callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
                }
            }
        }

        /**
         * Retry-mode counterpart of onEndOfSpeech: it ends the processor's speech segment and
         * reports a volume of 0.
         */
        @Override
        public void onRecordReleased() {
            // 此回调表示：录音机已经释放
            if (mIsRetry) {
                UnicLog.d(TAG, "结束说话");
                mProcessor.sendMessage(AudioProcessor.MSG_END_SPEECH);
                callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
            }
        }
    }

    /**
     * Reports dictation progress to mJsMessage. Nothing here touches mProcessor, so dictation
     * audio reaches mSavePath only through the SpeechParam given to SpeechManager.
     */
    private class MyRecognizerListener implements RecognizerListener {
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            if (null != results) {
                String text = "";
                // Fixed parsing combines this result with earlier ones cached in mIatResult; plain
                // parsing reads this result alone.
                if (mIsSupportFix) {
                    text = SpeechUtils.parseFixedResult(mIatResult, results.getResultString());
                } else {
                    text = SpeechUtils.parseIatResult(results.getResultString());
                }
                if (isLast) {
                    // The final result carries mSavePath, which is null when the dictation is not
                    // saved.
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, mSavePath, true);
                } else {
                    callbackIatListener(mJsMessage, mVolume, "onResult", text, null, false);
                }
            } else {
                sendError(mJsMessage, 50007);
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            UnicLog.d(TAG, "开始说话");
            mVolume = 0;
            callbackIatListener(mJsMessage, mVolume, "onBeginOfSpeech", null, null, false);
        }

        @Override
        public void onError(SpeechError error) {
            sendError(mJsMessage, 70024, error.getErrorCode() + "," + error.getErrorDescription());
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            UnicLog.d(TAG, "结束说话");
            callbackIatListener(mJsMessage, 0, "onEndOfSpeech", null, null, false);
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            //计算音量大小
            volume = (int) (VolumeUtil.computeVolume(data, data.length) / 30.0f * 100);
            if (volume != mVolume) {
                mVolume = volume;
                callbackIatListener(mJsMessage, mVolume, "onVolumeChanged", null, null, false);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 获取与云端的会话id
            if (20001 == eventType) {
                String sid = obj.getString("session_id");
                UnicLog.d("IAT", obj.toString() + "\n sid:" + sid);
            }
        }
    }

    /**
     * Turns synthesis callbacks into SynthesizeResponse updates for mJsMessage. When saving, it
     * also feeds synthesized buffers to mProcessor.
     */
    private class MySynthesizerListener implements SynthesizerListener {

        @Override
        public void onSpeakBegin() {
            UnicLog.i(TAG, "开始播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakBegin", null, null, false);
        }

        @Override
        public void onSpeakPaused() {
            UnicLog.i(TAG, "暂停播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakPaused", null, null, false);
        }

        @Override
        public void onSpeakResumed() {
            UnicLog.i(TAG, "继续播放");
            callbackTtsListener(mJsMessage, null, null, null, "onSpeakResumed", null, null, false);
        }

        @Override
        public void onBufferProgress(int progress, int beginPos, int endPos, String info) {
            callbackTtsListener(mJsMessage, progress, beginPos, endPos, "onBufferProgress", info, null, false);
        }

        @Override
        public void onSpeakProgress(int progress, int beginPos, int endPos) {
            callbackTtsListener(mJsMessage, progress, beginPos, endPos, "onSpeakProgress", null, null, false);
        }

        /**
         * An error fails the request with 70054. When saving, the final "onCompleted" is delayed
         * until the processor confirms the file is finished, and it then reports mSavePath as read
         * at that moment.
         */
        @Override
        public void onCompleted(SpeechError error) {
            UnicLog.i(TAG, "onCompleted");
            if (error != null) {
                sendError(mJsMessage, 70054, error.getErrorCode() + "," + error.getErrorDescription());
            } else if (mSavePath != null) {
                // The callback runs when the processor finishes, so mJsMessage and mSavePath are
                // read then, not when synthesis ended.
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

        /**
         * Event 21001 carries a synthesized audio buffer, which is kept only when saving; a
         * missing buffer is skipped. Event 21002 goes through the same completion path as a
         * successful onCompleted.
         */
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            if (mSavePath != null && 21001 == eventType) {
                byte[] buf = obj.getByteArray("buffer");
                if (buf == null) {
                    return;
                }
                mProcessor.sendMessage(AudioProcessor.MSG_VOLUME_CHANGE, buf);
            } else if (21002 == eventType) {
                onCompleted(null);
            }
        }
    }

}
