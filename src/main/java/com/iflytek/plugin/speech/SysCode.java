/*
 * Holds the numeric error codes that SpeechPlugin's static block maps to string resources, plus
 * the file-naming constants and manifest meta-data keys used to name files and initialize the
 * speech engine.
 */
package com.iflytek.plugin.speech;

public class SysCode {

    public static final int DUPLICATE_IAT_TASK = 70023; // 语音识别任务冲突
    public static final int DUPLICATE_TTS_TASK = 70055; // 语音合成任务冲突
    public static final int NO_IAT_RESULT = 50007; //语音识别结果为空
    public static final int IAT_ERROR = 70024; // 语音识别错误

    public static final int ISE_ERROR = 70052; // 语音评测错误
    public static final int NO_ISE_RESULT = 70053; //语音评测结果为空

    public static final int TTS_ERROR = 70054; // 语音合成错误

    public static final String AUDIO_FILE_FORMAT = ".pcm";
    public static final String DEAFULT_FORMAT = "yyyyMMddHHmmss";
    public static final String SPEECH_APP_ID_KEY = "com.iflytek.hydra.SPEECH_APP_ID";
    public static final String SPEECH_PARAMS = "com.iflytek.hydra.SPEECH_PARAMS";
    /**
     * Used as the app id when the manifest has no SPEECH_APP_ID_KEY meta-data.
     */
    public static final String DEFAULT_SPEECH_APP_ID = "YOUR_SPEECH_APP_ID";
}
