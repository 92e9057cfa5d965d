/*
 * Exposes file uploading to JavaScript pages through these message handlers: a one-shot multipart
 * upload through the request manager, queued per-file tasks through the upload manager keyed by
 * file MD5, file existence and size checks, a system file picker and a task-list screen. upload
 * and uploadFiles store their message in mUploadJsMessage, and later reports from mCallback or
 * mUploadTaskCallback go to whichever upload message was stored last. openFileChoose stores
 * mSelectJsMessage in the same way for onActivityResult. Size, channel, chunk, URL and file key
 * settings are written into the static UploadConfig and stay in effect for later calls. A page
 * change or container teardown stops all work through stopTask.
 */
package com.iflytek.plugin.upload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.http.ProgressCallback;
import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.mobilex.utils.ManifestUtils;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.mobilex.utils.UriUtil;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.dispatcher.UploadManager;
import com.iflytek.plugin.upload.model.UploadEntity;
import com.iflytek.plugin.upload.storgage.UploadPreference;
import com.iflytek.plugin.upload.task.BreakPointUploadTask;
import com.iflytek.plugin.upload.task.SimpleUploadTask;
import com.iflytek.plugin.upload.task.UploadTaskCallback;
import com.iflytek.plugin.upload.ui.UploadTaskActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 文件上传插件
 * </pre>
 */
public class UploadPlugin extends HydraPlugin{

	/**
	 * Operation codes accepted as taskId by executeTask; its range check assumes they stay
	 * contiguous from OP_START to OP_CANCEL.
	 */
	private static final int OP_START = 0;
	private static final int OP_PAUSE = 1;
	private static final int OP_CANCEL = 2;

	/**
	 * Minimum milliseconds between two throttled reports from queued tasks.
	 */
	private static final long MIN_CALLBACK_INTERVAL = 1000;

	private static final String PLUGIN_NAME = "UploadPlugin";

	// 本地文件路径
	private static final String PARAM_LOCAL_FILE_PATH = "localFilePath";
	// 文件表单字段参数名称
	private static final String PARAM_FILE_KEY = "fileFieldName";
	// 上传文件地址
	private static final String PARAM_URL = "url";
	// 文件路径列表,相对路径/绝对路径,JSON数组格式:["filePath1","filePath2"]
	private static final String PARAM_FILE_PATHS = "filePaths";
	// 文件最大大小限制(单位为byte,值为0时表示不做限制)
	private static final String PARAM_MAX_FILE_SIZE = "maxFileSize";
	// 同时上传最大通道限制
	private static final String PARAM_MAX_CHANNEL = "maxChannel";
	// 文件上传时切割文件分块大小(单位为byte)
	private static final String PARAM_CHUNK_SIZE = "chunkSize";
    // 文件表单提交参数,根对象JSON串格式，如{ "userkey" : "value" }
    private static final String PARAM_PARAMS = "params";
    // 是否支持断点上传
    private static final String PARAM_ENABLE_BREAKPOINT = "enableBreakPoint";
    // 任务id
    private static final String PARAM_TASK_ID = "taskId";
    // 文件md5码
    private static final String PARAM_MD5 = "md5";
    // 是否删除文件
	private static final String PARAM_IS_DELETE_FILE = "isDeleteFile";


	private RequestManager mRequestManager;
	private UploadManager mUploadManager;

	/**
	 * Request code used to recognise the picker's answer in onActivityResult.
	 */
	private static int REQUESTCODE_CHOOSE_UI = 1000;

    /**
     * Only the latest upload or uploadFiles message is kept, so a second call redirects the
     * reports of any upload still running to the newer caller.
     */
    private JsMessage mUploadJsMessage;
	private JsMessage mSelectJsMessage;

	/**
	 * Set at construction, so a status-1 report arriving within a second of plugin creation is
	 * dropped.
	 */
	private long mLastSendTime = System.currentTimeMillis();

	/**
	 * Kept only so stopTask can cancel the one-shot upload.
	 */
	private Call mUploadCall = null;

	//断点续传回调函数
	private UploadTaskCallback mUploadTaskCallback = new UploadTaskCallback() {
		// Entities with status 1 are throttled, and any other status is always sent; mLastSendTime
		// moves only when something is sent, e.g. reports at 0 ms and 1100 ms are sent but one at
		// 400 ms is dropped.
		@Override
		public void callback(UploadEntity entity) {
			// 限定进度回调频率
			long currentSendTime = System.currentTimeMillis();
			long interval = currentSendTime - mLastSendTime;
			int uploadStatus = entity.getUploadStatus();
			if (interval < MIN_CALLBACK_INTERVAL && uploadStatus == 1) {
				return;
			}

			// Every status is sent as a running result carrying the whole serialized entity.
			JsResult result = new JsResult(JsResult.CODE_SUCCESS, JsonUtil.toJson(entity), JsResult.STATUS_RUNNING);
			sendResult(mUploadJsMessage, result);
			mLastSendTime = currentSendTime;
		}
	};


