/*
 * Drives MainWebActivity under Robolectric by calling its WebViewClient callbacks directly: the
 * first load and loading image, the status-bar flag helper, the retry-then-error-page rule for
 * failed loads, the load timeout and the background unpacking of bundled audio. Each test gets a
 * fresh activity from setUp, whose web view is reached through Page and whose client comes from
 * the view's shadow.
 */
package com.iflytek.nllp.app;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.util.ActivityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWebActivityTest {

    /**
     * The asset page every failure path is expected to end on.
     */
    private static final String ERROR_PAGE = "file:///android_asset/errorPage/error.html";

    private MainWebActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        webView = new Page(activity).webView;
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    /**
     * A bare main-frame GET request with no headers, enough to pass an HTTP error for the
     * top-level page into onReceivedHttpError.
     */
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsTheWebUrlAndShowsTheLoadingImageUntilThePageFinishes() {
        assertEquals(BuildConfig.WEB_URL_String, shadowWebView.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The loading image is taken as the second child of the web view's parent and must start
        // visible, holding an animated GIF.
        ImageView loading = (ImageView) ((ViewGroup) webView.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(loading.getDrawable() instanceof GifDrawable);

        // A started then finished pair for the same URL is what hides the image.
        client.onPageStarted(webView, BuildConfig.WEB_URL_String, null);
        client.onPageFinished(webView, BuildConfig.WEB_URL_String);

        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void theStatusBarIconsTurnLightOnlyWhenAsked() {
        View decor = activity.getWindow().getDecorView();
        ActivityUtils.setStatusBarLightMode(activity, false);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ActivityUtils.setStatusBarLightMode(activity, true);
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void retriesAFailingPageThreeTimesThenShowsTheErrorPage() {
        // Counting from the reloads already made keeps earlier ones out of the totals.
        int reloads = shadowWebView.getReloadInvocations();
        // Network and HTTP errors share one budget: these three, of either kind, each cause a
        // reload, and the cache is cleared along the way.
        client.onReceivedError(webView, -2, "net error", BuildConfig.WEB_URL_String);
        client.onReceivedHttpError(webView, mainFrame(BuildConfig.WEB_URL_String),
                new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        client.onReceivedError(webView, -2, "net error", BuildConfig.WEB_URL_String);
        assertEquals(reloads + 3, shadowWebView.getReloadInvocations());
        assertTrue(shadowWebView.wasClearCacheCalled());

        // The fourth failure gets no reload; the error page is loaded instead.
        client.onReceivedError(webView, -2, "net error", BuildConfig.WEB_URL_String);

        assertEquals(reloads + 3, shadowWebView.getReloadInvocations());
        assertEquals(ERROR_PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aPageThatDoesNotFinishInTimeGivesWayToTheErrorPage() throws Exception {
        // Shortens the private timeout to 50 ms so the test need not wait out the real one.
        ReflectionHelpers.setField(activity, "timeout", 50L);
        client.onPageStarted(webView, BuildConfig.WEB_URL_String, null);
        // Polls up to 200 times at 10 ms, about 2 s, letting queued work run through Page.idle
        // until the error page is loaded.
        for (int i = 0; i < 200 && !ERROR_PAGE.equals(shadowWebView.getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            Page.idle();
        }

        assertEquals(ERROR_PAGE, shadowWebView.getLastLoadedUrl());
        assertEquals("网络不稳定加载失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unzipsTheBundledAudio() throws Exception {
        // The audio is unpacked in the background, so the test waits up to 300 rounds of 10 ms for
        // three entries; list() is null until the folder exists.
        File audioDir = new File(activity.getFilesDir(), "ifly_temp_audio");
        for (int i = 0; i < 300 && (audioDir.list() == null || audioDir.list().length < 3); i++) {
            Thread.sleep(10);
        }
        String[] names = audioDir.list();
        // File.list gives no set order, so the names are sorted before the comparison.
        java.util.Arrays.sort(names);
        assertArrayEquals(new String[]{"end.wav", "start.wav", "tip.wav"}, names);
    }
}
