/*
 * Wraps the speech evaluator SDK as a single shared helper. Callers get it with getInstance,
 * choose a server with init, set parameters with setIseParams, then start, stop or cancel an
 * evaluation. Evaluator callbacks land in mEvaluatorListener, which forwards them to the one
 * OnIseListener set through setmListener and catches any JSONException that listener throws. init
 * rebuilds the SDK utility and the evaluator whenever the version changes. releaseInstance
 * destroys the evaluator and drops the shared helper.
 */
package com.iflytek.nllp.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IntDef;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.util.ise.entity.RecordParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class IseHelper {
	private static final String TAG = "IseHelper";

	/**
	 * Created lazily from the application context, so the helper does not keep an activity alive.
	 */
	private static IseHelper INSTANCE;
	private Context mContext;
	private SpeechEvaluator mIse;

	private OnIseListener mListener;

	public static final int ISE_VERSION_1 = 1;
	public static final int ISE_VERSION_2 = 2;
	/**
	 * 0 stands for no version yet, so the first init with 1 or 2 always builds an evaluator.
	 */
	private final AtomicInteger currentIseVersion = new AtomicInteger(0);

	@IntDef({ISE_VERSION_1, ISE_VERSION_2})
	@Retention(RetentionPolicy.SOURCE)
	public @interface IseVersion {
	}

	/**
	 * 评测结果回调接口
	 */
	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

		@Override
		public void onResult(EvaluatorResult result, boolean isLast) {
			// Only the final chunk is forwarded, and partial results are dropped. An empty final
			// string is reported to the listener as error -1.
			if (isLast) {
				StringBuilder resultString = new StringBuilder();
				resultString.append(result.getResultString());
				if (!TextUtils.isEmpty(resultString)) {
					String resultStr = resultString.toString();
					UnicLog.d("ISE", resultStr);
					if (resultStr != null) {
						if (mListener != null) {
							try {
								mListener.onIseResult(resultStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						if (mListener != null) {
							try {
								mListener.onIseError(-1, "解析结果为空");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					if (mListener != null) {
						try {
							mListener.onIseError(-1, "解析结果为空");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			// A null error still reaches the listener, reported as code -1.
			if (error != null) {
				if (mListener != null) {
					try {
						mListener.onIseError(error.getErrorCode(), error.getErrorDescription());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (mListener != null) {
					try {
						mListener.onIseError(-1, "评测异常");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onBeginOfSpeech() {
			if (mListener != null) {
				try {
					mListener.onIseStart();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onEndOfSpeech() {
			if (mListener != null) {
				try {
					mListener.onIseEnd();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			if (mListener != null) {
				try {
					mListener.onVolumeChanged(volume, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The volume is logged only when a listener is set.
				UnicLog.d("ISE", "" + volume);
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
			// 获取与云端的会话id
			if (20001 == eventType) {
				// The session id is read only for this event type; every other event is ignored.
				String sid = bundle.getString("session_id");
				UnicLog.i("ISE", bundle.toString() + "\n sid:" + sid); 
			}
		}
	};

	private IseHelper(Context context) {
		mContext = context;
	}

	public static IseHelper getInstance(Context context) {
		// Double-checked locking: once the helper exists, the outer check skips the lock. Only the
		// first caller's context is kept, and later contexts are ignored.
		if (INSTANCE == null) {
			synchronized (IseHelper.class) {
				if (INSTANCE == null) {
					INSTANCE = new IseHelper(context.getApplicationContext());
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Clears the helper, so the next getInstance builds a fresh one with currentIseVersion back at
	 * 0 and no evaluator.
	 */
	public static void releaseInstance() {
		if (INSTANCE != null) {
			INSTANCE.mContext = null;
			if (INSTANCE.mIse != null) {
				INSTANCE.mIse.destroy();
			}
		}
		INSTANCE = null;

	}

	private void initSpeech(String serverUrl) {
		// Any existing evaluator is cancelled and destroyed first, so at most one evaluator is
		// held at a time.
		if (mIse != null) {
			mIse.cancel();
			mIse.destroy();
			mIse = null;
		}
		// The server URL is spliced into the comma-separated parameter string that configures the
		// utility.
		String param = "appid=YOUR_APP_ID,server_url = " + serverUrl + ",default_ip=203.0.113.10";
		// The utility is created again for each version (as SpeechManager.init does), so that the
		// evaluator created below talks to this version's serverUrl.
		SpeechUtility.createUtility(mContext, param);

		// 创建评测对象，不使用InitListener
		mIse = SpeechEvaluator.createEvaluator(mContext, null);
	}

	public synchronized boolean init(@IseVersion int version) {
		Log.d(TAG, "ise init version = " + version);
		// Calling again with the current version does nothing while an evaluator exists, but
		// switching from 1 to 2 rebuilds it. The version is recorded only after initSpeech
		// returns. If initSpeech fails, the old number stays, and the next call rebuilds anyway
		// because mIse may be null.
		if (currentIseVersion.get() == version && mIse != null) {
			return true;
		}
		boolean ok = true;
		switch (version) {
			case ISE_VERSION_1:
				try {
					initSpeech("http://evaluator-one.example/msp.do");
					currentIseVersion.set(version);
				} catch (Throwable e) {
					Log.e(TAG, "ise init exception", e);
					ok = false;
				}
				break;
			case ISE_VERSION_2:
				try {
					initSpeech("http://evaluator-two.example/msp.do");
					currentIseVersion.set(version);
				} catch (Throwable e) {
					Log.e(TAG, "ise init exception", e);
					ok = false;
				}
				break;
			// Any other value returns false and leaves the evaluator untouched.
			default:
				ok = false;
		}
		return ok;
	}

	public void startIse(String evaluatorText) {
		// Expects a successful init first. Results and errors come back through
		// mEvaluatorListener.
		mIse.startEvaluating(evaluatorText, null, mEvaluatorListener);
	}

	public void stopIse() {
		// Stops only while an evaluation is running, so calling it when idle or before init does
		// nothing.
		if (mIse != null && mIse.isEvaluating()) {
			mIse.stopEvaluating();
		}
	}

	public void cancelIse() {
		if (mIse != null) {
			mIse.cancel();
		}
	}

	public interface OnIseListener {
		void onIseResult(String result) throws JSONException;

		void onIseError(int code, String errorMessage) throws JSONException;

		void onVolumeChanged(int volume, byte[] data) throws JSONException;

		void onIseStart() throws JSONException;

		void onIseEnd() throws JSONException;
	}

	/**
	 * Holds a single listener: setting a new one replaces the old, and null silences all
	 * callbacks.
	 */
	public void setmListener(OnIseListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Returns null on success, or a message when no evaluator exists. Call it after init and
	 * before startIse, because init may create a new evaluator that lacks these parameters.
	 */
	public String setIseParams(RecordParams recordParams) {
		if (mIse == null) {
			return "创建实例失败！";
		}

		// 清空参数
		mIse.setParameter("params", null);

		// A group of "psc" is sent as null, which clears the group. Any other value, null
		// included, is passed through unchanged.
		if ("psc".equals(recordParams.getGroup())){
			mIse.setParameter("group",null);
		}else{
			mIse.setParameter("group",recordParams.getGroup());
		}

		mIse.setParameter("category", recordParams.getCategory());
		mIse.setParameter("res_id", recordParams.getResId());

		// 设置评测业务
		mIse.setParameter("sub", "ise");
		// 设置结果编码
		mIse.setParameter("rse", "utf-8");

		// 设置评测语种
		mIse.setParameter("language", "zh_cn");
		mIse.setParameter("auto_tracking", "enable");  //开启自动tracking
		mIse.setParameter("track_type", "easy");

		// A null or empty ent falls back to "see_ch".
		mIse.setParameter("ent", TextUtils.isEmpty(recordParams.getEnt()) ? "see_ch" : recordParams.getEnt());
		//设置VAD
		mIse.setParameter("vad_enable", "false");

		// 设置音频编码格式
		mIse.setParameter("aue", "speex-wb;7");
		mIse.setParameter("auf", "audio/L16");
		// 设置采样率
		mIse.setParameter("rate", "16000");

		// 设置连接超时时间
		mIse.setParameter("timeout", "15000");
		// 设置录音超时时间
		mIse.setParameter("speech_timeout", recordParams.getRecordTime());

		// 结果等级：complete
		mIse.setParameter("result_level", "complete");

		mIse.setParameter("plev", "0");

		//设置跳过类型
		mIse.setParameter("skip_type", "easy");

		// 设置音频保存格式和路径
		mIse.setParameter("audio_format", "wav");
		// Every evaluation saves to the same fixed file name under the external storage root.
		mIse.setParameter("ise_audio_path", Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/LanguageSupport/ise/msc/ise.wav");

		return null;
	}
}
