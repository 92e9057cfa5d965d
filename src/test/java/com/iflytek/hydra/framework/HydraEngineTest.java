package com.iflytek.hydra.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.iflytek.hydra.framework.Page.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HydraEngineTest {

	private ActivityController<TestContainerActivity> controller;
	private TestContainerActivity activity;
	private Page page;
	private WebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(TestContainerActivity.class).setup();
		activity = controller.get();
		page = new Page(activity);
		webView = page.webView;
		shadowWebView = shadowOf(webView);
		idle();
	}

	private EchoPlugin echoPlugin() {
		page.exec("EchoPlugin", "echo", "{\"text\":\"x\"}");
		return EchoPlugin.last;
	}

	@Test
	public void loadsThePageThroughSonicAndRepliesToAPageMessage() throws Exception {
		assertEquals("http://localhost/index.html", shadowWebView.getLastLoadedUrl());
		String callbackId = page.exec("EchoPlugin", "echo", "{\"text\":\"hello\"}");
		assertEquals("{\"code\":10000,\"data\":\"hello\",\"status\":0}", page.reply(callbackId).toString());
	}

	@Test
	public void unknownPluginsActionsAndFailingActionsGetErrorReplies() throws Exception {
		assertEquals("未知错误: plugin not found: NoPlugin", page.reply(page.exec("NoPlugin", "echo", "{}")).getString("data"));
		assertEquals("未知错误: action not found: EchoPlugin.nothing", page.reply(page.exec("EchoPlugin", "nothing", "{}")).getString("data"));
		JSONObject failed = page.reply(page.exec("EchoPlugin", "echo", "{}"));
		assertEquals(99999, failed.getInt("code"));
		assertEquals("未知错误: No value for text", failed.getString("data"));
		CroodsBridge bridge = (CroodsBridge) shadowWebView.getJavascriptInterface("croodsBridge");
		assertFalse(bridge.exec("not json"));
	}

	@Test
	public void runningPluginsGetLifecycleResultsNetworkAndBackKey() {
		EchoPlugin plugin = echoPlugin();
		page.exec("EchoPlugin", "pick", "{}");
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
	public void destroyingTheContainerEndsTheEnginesThread() throws Exception {
		Object engine = ReflectionHelpers.getField(activity.hydra, "mEngine");
		Thread thread = ((Handler) ReflectionHelpers.getField(engine, "mHandler")).getLooper().getThread();
		controller.pause().stop().destroy();
		thread.join(1000);
		assertFalse(thread.isAlive());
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
