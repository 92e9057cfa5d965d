package com.iflytek.hydra.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HydraEngineTest {

	private ActivityController<TestContainerActivity> controller;
	private TestContainerActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(TestContainerActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.hydra.getView();
		shadowWebView = shadowOf(webView);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String call(String plugin, String action, String parameters) {
		CroodsBridge bridge = (CroodsBridge) shadowWebView.getJavascriptInterface("croodsBridge");
		assertTrue(bridge.exec("{\"pluginName\":\"" + plugin + "\",\"action\":\"" + action
				+ "\",\"parameters\":" + parameters + ",\"callbackId\":\"cb1\"}"));
		idle();
		return shadowWebView.getLastEvaluatedJavascript();
	}

	private EchoPlugin echoPlugin() {
		call("EchoPlugin", "echo", "{\"text\":\"x\"}");
		return EchoPlugin.last;
	}

	@Test
	public void loadsThePageThroughSonicAndRepliesToAPageMessage() {
		assertEquals("http://localhost/index.html", shadowWebView.getLastLoadedUrl());
		assertEquals("window.HydraBridge&&HydraBridge.callback(\"cb1\",{\"code\":10000,\"data\":\"hello\",\"status\":0})",
				call("EchoPlugin", "echo", "{\"text\":\"hello\"}"));
	}

	@Test
	public void unknownPluginsActionsAndFailingActionsGetErrorReplies() {
		assertTrue(call("NoPlugin", "echo", "{}").contains("\"code\":99999,\"data\":\"未知错误: plugin not found: NoPlugin\""));
		assertTrue(call("EchoPlugin", "nothing", "{}").contains("\"code\":99999,\"data\":\"未知错误: action not found: EchoPlugin.nothing\""));
		assertTrue(call("EchoPlugin", "echo", "{}").contains("\"code\":99999,\"data\":\"未知错误: No value for text\""));
		CroodsBridge bridge = (CroodsBridge) shadowWebView.getJavascriptInterface("croodsBridge");
		assertFalse(bridge.exec("not json"));
	}

	@Test
	public void runningPluginsGetLifecycleResultsNetworkAndBackKey() {
		EchoPlugin plugin = echoPlugin();
		call("EchoPlugin", "pick", "{}");
		ShadowActivity shadowActivity = shadowOf(activity);

		// Started last first: the permission request, then the activity for a result
		Intent permissionIntent = shadowActivity.getNextStartedActivity();
		Intent resultIntent = shadowActivity.getNextStartedActivity();
		HydraProxyActivity permissionProxy = Robolectric.buildActivity(HydraProxyActivity.class, permissionIntent).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(permissionProxy).getLastRequestedPermission().requestedPermissions[0]);
		permissionProxy.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{0});
		HydraProxyActivity resultProxy = Robolectric.buildActivity(HydraProxyActivity.class, resultIntent).setup().get();
		Intent target = shadowOf(resultProxy).getNextStartedActivityForResult().intent;
		assertEquals("test.PICK", target.getAction());
		shadowOf(resultProxy).receiveResult(target, Activity.RESULT_OK, new Intent().putExtra("v", "picked"));
		idle();
		assertTrue(resultProxy.isFinishing() && permissionProxy.isFinishing());

		controller.pause();
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertEquals(Arrays.asList("permission 8 android.permission.CAMERA 0", "result 7 -1 picked",
				"paused", "net off", "back"), plugin.calls);
	}

	@Test
	public void pageStartTellsRunningPluginsAndClearsThemThroughTheContainersClient() {
		EchoPlugin plugin = echoPlugin();
		final String[] containerSaw = new String[1];
		((com.tencent.smtt.sdk.WebView) webView).setWebViewClient(new com.tencent.smtt.sdk.WebViewClient() {
			@Override
			public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, android.graphics.Bitmap favicon) {
				containerSaw[0] = url;
			}
		});
		WebViewClient client = shadowWebView.getWebViewClient();

		client.onPageStarted(webView, "http://localhost/next.html", null);
		client.onPageStarted(webView, "http://localhost/third.html", null);

		assertEquals(Arrays.asList("page http://localhost/next.html"), plugin.calls);
		assertEquals("http://localhost/third.html", containerSaw[0]);
		client.onPageFinished(webView, "http://localhost/third.html");
		idle();
		assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("window.HydraBridge={exec:"));
	}

	@Test
	public void deepLinkSchemesOpenOutsideThePage() {
		WebViewClient client = shadowWebView.getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "nllp://course/1"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("nllp://course/1", opened.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/other.html"));
	}
}
