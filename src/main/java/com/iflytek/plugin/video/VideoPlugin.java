/*
 * Handles JavaScript play and close messages and forwards container lifecycle, page-change and
 * back events to a single PopupVideo. The PopupVideo is built on the parent of the engine's web
 * view. Its onClose callback nulls the field, so the next play runs init again and builds a fresh
 * instance. play validates its parameters on the calling thread, posts the start to the main
 * looper and replies with running. close posts the teardown and replies with success.
 */
package com.iflytek.plugin.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.iflytek.croods.video.vlc.VLCInstance;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.video.VodkaParams;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.plugin.video.exception.LayoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlugin extends HydraPlugin {

	/**
	 * Bound to the main looper so that start and close touch views on the UI thread.
	 */
	private Handler mHandler = null;
	private PopupVideo mPopupVideo = null;
	private JsMessage mJsMessage = null;

	public VideoPlugin(HydraEngine engine) {
		super(engine);
		init();
	}

	/**
	 * VLC is initialised on every init, after a new PopupVideo has been built.
	 */
	private void init() {
		mHandler = new Handler(Looper.getMainLooper());
		stopPrevVideo();
		createPopupVideo((Activity) mContext);
		// 播放前初始化VLC 底层
		VLCInstance.init(mContext);
	}

	/**
	 * 播放视频
	 * 
	 * @param jsMessage
	 * @throws JSONException
	 */
	public void play(final JsMessage jsMessage) throws JSONException {
		// Stored before validation, so a rejected play still becomes the message that onClose
		// answers.
		mJsMessage = jsMessage;
		JSONObject object = jsMessage.parameters;
		if (mPopupVideo == null) { 
			init();
		}
		// Fails when the web view's parent is not a FrameLayout, because PopupVideo cannot attach
		// a player there.
		if (!mPopupVideo.isRootWrapped()) {
			throw new LayoutException();
		}
		// Error 20005 is sent when the JSON does not map to VodkaParams, and 20004 with "url" when
		// the URL is empty.
		final VodkaParams params = JsonUtil.fromJson(object.toString(), VodkaParams.class);
		
		if (null == params) {
			sendError(jsMessage, 20005);
			return;
		}
		if (TextUtils.isEmpty(params.getVideoUrl())) {
			sendError(jsMessage, 20004, "url");
			return;
		}
	
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPopupVideo.start(params);
				// The running result is sent only after start has returned on the main thread.
				sendResult(jsMessage, JsResult.running());
			}
		});
	}

	/**
	 * 关闭视频
	 * 
	 * @param msg
	 * @throws JSONException
	 */
	public void close(final JsMessage msg) throws JSONException {
		// onCloseButtonClick touches views too, so it runs on the main looper as start does.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPopupVideo != null) {
					mPopupVideo.onCloseButtonClick();
				}
				sendResult(msg, JsResult.success());
			}
		});
	}

	private void stopPrevVideo() {
		if (mPopupVideo != null) {
			mPopupVideo.onCloseButtonClick();
		}
	}

	private void createPopupVideo(Activity context) {
		// The web view's parent becomes the player's container; VideoWrapper can provide a
		// FrameLayout there.
		ViewGroup rootView = (ViewGroup) ((ViewGroup) mEngine.getWebView())
				.getParent();

		mPopupVideo = new PopupVideo(context, rootView,
				new PopupVideo.VideoStateListener() {
					@Override
					public void onClose() {
						// Reports success against the most recent play message, if there was one.
						// That play first got a running result.
						if (mJsMessage != null) {
							sendResult(mJsMessage, JsResult.success());
						}
						// With the field null, the lifecycle callbacks skip, and back handling
						// falls through to super.
						mPopupVideo = null;
					}
				});
	}

	@Override
	public void onContainerCreated() {
		super.onContainerCreated();
		if (mPopupVideo == null){
			return;
		}
		mPopupVideo.onStart();
	}

	@Override
	public void onContainerStopped() {
		super.onContainerStopped();
		if (mPopupVideo == null){
			return;
		}
		mPopupVideo.onStop();
	}

	@Override
	public void onContainerPaused() {
		super.onContainerPaused();
		if (mPopupVideo == null){
			return;
		}
		mPopupVideo.onPause();
	}

	@Override
	public void onContainerResumed() {
		super.onContainerResumed();
		if (mPopupVideo == null){
			return;
		}
		mPopupVideo.onStart();
	}

	@Override
	public void onPageChanged(String path) {
		// A page change closes the player, which also sends success to the last play message.
		super.onPageChanged(path);
		if(mPopupVideo != null){
			mPopupVideo.onCloseButtonClick();
		}
	}

	@Override
	public boolean onBackClicked() {
		if(mPopupVideo == null){
			return super.onBackClicked();
		}
		// True means PopupVideo consumed the back press, either by leaving fullscreen or by
		// closing the player.
		return mPopupVideo.onBackPressed();
	}
}