	/**
	 * 文件上传回调函数
	 */
	private ProgressCallback mCallback = new ProgressCallback(){
		// The success report carries the raw server response with isSuccess set to true.
		@Override
		public void onSuccess(String response) {
		  UnicLog.i(PLUGIN_NAME, "response = " + response);
          UploadResponse uploadResponse = new UploadResponse();
          uploadResponse.setSuccess(true);
          uploadResponse.setResult(response);
          JsResult result = new JsResult(JsResult.CODE_SUCCESS, JsonUtil.toJson(uploadResponse));
          sendResult(mUploadJsMessage, result);
		}

		@Override
		public void onFail(String errorMsg) {
		  UnicLog.i(PLUGIN_NAME, "errorMsg = " + errorMsg);
          UploadResponse uploadResponse = new UploadResponse();
          uploadResponse.setResult(errorMsg);
          // On failure, isSuccess stays unset, and the result code is 99999 with the error text as
          // the result.
          JsResult result = new JsResult(99999, JsonUtil.toJson(uploadResponse));
          sendResult(mUploadJsMessage, result);
		}

		@Override
		public void onProgress(long total, long current) {
			// Percent of bytes sent, e.g. current 512 of total 2048 gives 25.0; setProgress then
			// rounds it to two decimals.
			float progress = current * 1.0f / total * 100;
			UnicLog.i(PLUGIN_NAME, "total = " + total + ", current = " + current + ", progress = " + progress);
			UploadResponse uploadResponse = new UploadResponse();
			uploadResponse.setProgress(progress);
			JsResult result = new JsResult(JsResult.CODE_SUCCESS, JsonUtil.toJson(uploadResponse), JsResult.STATUS_RUNNING);
			sendResult(mUploadJsMessage, result);
		}
	};

	/**
	 * init runs here, so both managers and the config keys are ready before any page call arrives.
	 */
	public UploadPlugin(HydraEngine engine) {
		super(engine);
		init();
	}

	private void init() {
		mRequestManager = RequestManager.getInstance();
		mUploadManager = UploadManager.getInstance();
		// The request manager and the preference store receive the context before any upload; the
		// app key and secret come from manifest meta-data and default to an empty string.
		mRequestManager.init(mContext);
		UploadPreference.getInstance().init(mContext);
		UploadConfig.setAppKey(ManifestUtils.getMetaDataValue(mContext, "UPLOAD_APP_KEY", ""));
		UploadConfig.setAppSecret(ManifestUtils.getMetaDataValue(mContext, "UPLOAD_APP_SECRET", ""));
	}

    /**
     * Sends no immediate result: after the network check (model 0 gives 70002) and the checks for
     * the required url and localFilePath, it starts the multipart upload, and every reply comes
     * later through mCallback.
     */
    public void upload(final JsMessage message) throws JSONException {
    	mUploadJsMessage = message;
		JSONObject args = message.parameters;
		if(0 == NetworkUtils.getNetworkModel(mContext)){
			sendError(mUploadJsMessage, 70002);
			return;
		}

	  UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

      if(args.isNull(PARAM_URL)){
        sendError(mUploadJsMessage, 20004, PARAM_URL);
        return;
      }

	  if (args.isNull(PARAM_LOCAL_FILE_PATH)) {
		sendError(mUploadJsMessage, 20004, PARAM_LOCAL_FILE_PATH);
		return;
	  }

      String url = args.getString(PARAM_URL);

      String localFilePath= args.getString(PARAM_LOCAL_FILE_PATH);

	  // Unlike filePaths elsewhere, localFilePath is a comma-separated list, not a JSON array.
	  List<File> originalFiles = parseFiles(localFilePath);

      String strParams = !args.isNull(PARAM_PARAMS) ? args.getString(PARAM_PARAMS) : null;

      // The fallback key is read from UploadConfig but not written back, unlike in uploadFiles.
      String fileKey = !args.isNull(PARAM_FILE_KEY) ? args.getString(PARAM_FILE_KEY) : UploadConfig.getFileKey();

      Map<String, Object> params = parseParams(strParams);

      mUploadCall = mRequestManager.httpUploadFiles(url, params, fileKey, originalFiles, mCallback);
    }

