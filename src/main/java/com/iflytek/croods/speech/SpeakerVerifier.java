/*
 * Wraps one process-wide IdentityVerifier for voiceprint enrollment, verification and model
 * commands, plus a PcmRecorder that feeds microphone audio into it. createVerifier guards the
 * single instance with mLocker, and destroy releases it so a later call can build a new one.
 * Callers set parameters such as sst, ptxt, pwdt and rgn, call startListening, then startRecoder.
 * Each recorded buffer is then sent by writeData, with params rebuilt from those stored values.
 * stopListening and cancel end the write session and the recorder together.
 */
package com.iflytek.croods.speech;

import android.content.Context;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.record.PcmRecorder;
import com.iflytek.cloud.util.VerifierUtil;
import com.iflytek.logger.UnicLog;

public class SpeakerVerifier {
	private static final String TAG = SpeakerVerifier.class.getSimpleName();

	/**
	 * Lock shared by createVerifier and destroy, so reads and writes of the single instance do not
	 * interleave.
	 */
	private static final Object mLocker = new Object();
	private static SpeakerVerifier mSpeakerVerifier;
	/**
	 * Set once in the constructor; public methods check it for null and fall back to logging,
	 * false, null or the code 21001.
	 */
	private IdentityVerifier mVerifier = null;

	/**
	 * 下载密码
	 */
	public static final int LISTENER_DOWNLOAD_PWD = 1;

	/**
	 * 注册
	 */
	public static final int LISTENER_REGISTER_ISV = LISTENER_DOWNLOAD_PWD + 1;

	/**
	 * 验证
	 */
	public static final int LISTENER_VERIFY_ISV = LISTENER_REGISTER_ISV + 1;

	/**
	 * 查询
	 */
	public static final int LISTENER_QUERY_MODEL = LISTENER_VERIFY_ISV + 1;

	/**
	 * 删除
	 */
	public static final int LISTENER_DELETE_MODEL = LISTENER_QUERY_MODEL + 1;

	/** ******删除模型接口***** */
	public static final String DELETE_MODEL = "delete";

	/** ******查询模型接口***** */
	public static final String QUERY_MODEL = "query";

	/** ******身份验证业务（sst）***** */
	public static final String SST_ENROLL = "enroll"; // 注册
	public static final String SST_VERIFY = "verify"; // 验证

	/**
	 * Once an instance exists, later calls return it and ignore their context and listener, until
	 * destroy clears it.
	 * Returns null while SpeechUtility has not been created, and a later call can still succeed.
	 */
	public static SpeakerVerifier createVerifier(Context context, InitListener listener) {
		synchronized (mLocker) {
			if (null != mSpeakerVerifier) {
				return mSpeakerVerifier;
			}

			if (SpeechUtility.getUtility() != null) {
				mSpeakerVerifier = new SpeakerVerifier(context, listener);
				return mSpeakerVerifier;
			}
		}
		return null;
	}

	private SpeakerVerifier(Context context, InitListener listener) {
		mVerifier = IdentityVerifier.createVerifier(context, listener);
	}

	public IdentityVerifier getVerifier() {
		return mVerifier;
	}

	/**
	 * 启动下载命令
	 * 
	 * @param pwdType
	 *            密码类型
	 * @param listener
	 *            结果回调
	 */
	public void getPasswordList(final int pwdType, final IdentityListener listener) {
		// With no verifier the listener is never called, so the failure shows only in the log.
		if (mVerifier == null) {
			UnicLog.e(TAG, "SpeakerVerifier getPasswordList failed, is not running");
			return;
		}

		// 清空参数
		mVerifier.setParameter("params", null);
		// 根据不同的应用场景设置业务类型
		mVerifier.setParameter("scenes", "ivp");
		// For pwdType 3 the params string is "pwdt=3,".
		StringBuffer params = new StringBuffer();
		params.append("pwdt=" + pwdType + ",");
		mVerifier.execute("ivp", "download", params.toString(), listener);
	}

	public String generatePassword(int pwdType) {
		return VerifierUtil.generateNumberPassword(pwdType);
	}

	public int startListening(IdentityListener listener) {
		UnicLog.v(TAG, "startListening");
		// Returns 21001 without touching the engine when there is no verifier; otherwise returns
		// the engine's own start result.
		if (mVerifier == null)
			return 21001;
		return mVerifier.startWorking(listener);
	}

