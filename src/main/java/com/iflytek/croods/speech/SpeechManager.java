/*
 * Process-wide facade that owns one recognizer, one synthesizer, one evaluator and a
 * SpeakerVerifier, all built by init after SpeechUtility is created from the app id and extra
 * params. Each start method clears its engine's parameters, applies fixed defaults, then copies
 * the caller's SpeechParam values over them before starting. Start, stop, cancel and query methods
 * do nothing, or return false or null, when their engine is absent, for example before init or
 * after destroy. The voiceprint methods only set parameters and open the verifier session; audio
 * must then be fed through startRecoder.
 */
package com.iflytek.croods.speech;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.iflytek.logger.UnicLog;

import java.io.File;
import java.util.Map;

public class SpeechManager {

    private static final String TAG = SpeechManager.class.getSimpleName();

    /**
     * Application context stored by init and used for local resource paths in startIat and
     * startSpeak.
     */
    private Context mContext;
    private static SpeechManager sInstance;

    private SpeechRecognizer mSpeechRecognizer;
    private SpeechSynthesizer mTts;
    private SpeakerVerifier mSpeakerVerifier;
    private SpeechEvaluator mIse;

    private SpeechManager() {

    }

    /**
     * Double-checked lazy creation; the instance holds no engines until init runs.
     */
    public static SpeechManager getInstance() {
        if (sInstance == null) {
            synchronized (SpeechManager.class) {
                if (sInstance == null) {
                    sInstance = new SpeechManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must run before any start method. The utility is created first because
     * SpeakerVerifier.createVerifier returns null without it. Calling init again replaces the
     * recognizer, synthesizer and evaluator, but the verifier stays the existing singleton unless
     * it was destroyed.
     */
    public void init(Context context, String appid, String... params) {

        UnicLog.i(TAG, "SpeechManager init");

        // The application context keeps this long-lived singleton from holding on to an Activity.
        mContext = context.getApplicationContext();

        // Builds the comma-separated init string, skipping empty or null extras; init(ctx, "abc",
        // "a=1", "") yields "appid=abc,engine_mode=msc,a=1".
        StringBuilder param = new StringBuilder();
        param.append("appid");
        param.append("=");
        param.append(appid);
        param.append(",");
        param.append("engine_mode");
        param.append("=");
        param.append("msc");

        for (String str : params) {
            if (!TextUtils.isEmpty(str)) {
                param.append(",");
                param.append(str);
            }
        }

        // 创建语音配置对象，其他语音对象都依赖于它
        SpeechUtility.createUtility(mContext, param.toString());

        // 初始化识别对象
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext, mInitListener);
        // 初始化身份验证对象
        mSpeakerVerifier = SpeakerVerifier.createVerifier(mContext, mInitListener);
        // 初始化合成对象
        mTts = SpeechSynthesizer.createSynthesizer(mContext, mInitListener);
        // 初始化评测对象
        mIse = SpeechEvaluator.createEvaluator(mContext, mInitListener);
    }

    /**
     * 语音识别
     *
     * @return
     */
    public SpeechRecognizer getIat() {
        return mSpeechRecognizer;
    }

    /**
     * 身份验证
     *
     * @return
     */
    public SpeakerVerifier getIsv() {
        return mSpeakerVerifier;
    }

    /**
     * 语音评测
     *
     * @return
     */
    public SpeechEvaluator getIse() {
        return mIse;
    }

    /**
     * 语音合成
     *
     * @return
     */
    public SpeechSynthesizer getTts() {
        return mTts;
    }

    /**
     * 开始朗读评测
     */
    public void startIse(EvaluatorListener listener, SpeechParam helper) {
        // Fixed defaults are set first so that caller params from SpeechParam can override any of
        // them, such as ent or timeout.
        if (mIse != null) {
            // 清空参数
            mIse.setParameter("params", null);
            mIse.setParameter("sub", "ise");
            mIse.setParameter("rse", "utf-8");
            mIse.setParameter("plev", "0");
            mIse.setParameter("skip_type", "easy");
            mIse.setParameter("auto_tracking", "enable");
            mIse.setParameter("track_type", "easy");

            // 设置题型
            mIse.setParameter("ent", "see_ch");

            mIse.setParameter("vad_enable", "false");

            // 音频编码与格式
            mIse.setParameter("aue", "speex-wb;7");
            mIse.setParameter("auf", "audio/L16");
            // 音频的采样率
            mIse.setParameter("rate", "16000");
            mIse.setParameter("audio_format", "pcm");

            mIse.setParameter("timeout", "15000");

            // content and sourcePath are held back from the engine, while res_id is both passed
            // through and used as the text. Example: {content: "abc", res_id: "r1"} evaluates "r1"
            // with res_id=r1 set.
            Map<String, String> params = helper.getSpeechParams();
            String text = "";
            String res_id = "";
            String path = "";
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("content".equals(key)) {
                    text = value;
                    continue;
                } else if ("sourcePath".equals(key)) {
                    path = value;
                    continue;
                } else if ("res_id".equals(key)) {
                    res_id = value;
                }
                mIse.setParameter(key, value);
            }

            if (!TextUtils.isEmpty(res_id)) {
                text = res_id;
            }

            // 有音频文件时从文件写入音频，否则从麦克风录音
            if (!TextUtils.isEmpty(path)) {
                // With a file path the session starts without the microphone source, receives the
                // whole file in one write and is stopped right away, so results arrive through the
                // listener afterwards.
                mIse.setParameter("audio_source", "-1");
                mIse.startEvaluating(text, null, listener);

                byte[] audiodata = SpeechUtils.file2byte(path);
                if (null != audiodata) {
                    // 一次性写入音频
                    try {
                        // Short pause after startEvaluating and before the write; an interrupt is
                        // only logged and the write still goes ahead.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "InterruptedException :" + e);
                    }
                    mIse.writeAudio(audiodata, 0, audiodata.length);
                }
                // Runs even when the file could not be read, so the session still ends.
                mIse.stopEvaluating();

            } else {
                // Without a file the session stays open until stopIse, cancelIse or the engine
                // ends it.
                mIse.startEvaluating(text, null, listener);
            }
        }
    }

    /**
     * 停止朗读评测
     */
    public void stopIse() {
        // Stops only a running evaluation, while cancelIse calls cancel unconditionally.
        if (mIse != null && mIse.isEvaluating()) {
            mIse.stopEvaluating();
        }
    }

    /**
     * 取消朗读评测
     */
    public void cancelIse() {
        if (mIse != null) {
            mIse.cancel();
        }
    }

    /**
     * 语音听写
     *
     * @param iatListener
     * @param helper
     */
    public void startIat(RecognizerListener iatListener, SpeechParam helper) {
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.setParameter("params", null);

            // 语言
            String language = "zh_cn";
            // Defaults to cloud; an engine_type entry in the speech params overrides both this
            // default and helper.getEngineType().
            String engineType = TextUtils.isEmpty(helper.getEngineType()) ? "cloud" : helper.getEngineType();

            // 交互模式
            mSpeechRecognizer.setParameter("domain", TextUtils.isEmpty(helper.getDomain()) ? "iat" : helper.getDomain());
            // 语言
            mSpeechRecognizer.setParameter("language", TextUtils.isEmpty(helper.getLanguage()) ? language : helper.getLanguage());
            // 普通话/方言
            mSpeechRecognizer.setParameter("accent", TextUtils.isEmpty(helper.getAccent()) ? "mandarin" : helper.getAccent());

            mSpeechRecognizer.setParameter("asr_audio_path", helper.getAudioPath());

            // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
            mSpeechRecognizer.setParameter("asr_ptt", helper.isHasDot() ? "1" : "0");

            // 前端点检测
            mSpeechRecognizer.setParameter("vad_bos", TextUtils.isEmpty(helper.getVadBos()) ? "10000" : helper.getVadBos());

            // 后端点检测
            mSpeechRecognizer.setParameter("vad_eos", TextUtils.isEmpty(helper.getVadEos()) ? "10000" : helper.getVadEos());

            // 开启动态修正
            if (helper.isSupportFix()) {
                mSpeechRecognizer.setParameter("dwa", "wpgs");
            }

            // 其余参数直接透传，引擎类型单独处理
            Map<String, String> params = helper.getSpeechParams();
            // Passed-through params are set after the defaults, so a key such as domain or vad_eos
            // here replaces the value chosen above.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if ("engine_type".equals(key)) {
                        engineType = value;
                        continue;
                    }
                    mSpeechRecognizer.setParameter(key, value);
                }
            }
            // Set once, after the loop, so the last engine_type entry wins over the helper value.
            mSpeechRecognizer.setParameter("engine_type", engineType);
            // 本地引擎需要设置识别资源路径
            if ("local".equals(engineType)) {
                // Local recognition needs the two bundled assets from getIatResourcePath; mContext
                // must already be set by init.
                mSpeechRecognizer.setParameter("asr_res_path", getIatResourcePath(mContext));
            }
            mSpeechRecognizer.startListening(iatListener);
        }
    }

    /**
     * 身份验证
     *
     * @param verifyListener
     * @param helper
     */
    public void veryfyIsv(IdentityListener verifyListener, SpeechParam helper, String ptxt) {
        // Only prepares and opens the verify session. SpeakerVerifier's record callback reads sst,
        // ptxt and pwdt from these parameters, so startRecoder must follow for any audio to be
        // sent.
        if (mSpeakerVerifier != null) {
            // 清空参数
            mSpeakerVerifier.setParameter("params", null);
            mSpeakerVerifier.setParameter("scenes", "ivp");
            mSpeakerVerifier.setParameter("sst", "verify");
            mSpeakerVerifier.setParameter("vcm", "sin");
            String authid = helper.getAuthId();
            // auth_id is set only when the helper provides one.
            if (authid != null) {
                mSpeakerVerifier.setParameter("auth_id", authid);
            }

            // pwdt is stored as text; for example, pwd type 3 becomes "3".
            mSpeakerVerifier.setParameter("pwdt", helper.getPwdType() + "");
            mSpeakerVerifier.setParameter("ptxt", ptxt);
            mSpeakerVerifier.startListening(verifyListener);
        }
    }

    /**
     * 声纹注册
     *
     * @param enrollListener
     * @param helper
     */
    public void registerIsv(IdentityListener enrollListener, SpeechParam helper, String ptxt) {
        // Same setup as veryfyIsv but with sst enroll and rgn added; the record callback sends rgn
        // only in the enroll case.
        if (mSpeakerVerifier != null) {
            // 清空参数
            mSpeakerVerifier.setParameter("params", null);
            mSpeakerVerifier.setParameter("scenes", "ivp");
            mSpeakerVerifier.setParameter("sst", "enroll");
            mSpeakerVerifier.setParameter("rgn", helper.getRgn() + "");

            String authid = helper.getAuthId();
            if (authid != null) {
                mSpeakerVerifier.setParameter("auth_id", authid);
            }

            mSpeakerVerifier.setParameter("pwdt", "" + helper.getPwdType());
            mSpeakerVerifier.setParameter("ptxt", ptxt);
            mSpeakerVerifier.startListening(enrollListener);
        }
    }

    /**
     * 查询模型命令
     *
     * @param listener
     * @param helper
     */
    public void queryModel(IdentityListener listener, SpeechParam helper) {
        // pwdt must be set before sendRequest, because sendRequest builds its params from the
        // verifier's stored pwdt.
        if (mSpeakerVerifier != null) {
            // 清空参数
            mSpeakerVerifier.setParameter("params", null);
            // 根据不同的应用场景设置业务类型
            mSpeakerVerifier.setParameter("scenes", "ivp");
            String authid = helper.getAuthId();
            if (authid != null) {
                mSpeakerVerifier.setParameter("auth_id", authid);
            }

            mSpeakerVerifier.setParameter("pwdt", "" + helper.getPwdType());
            mSpeakerVerifier.sendRequest(SpeakerVerifier.QUERY_MODEL, listener);
        }
    }

    /**
     * Mirrors queryModel but sends the delete command after the same auth_id and pwdt setup.
     */
    public void deleteModel(IdentityListener listener, SpeechParam helper) {
        if (mSpeakerVerifier != null) {
            // 清空参数
            mSpeakerVerifier.setParameter("params", null);

            // 根据不同的应用场景设置业务类型
            mSpeakerVerifier.setParameter("scenes", "ivp");
            String authid = helper.getAuthId();
            if (authid != null) {
                mSpeakerVerifier.setParameter("auth_id", authid);
            }

            mSpeakerVerifier.setParameter("pwdt", "" + helper.getPwdType());

            mSpeakerVerifier.sendRequest(SpeakerVerifier.DELETE_MODEL, listener);
        }
    }

    /**
     * 下载密码列表
     */
    public void getPasswordList(IdentityListener listener, SpeechParam helper) {
        // SpeakerVerifier.getPasswordList resets the params and sets its own scenes, so only
        // pwdType is taken from the helper.
        if (mSpeakerVerifier != null) {
            final int pwdType = helper.getPwdType();
            mSpeakerVerifier.getPasswordList(pwdType, listener);
        }
    }

    public String generatePassword(int pwdType) {
        // Returns null before init or after destroy, even though generating the password does not
        // use the verifier object.
        if (mSpeakerVerifier != null) {
            return mSpeakerVerifier.generatePassword(pwdType);
        }
        return null;
    }

    /**
     * Starts the microphone feed for an enroll or verify session opened by registerIsv or
     * veryfyIsv.
     */
    public void startRecoder() {
        if (mSpeakerVerifier != null)
            mSpeakerVerifier.startRecoder();
    }

    public void stopRecorder() {
        if (mSpeakerVerifier != null)
            mSpeakerVerifier.stopRecorder();
    }

    public boolean isIatStart() {
        if (mSpeechRecognizer != null)
            return mSpeechRecognizer.isListening();
        else
            return false;
    }

    public boolean isIsvStart() {
        if (mSpeakerVerifier != null)
            return mSpeakerVerifier.isListening();
        else
            return false;
    }

    public void stopIat() {
        if (mSpeechRecognizer != null)
            mSpeechRecognizer.stopListening();
    }

    public void stopIsv() {
        if (mSpeakerVerifier != null)
            mSpeakerVerifier.stopListening();
    }

    public void cancelIat() {
        if (mSpeechRecognizer != null)
            mSpeechRecognizer.cancel();
    }

    public void cancelIsv() {
        if (mSpeakerVerifier != null)
            mSpeakerVerifier.cancel();
    }

    /**
     * Each engine is destroyed and its field set to null, so later calls become no-ops until init
     * runs again. SpeakerVerifier.destroy also frees its singleton, so the next init can create a
     * new one; mContext is kept.
     */
    public void destroy() {
        UnicLog.i(TAG, "SpeechManager destroy");
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }

        if (mSpeakerVerifier != null) {
            mSpeakerVerifier.destroy();
            mSpeakerVerifier = null;
        }

        if (mIse != null) {
            mIse.destroy();
            mIse = null;
        }

        if (mTts != null) {
            mTts.destroy();
            mTts = null;
        }
    }

    /**
     * One listener shared by all four engines. Non-zero codes are only logged, and init keeps
     * whatever object each create call returned.
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            if (code != 0) {
                UnicLog.e(TAG, "初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Defaults to the cloud engine, voice xiaoyan, and speed, pitch and volume of 50; caller
     * params applied afterwards override them.
     */
    public void startSpeak(SynthesizerListener synthesizerListener, SpeechParam params) {
        if (mTts == null)
            return;
        // 清空参数
        mTts.setParameter("params", null);
        // 默认在线合成
        mTts.setParameter("engine_type", "cloud");
        String engineType = "cloud";

        // 设置发音人
        mTts.setParameter("voice_name", "xiaoyan");
        // 设置合成语速
        mTts.setParameter("speed", "50");
        // 设置合成音调
        mTts.setParameter("pitch", "50");
        // 设置合成音量
        mTts.setParameter("volume", "50");

        // 设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");

        String text = "";

        // content becomes the text and is not passed to the engine. Unlike in startIat,
        // engine_type is both tracked and passed through.
        Map<String, String> param = params.getSpeechParams();

        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("content".equals(key)) {
                    text = value;
                    continue;
                } else if ("engine_type".equals(key)) {
                    engineType = value;
                }
                mTts.setParameter(key, value);
            }
        }

        // 非在线合成时设置本地资源路径
        if (!"cloud".equals(engineType)) {
            // Any engine type other than cloud, such as local, gets the two bundled tts assets.
            mTts.setParameter("tts_res_path", getTtsResourcePath(mContext));
        }

        if (params.isSaveFile()) {
            // 合成到文件
            mTts.setParameter("tts_data_notify", "1");
            // tts_data_notify is set only for file output, and every save targets the same tts.pcm
            // path.
            mTts.synthesizeToUri(text, getTtsSavePath(), synthesizerListener);
        } else {
            // 直接播放
            mTts.startSpeaking(text, synthesizerListener);
        }
    }

    public boolean isSpeaking() {
        return mTts != null && mTts.isSpeaking();
    }

    public void pauseSpeak() {
        if (mTts != null) {
            mTts.pauseSpeaking();
        }
    }

    public void resumeSpeak() {
        if (mTts != null) {
            mTts.resumeSpeaking();
        }
    }

    public void stopSpeak() {
        if (mTts != null) {
            mTts.stopSpeaking();
        }
    }

    // MSC 识别资源
    private String getIatResourcePath(Context appContext) {
        // Joins two asset resource paths with ";" into the single asr_res_path value.
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, "iat/common.jet"));
        sbBuffer.append(";");
        sbBuffer.append(ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, "iat/sms_16k.jet"));
        return sbBuffer.toString();
    }

    // MSC合成资源
    private String getTtsResourcePath(Context appContext) {
        // Joins the common and voicer tts assets with ";" into the single tts_res_path value.
        StringBuffer sbBuffer = new StringBuffer();
        sbBuffer.append(ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));
        sbBuffer.append(";");
        sbBuffer.append(ResourceUtil.generateResourcePath(appContext, ResourceUtil.RESOURCE_TYPE.assets, "tts/voicer.jet"));
        return sbBuffer.toString();
    }

    // MSC合成到文件
    private String getTtsSavePath() {
        // Fixed folder on external storage; every call returns the same file.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iflytek/croods/hydra/speech/";
        return new File(dir, "tts.pcm").getAbsolutePath();
    }
}