	/**
	 * Replies at once with one UploadInfo per distinct path; a negative maxFileSize is rejected
	 * with 20003, and a valid one is also stored in UploadConfig, where onActivityResult later
	 * reads it.
	 */
	public void checkFiles(final JsMessage message) throws JSONException {
		JSONObject args = message.parameters;
		UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

		if (args.isNull(PARAM_FILE_PATHS)) {
			sendError(message, 20004, PARAM_FILE_PATHS);
			return;
		}

		String filePaths = args.getString(PARAM_FILE_PATHS);

		// 设置文件大小校验值，超过此值校验不通过
		long maxFileSize = 0;
		if(!args.isNull(PARAM_MAX_FILE_SIZE)){
			maxFileSize = args.getLong(PARAM_MAX_FILE_SIZE);
			if(maxFileSize < 0){
				sendError(message, 20003, PARAM_MAX_FILE_SIZE);
				return;
			}
			UploadConfig.setMaxFileSize(maxFileSize);
		}

		List<UploadInfo> infos = checkFiles(filePaths, maxFileSize);
		UnicLog.i(PLUGIN_NAME, "uploadInfos=" + Arrays.toString(infos.toArray()));
		sendResult(message, JsResult.CODE_SUCCESS, JsonUtil.toJson(infos));
	}

	/**
	 * Applies each setting to UploadConfig, then queues one task per distinct file, keyed by its
	 * MD5; results arrive only through mUploadTaskCallback.
	 */
	public void uploadFiles(final JsMessage message) throws JSONException{
		mUploadJsMessage = message;
		JSONObject args = message.parameters;
		if(0 == NetworkUtils.getNetworkModel(mContext)){
			sendError(mUploadJsMessage, 70002);
			return;
		}

		UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

		if (args.isNull(PARAM_FILE_PATHS)) {
			sendError(message, 20004, PARAM_FILE_PATHS);
			return;
		}

		String filePaths = args.getString(PARAM_FILE_PATHS);

		//最大通道数
		if (!args.isNull(PARAM_MAX_CHANNEL)) {

			// Settings are applied one at a time, so a rejected chunkSize later on still leaves a
			// valid maxChannel already written to UploadConfig.
			if (args.getInt(PARAM_MAX_CHANNEL) <= 0) {
				sendError(message, 20003, PARAM_MAX_CHANNEL);
				return;
			}

			UploadConfig.setMaxChannel(args.getInt(PARAM_MAX_CHANNEL));
		}

		//分块上传大小
		if (!args.isNull(PARAM_CHUNK_SIZE)) {
			int chunkSize = args.getInt(PARAM_CHUNK_SIZE);
			if(chunkSize <= 0){
				sendError(message, 20003, PARAM_CHUNK_SIZE);
				return;
			}
			UploadConfig.setChunkSize(chunkSize);
		}

		//上传地址，不设置默认为config中配置值
		if (!args.isNull(PARAM_URL)) {
			String uploadUrl = args.getString(PARAM_URL);
			UploadConfig.setUrl(uploadUrl);
		}

		//断点续传
		boolean enbaleBreakpoint = true;

		if (!args.isNull(PARAM_ENABLE_BREAKPOINT)) {
			enbaleBreakpoint = args.getBoolean(PARAM_ENABLE_BREAKPOINT);
		}

		String key = !args.isNull(PARAM_FILE_KEY) ? args.getString(PARAM_FILE_KEY) : UploadConfig.getFileKey();
		// Writing the key makes it the default fileKey for later upload calls too.
		UploadConfig.setFileKey(key);

		String strParams = null;
		if (!args.isNull(PARAM_PARAMS)) {
			strParams = args.getString(PARAM_PARAMS);
		}

		Map<String,Object> params = parseParams(strParams);

		List<File> files = getFiles(filePaths);
		UnicLog.i(PLUGIN_NAME, "files=" + Arrays.toString(files.toArray()));

		for (File file : files) {
             // The MD5 is the handle that executeTask and cancelTask use to reach this task.
             String md5 = MD5Util.getFileMD5(file);
             if (enbaleBreakpoint) {
               // Breakpoint tasks receive null params, so the parsed form params reach only simple
               // tasks.
               mUploadManager.addUploadTask(md5, new BreakPointUploadTask(file, null, mUploadTaskCallback));
             } else {
               mUploadManager.addUploadTask(md5, new SimpleUploadTask(file, params, mUploadTaskCallback));
             }
		}
	}

