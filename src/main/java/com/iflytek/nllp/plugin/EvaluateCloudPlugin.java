/*
 * Connects a speech-evaluation recorder (IseHelper) to the web page: record checks permission and
 * parameters, configures and starts an evaluation, and stopRecord ends it. The constructor
 * registers this plugin as IseHelper's listener, and the engine callbacks stream start, volume,
 * result, end and error events back to the page through the saved request messages. Routing
 * depends on shared state: _recordMessage receives events while recording, and once stopRecord
 * clears it, results and errors go to _stopRecordMessage instead. When an audioName is given, raw
 * audio from volume callbacks builds up in _recordingvar and is written as a WAV file under the
 * record directory by stopRecord or onIseEnd, whichever runs first.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.Const.Constant;
import com.iflytek.nllp.util.IseHelper;
import com.iflytek.nllp.util.VolumeUtil;
import com.iflytek.nllp.util.ise.entity.RecordParams;
import com.iflytek.nllp.util.ise.entity.RecordingVariable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateCloudPlugin extends HydraPlugin implements IseHelper.OnIseListener {

    /**
     * Request that receives streamed events during recording; stopRecord clears it so later
     * callbacks stop reaching it.
     */
    private JsMessage _recordMessage = null;
    /**
     * Request from the latest stopRecord; it receives results and errors once _recordMessage is
     * null.
     */
    private JsMessage _stopRecordMessage = null;

    /**
     * Holds the audio buffer and target name while saving is enabled; null means there is nothing
     * to save.
     */
    private RecordingVariable _recordingvar = null;

    /**
     * 构造函数
     *
     * @param hydraEngine
     */
    public EvaluateCloudPlugin(HydraEngine hydraEngine) {
        super(hydraEngine);
        // 测评对象
        IseHelper.getInstance(mContext).setmListener(this);
    }

    /**
     * 开始录音
     */
    public void record(JsMessage jsMessage) {
        try {
            _recordMessage = jsMessage;
            JSONObject retJson = new JSONObject();
            // 申请权限
            if (ContextCompat.checkSelfPermission(mEngine.getWebViewContainer().getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The permission request does not wait for the user, so the page gets 20006 at
                // once and must call record again after access is granted; 14 is the request code
                // handed to the activity.
                ActivityCompat.requestPermissions(mEngine.getWebViewContainer().getActivity(), Constant.PERMISSIONS_AUDIO, 14);
                sendResult(_recordMessage, 20006, "录音未授权");
            } else {
                JSONObject params = jsMessage.parameters;
                // getString throws JSONException when a key is absent, so a missing key reaches
                // the outer catch (20004), while a present but empty value gets -1.
                if (TextUtils.isEmpty(params.getString("category")) || TextUtils.isEmpty(params.getString("group"))
                        || TextUtils.isEmpty(params.getString("recordTime"))) {
                    sendResult(_recordMessage, -1, "参数有误");
                } else {
                    // iseVersion defaults to 1 when it is absent or not a number; if init fails
                    // the page gets 20004 and nothing starts.
                    int _iseVersion = params.optInt("iseVersion", 1);
                    if (!IseHelper.getInstance(mContext).init(_iseVersion)) {
                        sendResult(_recordMessage, 20004, "评测功能初始化异常");
                    } else {
                        // category, group and recordTime are known to be present here; resId and
                        // ent are set only when the page sends them.
                        RecordParams recordParams = new RecordParams();
                        // 参数-科目
                        if (params.has("category")) {
                            recordParams.setCategory(params.getString("category"));
                        }
                        // 参数-类别名称
                        if (params.has("group")) {
                            recordParams.setGroup(params.getString("group"));
                        }
                        // 参数-时长
                        if (params.has("recordTime")) {
                            recordParams.setRecordTime(params.getString("recordTime"));
                        }
                        // 参数-资源ID：测评内容获取依据
                        if (params.has("resId")) {
                            recordParams.setResId(params.getString("resId"));
                        }
                        // 参数-评测内容
                        if (params.has("ent")) {
                            recordParams.setEnt(params.getString("ent"));
                        }

                        // 测评参数设置前的参数校验提示
                        String tips = IseHelper.getInstance(mContext).setIseParams(recordParams);
                        // A non-empty tips string from setIseParams means the values were
                        // rejected; the page gets -1 without the tip text.
                        if (!TextUtils.isEmpty(tips)) {
                            sendResult(_recordMessage, -1, "参数有误");// 参数有误
                        } else {
                            // 录音变量初始化
                            if (!TextUtils.isEmpty(params.optString("audioName"))) {
                                // Each recording that has an audioName gets a fresh variable with
                                // an empty cache and saving turned on.
                                _recordingvar = new RecordingVariable();
                                String _audioName = params.getString("audioName");
                                // Cuts from the last dot, e.g. "lesson.1.wav" becomes "lesson.1",
                                // and saveAudio appends ".wav" again.
                                if (_audioName.contains(".")) { // 去掉.wav等后缀
                                    _audioName = _audioName.substring(0, _audioName.lastIndexOf("."));
                                }
                                _recordingvar.setAudioName(_audioName);
                                _recordingvar.setCacheAudio(null);
                                _recordingvar.setSaveAudio(true);
                            } else if (_recordingvar != null) {
                                // Without an audioName, a variable left from an earlier recording
                                // is kept but stops caching, so volume callbacks add nothing to
                                // it.
                                _recordingvar.setSaveAudio(false);
                            }

                            // 设置前置参数完毕后，开始测评
                            if (TextUtils.isEmpty(params.optString("content")))//如果为空，则用resId 否则用content内容
                            {
                                // The evaluation text comes from content when the page sends it,
                                // otherwise from resId.
                                IseHelper.getInstance(mContext).startIse(recordParams.getResId());
                            } else {
                                IseHelper.getInstance(mContext).startIse(params.getString("content"));
                            }
                            retJson.put("callbackType", "method_invoke");
                            retJson.put("isSuccess", "0");
                            // A running result keeps the callback alive for the start,
                            // volumeChanged, result and end events that follow.
                            sendResult(jsMessage, JsResult.running(retJson.toString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "record启动失败" + e.getMessage());
        }
    }

    /**
     * 停止录音
     *
     * @param jsMessage
     */
    public void stopRecord(JsMessage jsMessage) {
        try {
            JSONObject retJson = new JSONObject();
            // 保存音频
            String isSuccess = "1";
            // isSuccess starts at "1" and stays so when no audio is being kept.
            if (_recordingvar != null) {
                try {
                    // Save errors are swallowed so that the release, cleanup and stopIse still
                    // run; isSuccess is "0" only when the file was written.
                    if (saveAudio()) {
                        isSuccess = "0";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Released whether or not saving succeeded.
                _recordingvar.release();
            }
            // Clearing _recordMessage before stopIse switches routing: onIseResult and onIseError
            // now reply to _stopRecordMessage, and onIseEnd sends no end event and, with
            // _recordingvar null, does not save again.
            _recordMessage = null;
            _recordingvar = null;
            // Set before stopIse so a result that arrives during or after the stop already has a
            // request to answer.
            _stopRecordMessage = jsMessage;
            IseHelper.getInstance(mContext).stopIse();
            retJson.put("callbackType", "method_invoke");
            retJson.put("isSuccess", isSuccess);
            sendResult(jsMessage, JsResult.running(retJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "stopRecord异常" + e.getMessage());
        }
    }

    /**
     * 开始回调
     */
    @Override
    public void onIseStart() {
        try {
            UnicLog.i("EvaluateCloudPlugin", "onIseStart()");
            JSONObject retJson = new JSONObject();
            retJson.put("callbackType", "start");
            retJson.put("isSuccess", "0");
            // Tells the page evaluation has begun; isSuccess "0" follows the plugin's success
            // convention.
            sendResult(_recordMessage, JsResult.running(retJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            sendError(_recordMessage, 20004, "onIseStart异常" + e.getMessage());
        }
    }

    /**
     * 结束回调
     */
    @Override
    public void onIseEnd() {
        try {
            // Non-null only when the engine ends before stopRecord, so the audio is saved here.
            // Save failures are printed and ignored, and the variable is released and dropped
            // either way.
            if (_recordingvar != null) {
                try {
                    saveAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                _recordingvar.release();
                _recordingvar = null;
            }
            // Null after stopRecord, so a page that stopped explicitly gets no end event.
            if (_recordMessage != null) {
                System.out.println("onIseEnd()");
                JSONObject retJson = new JSONObject();
                retJson.put("callbackType", "end");
                retJson.put("isSuccess", "0");
                sendResult(_recordMessage, JsResult.running(retJson.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(_recordMessage, 20004, "onIseEnd异常" + e.getMessage());
        }
    }

    /**
     * 结果回调
     */
    @Override
    public void onIseResult(String xmlString) {
        try {
            JSONObject retJson = new JSONObject();
            retJson.put("xmlString", xmlString);
            // The XML result text is passed through unparsed in xmlString to whichever request is
            // current.
            if (_recordMessage != null) {
                UnicLog.i("EvaluateCloudPlugin", "onIseResult() ******* _recordMessage");
                retJson.put("callbackType", "result");
                sendResult(_recordMessage, JsResult.running(retJson.toString()));
            } else {
                UnicLog.i("EvaluateCloudPlugin", "onIseResult() ******* _stopRecordMessage");
                retJson.put("callbackType", "result");
                sendResult(_stopRecordMessage, JsResult.running(retJson.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(_stopRecordMessage, 20004, "onIseResult" + e.getMessage());
        }
    }

    /**
     * 错误回调
     */
    @Override
    public void onIseError(int errorCode, String errorTip) throws JSONException {
        try {
            UnicLog.e("EvaluateCloudPlugin", "onIseError() errorCode:" + errorCode + " errorTip:" + errorTip);
            JSONObject retJson = new JSONObject();
            retJson.put("errorCode", errorCode);
            retJson.put("msg", errorTip);
            // The engine's errorCode becomes the bridge result code and errorTip becomes the
            // message; if neither request is set, the error is dropped.
            if (_recordMessage != null) {
                sendResult(_recordMessage, errorCode, errorTip);
            } else if (_stopRecordMessage != null) {
                sendResult(_stopRecordMessage, errorCode, errorTip);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(_stopRecordMessage, 20004, "onIseError异常" + e.getMessage());
        }
    }

    /**
     * 音量显示回调
     */
    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        try {
            // Each chunk is appended to the cache while saving is on, so the cache grows with
            // recording length.
            if (_recordingvar != null && _recordingvar.isSaveAudio()) {
                _recordingvar.setCacheAudio(_recordingvar.byteMerger(_recordingvar.getCacheAudio(), data));
            }
            if (_recordMessage != null) {
                // Scaled so 30 dB maps to 100, e.g. 15 dB gives 50; nothing clamps the value, so
                // readings above 30 dB give more than 100.
                double dBvolume = VolumeUtil.computeVolume(data, data.length);
                double progress = dBvolume / 30 * 100;
                JSONObject retJson = new JSONObject();
                retJson.put("callbackType", "volumeChanged");
                retJson.put("volume", progress);
                sendResult(_recordMessage, JsResult.running(retJson.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(_recordMessage, 20004, "onVolumeChanged" + e.getMessage());
        }
    }

    /**
     * 保存录音
     *
     * @return 是否写入了文件
     */
    private boolean saveAudio() {
        UnicLog.d("EvaluateCloudPlugin", "saveAudio start");
        if (_recordingvar == null) {
            return false;
        }
        // len is the raw PCM size; len + 36 matches the RIFF chunk size of a standard 44-byte WAV
        // header, which is file length minus 8.
        long len = _recordingvar.getCacheAudio().length;
        // 16kHz 单声道 16bit
        byte[] audioHeader = _recordingvar.getAudioHeader(len, len + 36, 16000, 1, 32000L);
        byte[] temp = _recordingvar.byteMerger(audioHeader, _recordingvar.getCacheAudio());
        // The name comes from the page, so the path is checked against the record directory before
        // anything is deleted or written.
        String fileName = Constant.ISE_RECORD_DIR + _recordingvar.getAudioName() + ".wav";
        UnicLog.d("EvaluateCloudPlugin", "fileName ********** " + fileName);
        File file = new File(fileName);
        if (!isInsideRecordDir(file)) {
            UnicLog.e("EvaluateCloudPlugin", "saveAudio invalid audioName: " + _recordingvar.getAudioName());
            return false;
        }
        // An existing file with the same name is replaced.
        if (file.exists()) {
            file.delete();
        }
        OutputStream output = null;
        try {
            // An IOException returns false, so stopRecord reports isSuccess "1"; the finally block
            // still closes the stream.
            file.createNewFile();
            output = new FileOutputStream(fileName);
            output.write(temp);
            output.close();
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                    output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        UnicLog.d("EvaluateCloudPlugin", "saveAudio end");
        return true;
    }

    /**
     * 判断文件是否位于录音目录内
     */
    private static boolean isInsideRecordDir(File file) {
        try {
            // Both paths are made canonical so ".." segments and symbolic links are resolved
            // before comparing.
            String basePath = new File(Constant.ISE_RECORD_DIR).getCanonicalPath();
            // The trailing separator stops a sibling directory whose name merely begins with the
            // record directory's name from passing the prefix test; a name such as "../x" resolves
            // outside and is rejected.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
