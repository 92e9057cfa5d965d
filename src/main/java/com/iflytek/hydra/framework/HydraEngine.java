/*
 * Builds and wires everything behind one hosted web page. HydraConfig decides which WebView
 * implementation is used and whether a Sonic session and JS injection are used. The constructor
 * sets up a background handler thread, a local broadcast receiver for activity and permission
 * results, the JS bridge, and lifecycle, memory and network callbacks, then starts the first load.
 * Page events from the WebView (start, finish, URL override, back key) are routed to the plugin
 * manager's running plugins. onDestroy, reached from the lifecycle callbacks when the container is
 * destroyed, undoes the constructor's registrations.
 */
package com.iflytek.hydra.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.deeplink.PluginDeepLink;
import com.iflytek.hydra.framework.sonic.SonicRuntimeImpl;
import com.iflytek.hydra.framework.sonic.SonicSessionClientImpl;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;

import java.util.Collection;

/**
 * Binds a {@link HydraContainer} to its {@link HydraWebView}
 */
public class HydraEngine {

	private HydraContainer mWebViewContainer;
	private HydraWebView mWebView;
	private HydraConfig mConfig;
	private String mJsVersion;

	private HydraContainerLifecycleCallbacks mContainerLifecycleCallbacks;
	private PluginManager mPluginManager;
	private Handler mHandler;

	private SonicSession mSonicSession;
	private SonicSessionClientImpl mSonicSessionClientImpl;

	private JsBridge mJsBridge;
	private ProxyEventReceiver mProxyEventReceiver;


	/**
	 * The order matters: the Sonic session is created before the WebView so onWebViewReady can
	 * choose the Sonic path, and the first load comes last, after all registrations. A null config
	 * falls back to the defaults: Sonic and X5 off, JS inject on, and deep link schemes
	 * ["iflyapp"].
	 */
	HydraEngine(HydraContainer wvContainer, String url, HydraConfig config) {
		mWebViewContainer = wvContainer;
		mConfig = config != null ? config : HydraConfig.getDefaultConfig();

		if (mConfig.isEnableSonic()) {
			initSonic(mWebViewContainer.getActivity(), url);
		}

		// The thread's Looper backs mHandler for submit and cancel; onDestroy stops it with
		// quitSafely.
		HandlerThread handlerThread = new HandlerThread("HydraThread");
		handlerThread.start();

		mHandler = new Handler(handlerThread.getLooper());

		// Activity and permission results reach plugins through LocalBroadcastManager; the action
		// strings must match those used by whoever sends the broadcasts.
		mProxyEventReceiver = new ProxyEventReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("hydra.action.activity.result");
		filter.addAction("hydra.action.permission.result");
		LocalBroadcastManager.getInstance(mWebViewContainer.getActivity())
				.registerReceiver(mProxyEventReceiver, filter);

		mPluginManager = new PluginManager(this);

		// Only the X5 flag picks the implementation; either one receives this engine and the
		// bridge below.
		mWebView = mConfig.isEnableX5() ? new HydraX5WebView(mWebViewContainer.getActivity())
				: new HydraSystemWebView(mWebViewContainer.getActivity());

		mWebView.setEngineAndClient(this);

		mJsBridge = new JsBridge(this);

		exposeJsInterface(mWebView, mJsBridge);

		mContainerLifecycleCallbacks = new HydraContainerLifecycleCallbacks(this);
		// An Activity container uses application-wide activity callbacks. A Fragment container
		// uses its FragmentManager, where false means child fragments are not reported. A
		// container that is neither gets only component and network callbacks.
		if (mWebViewContainer instanceof Activity) {
			mWebViewContainer.getActivity().getApplication().registerActivityLifecycleCallbacks(
					mContainerLifecycleCallbacks);
		} else if (mWebViewContainer instanceof Fragment) {
			((Fragment)mWebViewContainer).getFragmentManager().registerFragmentLifecycleCallbacks(
					mContainerLifecycleCallbacks, false);
		}
		mWebViewContainer.getActivity().getApplication()
				.registerComponentCallbacks(mContainerLifecycleCallbacks);
		NetStateChangeReceiver.registerReceiver(mWebViewContainer.getActivity());
		NetStateChangeReceiver.registerObserver(mContainerLifecycleCallbacks);

		// Initial page loading
		onWebViewReady(url);
	}