	/**
	 * taskId chooses the operation (0 resume, 1 pause, 2 cancel) and md5 chooses the task; success
	 * is sent once the manager call returns.
	 */
	public void executeTask(final JsMessage message) throws JSONException {
		JSONObject args = message.parameters;

		UnicLog.i(PLUGIN_NAME, "args=" + args.toString());
		if (args.isNull(PARAM_MD5)) {
			sendError(message, 20004, PARAM_MD5);
			return;
		}
		if (args.isNull(PARAM_TASK_ID)) {
			sendError(message, 20004, PARAM_TASK_ID);
			return;
		}

		int taskId = args.getInt(PARAM_TASK_ID);

		// An out-of-range operation is rejected before md5 is read.
		if (taskId < OP_START || taskId > OP_CANCEL) {
			sendError(message, 20003, PARAM_TASK_ID);
			return;
		}
		String md5 = args.getString(PARAM_MD5);
		switch (taskId) {
			case OP_START:
				mUploadManager.resumeUploadTask(md5);
				break;
			case OP_PAUSE:
				mUploadManager.pauseUploadTask(md5);
				break;
			case OP_CANCEL:
				mUploadManager.cancelUploadTask(md5);
				break;
			default:
				break;
		}

		sendResult(message, JsResult.success());
	}

	/**
	 * Cancels through the two-argument manager call; isDeleteFile defaults to true when absent.
	 */
	public void cancelTask(final JsMessage message) throws JSONException {
		JSONObject args = message.parameters;
		UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

		if (args.isNull(PARAM_MD5)) {
			sendError(message, 20004, PARAM_MD5);
			return;
		}

		boolean isDeleteFile = true;
		if (!args.isNull(PARAM_IS_DELETE_FILE)) {
			isDeleteFile = args.getBoolean(PARAM_IS_DELETE_FILE);
		}

		String md5 = args.getString(PARAM_MD5);
		mUploadManager.cancelUploadTask(md5, isDeleteFile);
		sendResult(message, JsResult.success());
	}