	/**
	 * Only onRecordBuffer acts; each recorded chunk is forwarded to the verifier's ivp write
	 * session.
	 */
	private PcmRecorder.PcmRecordListener mPcmRecordListener = new PcmRecorder.PcmRecordListener() {

		@Override
		public void onRecordStarted(boolean success) {
		}

		@Override
		public void onRecordReleased() {

		}

		@Override
		public void onRecordBuffer(byte[] data, int offset, int length) {
			StringBuffer params = new StringBuffer();
			// The current sst decides the write params: enroll also sends rgn, verify sends only
			// ptxt and pwdt, and any other value, including unset, drops the chunk. Example: with
			// sst enroll, rgn 5, ptxt 1234 and pwdt 3 the params are "rgn=5,ptxt=1234,pwdt=3,".
			String sst = mVerifier.getParameter("sst");
			if (SST_ENROLL.equals(sst)) {
				params.append("rgn=").append(mVerifier.getParameter("rgn")).append(",");
				params.append("ptxt=").append(mVerifier.getParameter("ptxt")).append(",");
				params.append("pwdt=").append(mVerifier.getParameter("pwdt")).append(",");
				mVerifier.writeData("ivp", params.toString(), data, 0, length);
			} else if (SST_VERIFY.equals(sst)) {
				params.append("ptxt=").append(mVerifier.getParameter("ptxt")).append(",");
				params.append("pwdt=").append(mVerifier.getParameter("pwdt")).append(",");
				mVerifier.writeData("ivp", params.toString(), data, 0, length);
			}
		}

		@Override
		public void onError(SpeechError error) {
		}

	};
	private PcmRecorder mPcmRecorder;

	public void startRecoder() {
		UnicLog.v(TAG, "startRecoder");
		try {
			// Each call replaces mPcmRecorder with a fresh 16000 Hz recorder. A SpeechError is
			// only logged, so callers get no signal that recording failed.
			mPcmRecorder = new PcmRecorder(16000, 40);
			mPcmRecorder.startRecording(mPcmRecordListener);
		} catch (SpeechError e) {
			UnicLog.e(TAG, e.getMessage(), e.getCause());
			return;
		}
	}

	public void stopRecorder() {
		UnicLog.v(TAG, "stopRecorder");
		if (mPcmRecorder != null)
			mPcmRecorder.stopRecord(true);
	}

	public void stopListening() {
		UnicLog.v(TAG, "stopListening");
		// stopWrite ends the ivp write session before the recorder stops; when the verifier is not
		// working, the recorder is left as is.
		if (mVerifier != null && mVerifier.isWorking()) {
			mVerifier.stopWrite("ivp");
			// 结束录音
			stopRecorder();
		} else {
			UnicLog.e(TAG, "SpeakerVerifier stopListening failed, is not running");
		}
	}

	public boolean isListening() {
		return mVerifier != null && mVerifier.isWorking();
	}

	public void cancel() {
		UnicLog.v(TAG, "cancel");
		if (mVerifier != null && mVerifier.isWorking()) {
			mVerifier.stopWrite("ivp");
			// 结束录音
			stopRecorder();
			// Unlike stopListening, this also discards the session through mVerifier.cancel, after
			// writes and recording have stopped.
			mVerifier.cancel();
		} else {
			UnicLog.e(TAG, "SpeakerVerifier stopListening failed, is not running");
		}
	}

	public boolean setParameter(String key, String value) {
		if (mVerifier != null)
			return mVerifier.setParameter(key, value);
		else
			return false;
	}

	public String getParameter(String key) {
		if (mVerifier == null)
			return null;

		return mVerifier.getParameter(key);
	}

	public boolean destroy() {
		synchronized (mLocker) {
			// Clears the shared slot only while it still points at this object, so destroying a
			// stale instance leaves a newer one in place.
			if (mSpeakerVerifier == this) {
				mSpeakerVerifier = null;
			}
		}
		if (mVerifier != null)
			return mVerifier.destroy();
		else
			return false;
	}

	/**
	 * 启动命令
	 * 
	 * @param cmd
	 *            命令
	 * @param listener
	 *            结果回调
	 */
	public int sendRequest(final String cmd, final IdentityListener listener) {
		if (mVerifier == null)
			return 21001;

		// pwdt is read from the verifier's current parameters, so callers must set it first; with
		// pwdt 3 the params are "pwdt=3,".
		StringBuffer params = new StringBuffer().append("pwdt=").append(mVerifier.getParameter("pwdt"))
				.append(",");
		return mVerifier.execute("ivp", cmd, params.toString(), listener);
	}
}
