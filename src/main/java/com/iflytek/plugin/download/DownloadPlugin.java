/*
 * Exposes file downloading to JS pages as a Hydra plugin: each public method reads JSON parameters
 * from a JsMessage, validates them, replies with an error code or hands the work to the
 * DownLoaderManger singleton or to DownTaskActivity. Methods that start downloads first check
 * storage write permission and connectivity; without permission they build the storage-permission
 * plugin instead of downloading. Task progress flows from each FileDownloader through a throttling
 * MyDownloadTaskCallback into this plugin's callback, which turns it into a result or error for
 * the original message. A page change cancels every task, deletes its files and tears the manager
 * down.
 */
package com.iflytek.plugin.download;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.perms.storage.StoragePermsPlugin;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.plugin.download.config.Config;
import com.iflytek.plugin.download.config.SysCode;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadCallback;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.storage.DbHelper;
import com.iflytek.plugin.download.ui.DownTaskActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPlugin extends HydraPlugin implements DownloadCallback {
	private static final String PLUGIN_NAME = DownloadPlugin.class
			.getSimpleName();

	/**
	 * JSON keys read from jsMessage.parameters by the public methods below.
	 */
	private static final String PARAM_URL = "url";

	private static final String PARAM_URLS = "urls";

	private static final String PARAM_MAX_CHANNEL = "maxChannel";

	private static final String PARAM_OVERRIDE_FILE = "overrideFile";

	private static final String PARAM_DOWNLOAD_DIR = "downloadDir";

	private static final String PARAM_TASK_ID = "taskId";
	private static final String PARAM_IS_DELETE_FILE = "isDeleteFile";

	private static final int OP_START = 0; // 继续下载
	private static final int OP_PAUSE = 1; // 暂停下载
	private static final int OP_CANCEL = 2; // 取消下载

	// 设置最小的告知时间为1S
	private static final long MIN_CALLBACK_INTERVAL = 1000;

	private JsMessage mJsMessage;

	/**
	 * Initialises the database helper with the application context here, so it is ready before any
	 * download method can run.
	 */
	public DownloadPlugin(HydraEngine engine) {
		super(engine);
		DbHelper.init(mContext.getApplicationContext());
	}

	/**
	 * Returns null when the directory resolves outside the base path. Otherwise it returns the
	 * absolute path under the base, or the default directory when none is given. Example: if the
	 * base resolves to /mnt/sd, "music" gives /mnt/sd/music and is accepted, while "../x" resolves
	 * to /mnt/x and is rejected.
	 */
	private String getDownloadDir(String downloadDir) {
		if (!TextUtils.isEmpty(downloadDir)) {
			File base = new File(HydraConstants.SDCARD_PATH);
			File sf = new File(HydraConstants.SDCARD_PATH, downloadDir);
			try {
				String basePath = base.getCanonicalPath();
				// The trailing separator keeps a sibling such as /mnt/sdx from passing the
				// startsWith test against /mnt/sd.
				String prefix = basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator;
				String targetPath = sf.getCanonicalPath();
				if (!targetPath.equals(basePath)
						&& !targetPath.startsWith(prefix)) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
			return sf.getAbsolutePath();
		} else {
			return (SysCode.DEFAULT_DOWNLOAD_DIR);
		}
	}

	/**
	 * Starts one download. Failures are reported on the message, and success replies come later
	 * through the task callback.
	 */
	public void download(JsMessage jsMessage) throws JSONException {
		mJsMessage = jsMessage;
		JSONObject params = jsMessage.parameters;
		if (!hasPermission()) {
			execStaticPlugin();
			return;
		}
		int networkModel = NetworkUtils
				.getNetworkModel(mContext);
		// 0 表示无网络
		if (networkModel == 0) {
			sendError(jsMessage, 70002);
			return;
		}

		if (params.isNull(PARAM_URL)) {
			sendError(jsMessage, 20004, PARAM_URL);
			return;
		}

		String url = params.getString(PARAM_URL);
		if (TextUtils.isEmpty(url)) {
			sendError(jsMessage, 20004, PARAM_URL);
			return;
		}

		boolean overrideFile = false;
		if (!params.isNull(PARAM_OVERRIDE_FILE)) {
			overrideFile = params.getBoolean(PARAM_OVERRIDE_FILE);
		}

		String downloadDir = null;
		if (!params.isNull(PARAM_DOWNLOAD_DIR)) {
			downloadDir = params.getString(PARAM_DOWNLOAD_DIR);
		}
		// A null result means the requested directory is invalid, so the call is answered with
		// 70027.
		String targetDir = getDownloadDir(downloadDir);
		if (targetDir == null) {
			sendError(jsMessage, 70027);
			return;
		}
		// A URL already known to the manager is refused with 70028 instead of adding a second task
		// for it.
		boolean isExist = DownLoaderManger.getInstance().isExist(url);
		if (isExist) {
			sendError(jsMessage, 70028);
			return;
		}
		// Each task gets its own callback bound to this message, so progress for this URL is sent
		// to the call that started it.
		FileDownloader task = new FileDownloader(new FileInfo(url, targetDir),
				new MyDownloadTaskCallback(this, jsMessage));
		DownLoaderManger.getInstance().addTask(task, overrideFile);
	}

	/**
	 * Starts one task per URL in a JSON array string, all sharing the same directory, overwrite
	 * flag and callback message.
	 */
	public void downloadFiles(JsMessage jsMessage) throws JSONException {
		mJsMessage = jsMessage;
		JSONObject params = jsMessage.parameters;

		if (!hasPermission()) {
			execStaticPlugin();
			return;
		}

		int networkModel = NetworkUtils
				.getNetworkModel(mContext);
		if (networkModel == 0) {
			sendError(jsMessage, 70002);
			return;
		}

		UnicLog.i(PLUGIN_NAME, "args=" + params.toString());

		if (params.isNull(PARAM_URLS)) {
			sendError(jsMessage, 20004, PARAM_URLS);
			return;
		}
		// maxChannel must be 1 to 10. It is written to the shared Config before any task is added,
		// so it also applies to later calls.
		if (!params.isNull(PARAM_MAX_CHANNEL)) {
			int maxChannel = params.getInt(PARAM_MAX_CHANNEL);
			if (maxChannel <= 0 || maxChannel > 10) {
				sendError(jsMessage, 20003,
						PARAM_MAX_CHANNEL);
				return;
			} else {
				Config.setMaxChannel(params.getInt(PARAM_MAX_CHANNEL));
			}
		}
		boolean overrideFile = false;
		if (!params.isNull(PARAM_OVERRIDE_FILE)) {
			overrideFile = params.getBoolean(PARAM_OVERRIDE_FILE);
		}
		String downloadDir = null;
		if (!params.isNull(PARAM_DOWNLOAD_DIR)) {
			downloadDir = params.getString(PARAM_DOWNLOAD_DIR);
		}
		String targetDir = getDownloadDir(downloadDir);
		if (targetDir == null) {
			sendError(jsMessage, 70027);
			return;
		}
		List<String> urlList = new ArrayList<String>();

		if (!params.isNull(PARAM_URLS)) {
			String urls = params.getString(PARAM_URLS);
			if (TextUtils.isEmpty(urls)) {
				sendError(jsMessage, 20004, PARAM_URLS);
				return;
			}
			// parseParams throws JSONException when the string is not a JSON array. An empty array
			// adds no tasks and sends no reply.
			urlList = parseParams(urls);
		}

		for (String url : urlList) {
			FileDownloader task = new FileDownloader(new FileInfo(url, targetDir),
					new MyDownloadTaskCallback(this, jsMessage));
			DownLoaderManger.getInstance().addTask(task, overrideFile);
		}
	}

	/**
	 * taskId holds an operation code, not an identifier: 0 resumes, 1 pauses, 2 cancels the task
	 * for the URL.
	 */
	public void executeTask(JsMessage jsMessage) throws JSONException {
		JSONObject params = jsMessage.parameters;
		UnicLog.i(PLUGIN_NAME, "args=" + params.toString());

		if (params.isNull(PARAM_URL)) {
			sendError(jsMessage, 20004, PARAM_URL);
			return;
		}

		if (params.isNull(PARAM_TASK_ID)) {
			sendError(jsMessage, 20004, PARAM_TASK_ID);
			return;
		}

		int taskId = params.getInt(PARAM_TASK_ID);
		// The range check rejects every value outside the three cases, so the switch below always
		// matches one of them.
		if (taskId < OP_START || taskId > OP_CANCEL) {
			sendError(jsMessage, 20003, PARAM_TASK_ID);
			return;
		}

		String url = params.getString(PARAM_URL);
		if (TextUtils.isEmpty(url)) {
			sendError(jsMessage, 20004, PARAM_URL);
			return;
		}
		switch (taskId) {
			case OP_START:
				DownLoaderManger.getInstance().resumeDownloadTask(url);
				break;
			case OP_PAUSE:
				DownLoaderManger.getInstance().pauseDownloadTask(url);
				break;
			case OP_CANCEL:
				DownLoaderManger.getInstance().cancelDownloadTask(url);
				break;
		}
		// Success is sent right after the manager call. It does not wait for the task to change
		// state.
		sendResult(jsMessage, JsResult.success());
	}

	/**
	 * With no url every task is cancelled, otherwise only the one for that URL. isDeleteFile
	 * defaults to false.
	 */
	public void cancel(JsMessage jsMessage) throws JSONException {
		JSONObject params = jsMessage.parameters;
		UnicLog.i(PLUGIN_NAME, "args=" + params.toString());

		boolean isDeleteFile = false;
		if (!params.isNull(PARAM_IS_DELETE_FILE)) {
			isDeleteFile = params.getBoolean(PARAM_IS_DELETE_FILE);
		}

		if (params.isNull(PARAM_URL)) {
			// 取消所有任务
			DownLoaderManger.getInstance().cancelAllTask(isDeleteFile);
		} else {
			String url = params.getString(PARAM_URL);
			if (TextUtils.isEmpty(url)) {
				// An empty url is reported with 20003 here, whereas a missing one falls through to
				// cancel everything.
				sendError(jsMessage, 20003, PARAM_URL);
				return;
			}
			// 取消指定的任务
			DownLoaderManger.getInstance().cancelDownloadTask(url, isDeleteFile);
		}
		sendResult(jsMessage, JsResult.success());
	}

	/**
	 * Converts each element of the JSON array to a string in order.
	 */
	private ArrayList<String> parseParams(String jsonArray)
			throws JSONException {
		ArrayList<String> list = null;
		JSONArray array = new JSONArray(jsonArray);
		list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/**
	 * Checks the same parameters as downloadFiles but starts DownTaskActivity with the list
	 * instead of adding tasks. It replies success as soon as the activity is launched.
	 */
	public void downloadTask(JsMessage jsMessage) throws JSONException {
		JSONObject params = jsMessage.parameters;
		if (!hasPermission()) {
			execStaticPlugin();
			return;
		}
		int networkModel = NetworkUtils
				.getNetworkModel(mContext);
		if (networkModel == 0) {
			sendError(jsMessage, 70002);
			return;
		}

		UnicLog.i(PLUGIN_NAME, "args=" + params.toString());

		if (params.isNull(PARAM_URLS)) {
			sendError(jsMessage, 20004, PARAM_URLS);
			return;
		}

		if (!params.isNull(PARAM_MAX_CHANNEL)) {
			int maxChannel = params.getInt(PARAM_MAX_CHANNEL);
			if (maxChannel <= 0 || maxChannel > 10) {
				sendError(jsMessage, 20003,
						PARAM_MAX_CHANNEL);
				return;
			} else {
				Config.setMaxChannel(params.getInt(PARAM_MAX_CHANNEL));
			}
		}

		boolean overrideFile = false;
		if (!params.isNull(PARAM_OVERRIDE_FILE)) {
			overrideFile = params.getBoolean(PARAM_OVERRIDE_FILE);
		}
		String targetDir = null;
		if (!params.isNull(PARAM_DOWNLOAD_DIR)) {
			targetDir = params.getString(PARAM_DOWNLOAD_DIR);
		}
		String downloadDir = getDownloadDir(targetDir);
		if (downloadDir == null) {
			sendError(jsMessage, 70027);
			return;
		}
		ArrayList<String> urlList = null;
		if (!params.isNull(PARAM_URLS)) {
			String urls = params.getString(PARAM_URLS);
			if (TextUtils.isEmpty(urls)) {
				sendError(jsMessage, 20004, PARAM_URLS);
				return;
			}
			urlList = parseParams(urls);
		}
		startTaskActivity(urlList, downloadDir, overrideFile);
		sendResult(jsMessage, JsResult.success());
	}

	private void startTaskActivity(ArrayList<String> urlList,
			String downloadDir, boolean overrideFile) {
		Intent intent = new Intent(mContext, DownTaskActivity.class);
		// The extra keys must match the ones DownTaskActivity reads.
		intent.putStringArrayListExtra("urllist", urlList);
		intent.putExtra("mDownloadDir", downloadDir);
		intent.putExtra("overrideFile", overrideFile);
		mContext.startActivity(intent);
	}

	/**
	 * Leaving the page stops all downloads, so no callback outlives the page that requested it.
	 */
	@Override
	public void onPageChanged(String url) {
		super.onPageChanged(url);
		// 关闭所有的下载任务
		stopTask();
	}

	private void stopTask() {
		// 关闭所有的下载任务
		DownLoaderManger.getInstance().cancelAllTask(true);
		DownLoaderManger.getInstance().destory();
	}

	/**
	 * Relays task events to JS. Only success codes carry the data and status; other codes send
	 * just the error id.
	 */
	@Override
	public void callback(JsMessage jsMessage, int errorId, String data,
			int status) {
		if (errorId == JsResult.CODE_SUCCESS) {
			sendResult(jsMessage, new JsResult(errorId, data, status));
		} else {
			sendError(jsMessage, errorId);
		}
	}

	/**
	 * Holds the plugin and the message through soft references, and limits how often progress is
	 * reported.
	 */
	private static class MyDownloadTaskCallback implements
			DownloadTaskCallback {
		private SoftReference<DownloadCallback> mDownloadCallback = null;
		private SoftReference<JsMessage> mJsMessage = null;
		/**
		 * Starts at construction time, so a progress event in the first second after the task is
		 * created is skipped.
		 */
		private long mLastSendTime = System.currentTimeMillis();

		public MyDownloadTaskCallback(DownloadCallback callback,
				JsMessage jsMessage) {
			mDownloadCallback = new SoftReference<DownloadCallback>(callback);
			mJsMessage = new SoftReference<JsMessage>(jsMessage);
		}

		@Override
		public void callback(DownloadResponse response) {
			DownloadCallback callback = mDownloadCallback.get();
			JsMessage jsMessage = mJsMessage.get();
			// If either reference has been cleared, the event is dropped without a reply.
			if (callback == null || jsMessage == null) {
				return;
			}
			long curTime = System.currentTimeMillis();
			long delTime = curTime - mLastSendTime;
			int status = response.getStatus();
			// 进度回调限流，间隔不足时跳过
			if (delTime < MIN_CALLBACK_INTERVAL
					&& status == 1) {
				return;
			}
			UnicLog.i(PLUGIN_NAME, JsonUtil.toJson(response));
			// The finished flag alone decides whether JS gets STATUS_FINISHED or STATUS_RUNNING.
			if (response.finished) {
				callback.callback(jsMessage, JsResult.CODE_SUCCESS,
						JsonUtil.toJson(response), JsResult.STATUS_FINISHED);
			} else {
				callback.callback(jsMessage, JsResult.CODE_SUCCESS,
						JsonUtil.toJson(response), JsResult.STATUS_RUNNING);
			}
			mLastSendTime = curTime;
		}
	}

	static {
		// Maps the plugin's error codes to string resources so sendError can look up their
		// messages.
		ErrorMessage.add(70027,
				R.string.download_dir_unavailable); // 下载路径无效
		ErrorMessage.add(
				70028,
				R.string.duplicate_download_task); // 任务已存在
		ErrorMessage.add(
				70029,
				R.string.download_fail);
		ErrorMessage.add(
				70031,
				R.string.download_listen_for_nothing);
		ErrorMessage.add(
				70030,
				R.string.download_has_stopped);
	}

	/**
	 * Checks only WRITE_EXTERNAL_STORAGE. Callers that start downloads return early when it is
	 * missing.
	 */
	private boolean hasPermission() {
		int result = ActivityCompat.checkSelfPermission(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HydraLog.d(PLUGIN_NAME, "Request permission result:" + result);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the storage-permission plugin class by its canonical name. If lookup fails, the null
	 * class makes createPlugin do nothing.
	 */
	private void execStaticPlugin() {
		Class pluginClass = null;
		String pluginName = StoragePermsPlugin.class.getCanonicalName();
		try {
			pluginClass = Class.forName(pluginName);
		} catch (ClassNotFoundException e) {
			HydraLog.w(e.getMessage());
		}

		createPlugin(pluginClass);
	}

	/**
	 * Requires a constructor that takes a HydraEngine. setAccessible lets a non-public one be
	 * used. Any failure is logged and yields null, as does a class that is null or not a
	 * HydraPlugin.
	 */
	private HydraPlugin createPlugin(Class pluginClass) {
		if (pluginClass != null) {
			if (HydraPlugin.class.isAssignableFrom(pluginClass)) {
				try {
					Constructor constructor = pluginClass
							.getDeclaredConstructor(HydraEngine.class);
					if (!constructor.isAccessible()) {
						constructor.setAccessible(true);
					}

					return (HydraPlugin) constructor.newInstance(mEngine);
				} catch (Exception e) {
					HydraLog.e("Error create plugin with class: "
							+ pluginClass + ", error:" + e.getMessage());
					HydraLog.e(e);
				}
			}
		}
		return null;
	}

}