	/**
	 * Launches a picker for any openable content; if no activity can handle it, only a toast is
	 * shown and the page never gets a reply.
	 */
	public void openFileChoose(final JsMessage message) throws JSONException {
			mSelectJsMessage = message;
			JSONObject args = message.parameters;
			UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

			//设置文件大小校验值，单位为byte
			if (!args.isNull(PARAM_MAX_FILE_SIZE)) {
				long maxFileSize = args.getLong(PARAM_MAX_FILE_SIZE);
				if (maxFileSize < 0) {
					sendError(message, 20003, PARAM_MAX_FILE_SIZE);
					return;
				}
				UploadConfig.setMaxFileSize(maxFileSize);
			}

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
		          startActivityForResult(intent, REQUESTCODE_CHOOSE_UI);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mContext, R.string.no_file_choose_activity,
						Toast.LENGTH_LONG).show();
            }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode != REQUESTCODE_CHOOSE_UI) {
			return;
		}

		if(Activity.RESULT_OK == resultCode){
			//先处理选择页的结果
			if(requestCode == REQUESTCODE_CHOOSE_UI){
				Uri uri = intent.getData();
				// The content Uri is turned into a file path and wrapped in a one-element JSON
				// array, so the same checkFiles logic as the page-facing check can be reused.
				String realFilePath = UriUtil.getImageAbsolutePath(mContext, uri);
				// This is the static value last set by openFileChoose or checkFiles; 0 means no
				// limit.
				long maxFileSize = UploadConfig.getMaxFileSize();
				JSONArray jaFilePaths = new JSONArray();
				jaFilePaths.put(realFilePath);
				try {
					List<UploadInfo> checkList = checkFiles(jaFilePaths.toString(), maxFileSize);
					sendResult(mSelectJsMessage, JsResult.CODE_SUCCESS, JsonUtil.toJson(checkList));
				} catch (Exception e){
					UnicLog.e(PLUGIN_NAME, e.getMessage());
					// Any failure while checking goes back to the picker caller as 99999 with the
					// exception message.
					sendError(mSelectJsMessage, 99999, e.getMessage());
				}
			}
		}

		// 取消选择
		if(Activity.RESULT_CANCELED == resultCode){
			sendError(mSelectJsMessage, 10007);
			return;
		}
	}

	/**
	 * Validates and stores the same settings as uploadFiles, except that the breakpoint flag goes
	 * into UploadConfig; it then opens the task screen and replies success at once.
	 */
	public void openFileUpload(final JsMessage message) throws JSONException {
		JSONObject args = message.parameters;

		UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

		//最大通道数
		if (!args.isNull(PARAM_MAX_CHANNEL)) {

			if (args.getInt(PARAM_MAX_CHANNEL) <= 0) {
				sendError(message, 20003, PARAM_MAX_CHANNEL);
				return;
			}

			UploadConfig.setMaxChannel(args.getInt(PARAM_MAX_CHANNEL));
		}

		//分块上传大小
		if (!args.isNull(PARAM_CHUNK_SIZE)) {
			int chunkSize = args.getInt(PARAM_CHUNK_SIZE);
			if(chunkSize <= 0){
				sendError(message, 20003, PARAM_CHUNK_SIZE);
				return;
			}
			UploadConfig.setChunkSize(chunkSize);
		}

		//上传地址，不设置默认为config中配置值
		if (!args.isNull(PARAM_URL)) {
			String uploadUrl = args.getString(PARAM_URL);
			UploadConfig.setUrl(uploadUrl);
		}

		//断点续传
		if (!args.isNull(PARAM_ENABLE_BREAKPOINT)) {
			UploadConfig.setSupportBreakPoint(args.getBoolean(PARAM_ENABLE_BREAKPOINT));
		}

		UploadTaskActivity.launch(mContext);
		sendResult(message, JsResult.success());
	}


	/**
	 * Duplicate entries are dropped with List.contains, which depends on how UploadInfo defines
	 * equals.
	 */
	private List<UploadInfo> checkFiles(String filePaths, long maxFileSize) throws JSONException {
		List<UploadInfo> checkList = new ArrayList<>();
		JSONArray ja = new JSONArray(filePaths);
		for (int i = 0; i < ja.length(); i++) {
			UploadInfo uploadInfo = new UploadInfo();
			String localPath = UriUtil.toNativeString(ja.getString(i));
			uploadInfo.setFilePath(localPath);

          // 0: 文件不存在, 2: 超过大小限制, 1: 可上传
          File file = new File(localPath);
          if (!file.exists()) {
            uploadInfo.setState(0);
          } else if ((file.length() > maxFileSize && maxFileSize > 0)) {
            uploadInfo.setState(2);
          } else {
            uploadInfo.setState(1);
          }

			if (!checkList.contains(uploadInfo)) {
				checkList.add(uploadInfo);
			}
		}

		return checkList;
	}

	/**
	 * File.equals compares paths, so a path listed twice yields one File and therefore one queued
	 * task.
	 */
	private List<File> getFiles(String filePaths) throws JSONException {
		List<File> files = new ArrayList<>();
		JSONArray ja = new JSONArray(filePaths);
		for (int i = 0; i < ja.length(); i++) {
			String localPath = UriUtil.toNativeString(ja.getString(i));
			File file = new File(localPath);
			if (!files.contains(file)) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * An empty string or the literal "null" gives an empty list, and upload still starts with no
	 * files.
	 */
	private List<File> parseFiles(String localFilePaths) throws JSONException {
		List<File> files = new ArrayList<>();

		if(localFilePaths == null || localFilePaths.equals("") || localFilePaths.equals("null")){
			return files;
		}

		String[] filePathArr = localFilePaths.split(",");

		for(String filePath : filePathArr){
			files.add(new File(UriUtil.toNativeString(filePath)));
		}


		return files;
	}

	/**
	 * Every value is read with getString, so numbers and booleans reach the form as text; empty
	 * input gives an empty map.
	 */
	private Map<String,Object> parseParams(String strParams) throws JSONException {
		Map<String, Object> params = new HashMap<>();
		if(TextUtils.isEmpty(strParams)) {
			return params;
		}
		JSONObject jo = new JSONObject(strParams);
		Iterator<String> iterator = jo.keys();

		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = jo.getString(key);
			params.put(key, value);
		}

		return params;
	}


	@Override
	public void onPageChanged(String url) {
		super.onPageChanged(url);
		stopTask();
	}

	@Override
	public void onContainerDestroyed() {
		super.onContainerDestroyed();
		stopTask();
	}

	/**
	 * Both managers are torn down and any pending one-shot call is cancelled.
	 */
	private void stopTask(){
		if (mRequestManager != null) {
			mRequestManager.destroy();
		}
		if (mUploadManager != null) {
			mUploadManager.destory();
		}
		if (mUploadCall != null) {
			mUploadCall.cancel();
		}
	}
}