	private void exposeJsInterface(HydraWebView webView, JsBridge jsBridge) {
		// Below KitKat (API 19) no interface is added, so page script has no croodsBridge object;
		// evaluateJs is also marked for KitKat.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			HydraLog.d("Disabled addJavascriptInterface() bridge since Android "
					+ "version is old or unsafe");
			return;
		}

		// "croodsBridge" is the global object name that page JavaScript uses to reach the
		// CroodsBridge wrapper.
		webView.addJavascriptInterface(new CroodsBridge(jsBridge), "croodsBridge");
	}

	private void releaseSonic() {
		if (mSonicSession != null) {
			mSonicSession.destroy();
			mSonicSession = null;
		}
	}

	public HydraWebView getWebView() {
		return mWebView;
	}

	HydraConfig getConfig() {
		return mConfig;
	}

	String getJsVersion() {
		return mJsVersion;
	}

	void setJsVersion(String v) {
		mJsVersion = v;
	}

	private void onWebViewReady(String url) {
		HydraLog.d("WebView init finished, with url: " + url);

		if (isWebUrl(url) && mSonicSession != null) {
			mSonicSessionClientImpl.bindWebView(mWebView);

			// SonicSessionClientImpl must be bound before clientReady be called.
			mSonicSessionClientImpl.clientReady();
		} else {
			loadUrl(url);
		}
	}

	public void loadUrl(final String url) {
		// An empty or null URL, or a missing WebView, is ignored without any error.
		if(TextUtils.isEmpty(url) || mWebView == null) {
			return;
		}

		// post runs the load on the WebView's UI thread, so callers on the handler thread or the
		// bridge's thread may call this.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void evaluateJs(final String js) {
		if(TextUtils.isEmpty(js) || mWebView == null) {
			return;
		}

		// As with loadUrl, the script is posted to the WebView's thread rather than run on the
		// caller's thread.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.evaluateJavascript(js);
			}
		});
	}

	boolean handleJsMessage(String message) {
		return mJsBridge.handleJsMessage(message);
	}

	void execJs(HydraPlugin plugin, JsMessage jsMsg, JsResult jsResult) {
		mJsBridge.execJs(plugin, jsMsg, jsResult);
	}

	private void initSonic(Context context, String url) {
		// The Sonic engine is a process-wide singleton; it is created only once, with the
		// application context, so it does not hold this activity.
		if(!SonicEngine.isGetInstanceAllowed()) {
			SonicEngine.createInstance(
					new SonicRuntimeImpl(context.getApplicationContext()),
					new SonicConfig.Builder().build());
		}

		SonicSessionConfig.Builder builder = new SonicSessionConfig.Builder();
		builder.setSupportLocalServer(true);
		builder.setSupportCacheControl(true);

		// if it's sonic mode , startup sonic session at first time
		if (isWebUrl(url)) { // sonic only for web url
			mSonicSession = SonicEngine.getInstance().createSession(url, builder.build());
			if (mSonicSession != null) {
				mSonicSessionClientImpl = new SonicSessionClientImpl();
				mSonicSession.bindClient(mSonicSessionClientImpl);
			}
		}
	}

	private boolean isWebUrl(String url) {
		return url != null && (url.startsWith("http") || url.startsWith("https"));
	}

	PluginManager getPluginManager() {
		return mPluginManager;
	}

	/**
	 * Runs r on the background HandlerThread, not the UI thread; work that touches the WebView
	 * should go through loadUrl or evaluateJs.
	 */
	public void submit(Runnable r) {
		mHandler.post(r);
	}

	public void cancel(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	/**
	 * When page started, execute {@link HydraPlugin#onPageChanged(String)} on running plugins
	 */
	void onPageStarted(String url) {
		// Each running plugin hears about the new URL, and then the running set is emptied, so
		// plugins of the previous page get no further callbacks.
		if (mPluginManager == null) return;

		Collection<HydraPlugin> plugins = mPluginManager.getRunningPlugins();

		for(HydraPlugin p : plugins) {
			p.onPageChanged(url);
		}

		// Remove all running plugins after page changed
		mPluginManager.removeRunningPlugins();
	}

	/**
	 * A URL with one of the configured deep link schemes opens outside the page
	 */
	boolean overrideUrlLoading(String url) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme != null && mConfig.getDeepLinkSchemes().contains(scheme)) {
			openExternal(url);
			return true;
		}
		return false;
	}

	void onPageFinished() {
		// Runs on every finished page, so each newly loaded document gets the bridge script again.
		if (mConfig.isEnableJsInject()) {
			evaluateJs(JsBridge.INJECT_JS);
		}
	}

	/**
	 * The back key goes to the running plugins first; true when one of them consumed it
	 */
	boolean onBackClicked() {
		if (mPluginManager == null) return false;

		// The first plugin returning true consumes the key; later plugins are not asked. The order
		// follows the collection's iteration order.
		for (HydraPlugin p : mPluginManager.getRunningPlugins()) {
			if (p.onBackClicked()) {
				return true;
			}
		}
		return false;
	}

	void openExternal(String url) {
		if (mPluginManager == null) return;

		// Looked up by simple class name; the instanceof test also rejects a null result.
		HydraPlugin plugin = mPluginManager.getPlugin(PluginDeepLink.class.getSimpleName());
		if (plugin instanceof PluginDeepLink) {
			((PluginDeepLink)plugin).openExternal(url);

			// Marks the deep link plugin as running, with an empty message because no JS call
			// started it, so it receives later callbacks such as onActivityResult.
			if (!mPluginManager.getRunningPlugins().contains(plugin)) {
				mPluginManager.saveRunningPlugin(plugin, JsMessage.createEmptyMessage());
			}
		}
	}

	public void sendEvent(HydraEvent hydraEvent) {
		mJsBridge.sendEvent(hydraEvent);
	}

	public JsBridge getJsBridge() {
		return mJsBridge;
	}

	public HydraContainer getWebViewContainer() {
		return mWebViewContainer;
	}

	public void onDestroy() {
		// Undoes the constructor's receiver, Sonic, plugin, WebView, lifecycle and network
		// registrations.
		LocalBroadcastManager.getInstance(mWebViewContainer.getActivity())
				.unregisterReceiver(mProxyEventReceiver);

		releaseSonic();

		mPluginManager.clearPlugins();
		mWebView.destroy();

		if (mWebViewContainer instanceof Activity) {
			mWebViewContainer.getActivity().getApplication()
					.unregisterActivityLifecycleCallbacks(mContainerLifecycleCallbacks);
		} else if (mWebViewContainer instanceof Fragment) {
			((Fragment)mWebViewContainer)
					.getFragmentManager().unregisterFragmentLifecycleCallbacks(
							mContainerLifecycleCallbacks);
		}

		mWebViewContainer.getActivity().getApplication()
				.unregisterComponentCallbacks(mContainerLifecycleCallbacks);

		// This removes every registered observer, not only this engine's callbacks.
		NetStateChangeReceiver.unRegisterObservers();
		NetStateChangeReceiver.unRegisterReceiver(mWebViewContainer.getActivity());
		// quitSafely lets messages already due run before the handler thread stops; later submit
		// calls are not run.
		mHandler.getLooper().quitSafely();


	}

	public SonicSession getmSonicSession() {
		return mSonicSession;
	}

	/**
	 * Receives the two proxy actions registered in the constructor and passes their extras to
	 * every running plugin.
	 */
	public class ProxyEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			HydraLog.d("Receive proxy event with intent: " + intent);

			if (mPluginManager == null) return;

			String action = intent.getAction();

			if ("hydra.action.activity.result".equals(action)) {
				Intent data = intent.getParcelableExtra("extra_intent");
				// A missing request or result code arrives as -1.
				int requestCode = intent.getIntExtra("extra_request_code", -1);
				int resultCode = intent.getIntExtra("extra_result_code", -1);

				Collection<HydraPlugin> plugins = mPluginManager.getRunningPlugins();
				for (HydraPlugin p : plugins) {
					p.onActivityResult(requestCode, resultCode, data);
				}
			} else if ("hydra.action.permission.result".equals(action)) {
				int requestCode = intent.getIntExtra("extra_request_code", -1);
				// If these extras are missing, null arrays are passed on to the plugins as they
				// are.
				String[] permissions = intent.getStringArrayExtra("extra_permissions");
				int[] grantResults = intent.getIntArrayExtra("extra_grant_results");

				Collection<HydraPlugin> plugins = mPluginManager.getRunningPlugins();
				for (HydraPlugin p : plugins) {
					p.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}
}
